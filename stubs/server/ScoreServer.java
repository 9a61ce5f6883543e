// Stand-in for the game's online high-score server, which is not rebuilt here: a plain Java SE
// server on this machine that keeps a top ten in memory. A POST body (a name written with writeUTF,
// then a score with writeInt) places a score; every request is answered with the place (1-based, -1
// when the score did not place or none was sent), the number of entries, then each name and score.
// Start it with: java stubs/server/ScoreServer.java [port]   (port 8080 unless given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class ScoreServer {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int place = -1;
        if (body.length > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            place = place(in.readUTF(), in.readInt());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(place);
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeUTF(names.get(i));
            out.writeInt(scores.get(i));
        }
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    /**
     * A score goes below the equal ones already there; the eleventh entry is dropped.
     */
    private int place(String name, int score) {
        int index = 0;
        while (index < scores.size() && scores.get(index) >= score) {
            index++;
        }
        if (index == 10) {
            return -1;
        }
        names.add(index, name);
        scores.add(index, score);
        if (names.size() > 10) {
            names.remove(10);
            scores.remove(10);
        }
        return index + 1;
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Score server stand-in listening on http://localhost:" + server.port() + "/");
    }
}
