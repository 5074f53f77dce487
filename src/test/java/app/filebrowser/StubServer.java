/*
 * Starts stubs/server.py with python3 on port 0 and reads its first output line, "listening
 * <port>", to learn the port. readLine blocks until that line comes. url() builds localhost
 * addresses on that port, and log() reads the requests.log the server writes among its posts.
 * stop() does not wait for the process to end.
 */
package app.filebrowser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** The stub update and posting server (stubs/server.py) on a free local port. */
final class StubServer {
    final Process process;
    final int port;
    final File posts;

    StubServer(File root) throws Exception {
        posts = Files.createTempDirectory("posts").toFile();
        process = new ProcessBuilder("python3", "stubs/server.py", "0", root.getPath(), posts.getPath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        port = Integer.parseInt(line.substring("listening ".length()).trim());
    }

    String url(String path) {
        return "http://localhost:" + port + path;
    }

    String log() throws Exception {
        return new String(Files.readAllBytes(new File(posts, "requests.log").toPath()), "UTF-8");
    }

    void stop() {
        process.destroy();
    }
}
