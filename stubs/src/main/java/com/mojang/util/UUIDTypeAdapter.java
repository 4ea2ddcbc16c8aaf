// Stand-in for Mojang's UUIDTypeAdapter: reads a UUID written with or without dashes.
package com.mojang.util;

import java.util.UUID;

public final class UUIDTypeAdapter {
    private UUIDTypeAdapter() {
    }

    public static UUID fromString(String input) {
        String text = input.length() == 32
                ? input.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")
                : input;
        return UUID.fromString(text);
    }
}
