// Stand-in server's console: loads the plug-in and runs the console lines read from standard input.
//
// Build (from /work/main, with JDK 25 on the PATH):
//   export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk* | head -1); export PATH=$JAVA_HOME/bin:$PATH
//   mvn -q -f stubs/pom.xml install && mvn -q -DskipTests package
// Start (the jar's manifest names its dependencies, copied to stubs/target/lib):
//   java -jar stubs/target/shopmaster-stubs-1.0.jar [--no-vault] [--no-economy] [--folder DIR] target/classes
//   (or target/shopmaster-1.0.jar instead of target/classes; the folder defaults to ./server)
// Then type lines such as "join Alice op", or pipe a scenario in; "stop" or end of input stops it.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        boolean vault = true, economy = true;
        Path folder = Path.of("server"), plugin = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--no-vault" -> vault = false;
                case "--no-economy" -> economy = false;
                case "--folder" -> folder = Path.of(args[++i]);
                default -> plugin = Path.of(args[i]);
            }
        }
        if (plugin == null) {
            System.err.println("usage: standin.Console [--no-vault] [--no-economy] [--folder DIR] PLUGIN_JAR_OR_CLASSES_DIR");
            System.exit(2);
        }
        StandInServer server = new StandInServer(folder, plugin, vault, economy);
        server.echo(true);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equalsIgnoreCase("stop")) break;
            server.run(line);
        }
        server.stop();
    }
}
