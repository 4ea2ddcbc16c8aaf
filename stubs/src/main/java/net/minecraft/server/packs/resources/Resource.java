// Stand-in for Minecraft's Resource: one file of a resource pack (here: a mod file or the host's own assets).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    public interface IoSupplier {
        InputStream open() throws IOException;
    }

    private final IoSupplier opener;

    public Resource(IoSupplier opener) {
        this.opener = opener;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return opener.open();
    }
}
