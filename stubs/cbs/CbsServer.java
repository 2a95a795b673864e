// Stand-in for the cloud question-answering bot: a POST of {"question": ...} gets {"answer": ...}, the answer of
// the entry in qa.txt (question TAB answer a line) that shares the most words with the question, or "" if none does.
package cbs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CbsServer {
    private List<String> entries;

    private HttpServer server;

    public CbsServer(int port, Path qaFile) throws IOException {
        entries = Files.readAllLines(qaFile, StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Any request to this path gets an answer, whatever its method or headers, with no token
        // or signature check, unlike the cloud service, whose API calls must carry authentication.
        server.createContext("/qabot", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject reply = new JsonObject();
            reply.addProperty("answer", answer(JsonParser.parseString(body).getAsJsonObject().get("question").getAsString()));
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String question) {
        Set<String> words = words(question);
        String best = "";
        int most = 0;
        for (String entry : entries) {
            String[] parts = entry.split("\t", 2);
            Set<String> shared = words(parts[0]);
            shared.retainAll(words);
            if (parts.length == 2 && shared.size() > most) {
                most = shared.size();
                best = parts[1];
            }
        }
        return best;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    public static void main(String[] args) throws IOException {
        new CbsServer(8686, Paths.get("stubs/cbs/qa.txt"));
        System.out.println("CbsServer on http://localhost:8686/qabot");
    }
}
