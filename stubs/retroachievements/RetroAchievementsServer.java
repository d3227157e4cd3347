/*
 * STAND-IN, not part of the app: the RetroAchievements sign-in service is not rebuilt. This
 * answers the login request of its web API (POST /dorequest.php with r=login, u, p) on
 * 127.0.0.1 from its own list of accounts: {"Success":true,"User":..,"Token":..} for a right
 * password, status 401 with {"Success":false,"Error":..} otherwise.
 * Started alone: RetroAchievementsServer <port> <user:password>...
 */
package retroachievements;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RetroAchievementsServer implements AutoCloseable {
    private final HttpServer server;

    public RetroAchievementsServer(int port, Map<String, String> accounts) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dorequest.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            // Reads parameters only from the POST body, while the real web API also takes them
            // from the query string of a GET.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2)
                    form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            JsonObject answer = new JsonObject();
            int status;
            String user = form.get("u");
            if (!"login".equals(form.get("r"))) {
                status = 400;
                answer.addProperty("Success", false);
                answer.addProperty("Error", "Unknown request");
            } else if (user != null && accounts.containsKey(user) && accounts.get(user).equals(form.get("p"))) {
                status = 200;
                answer.addProperty("Success", true);
                answer.addProperty("User", user);
                answer.addProperty("Token", UUID.randomUUID().toString().replace("-", ""));
            } else {
                status = 401;
                answer.addProperty("Success", false);
                answer.addProperty("Error", "Invalid User/Password combination. Please try again");
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    /** The address to set as the "retroachievements.server" system property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        RetroAchievementsServer server = new RetroAchievementsServer(Integer.parseInt(args[0]), accounts);
        System.out.println("RetroAchievements stand-in on " + server.url());
    }
}
