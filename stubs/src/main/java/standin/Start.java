// Stand-in host's start: an integrated server console. Arguments: [--gamedir DIR] mod files...; reads one action a line.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        List<Path> mods = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gamedir")) {
                gameDir = Path.of(args[++i]);
            } else {
                mods.add(Path.of(args[i]));
            }
        }
        Host host = Host.start(gameDir, mods);
        Printed.take();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !host.stopped(); line = input.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
            }
            if (line.trim().equals("stop")) {
                break;
            }
            host.run(line);
        }
        host.run("stop");
    }
}
