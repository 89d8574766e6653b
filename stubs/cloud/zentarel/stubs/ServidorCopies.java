/*
 * Stand-in for the backup server and its five PHP scripts, which can't be had here: a small HTTP
 * server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, keeping the contacts of each
 * email in memory. Start it with: java stubs/cloud/zentarel/stubs/ServidorCopies.java <port>
 */
package cloud.zentarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorCopies {
    private final HttpServer server;
    private final Map<String, List<String[]>> contactes = new HashMap<>(); // email -> {id, name, phone}
    private final Map<String, Integer> usuaris = new HashMap<>();
    private final Map<String, Integer> intents = new HashMap<>();
    private int nId = 0;

    public ServidorCopies(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::respon);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ServidorCopies(Integer.parseInt(args[0]));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void respon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = parametres(exchange.getRequestURI().getRawQuery());
        String email = q.get("email");
        boolean senseEmail = email == null || email.isEmpty();
        String resposta;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "esborrar_contacts2.php":
                contactes.remove(email);
                resposta = "1";
                break;
            case "insertar_contacts3.php":
                resposta = senseEmail ? "0" : insereix(email, q);
                break;
            case "comprova_user2.php":
                resposta = senseEmail ? "MAL" : contactes.containsKey(email)
                        ? "[{\"id\":\"" + usuaris.get(email) + "\"}]" : "[]";
                break;
            case "recupera_contacts2.php":
                resposta = senseEmail ? "0" : recupera(email);
                break;
            case "recupera_intents.php":
                resposta = "" + intents.getOrDefault(email, 0);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = resposta.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // Adds the contacts name0/phone0 ... of one block; "0" when one of them is missing
    private String insereix(String email, Map<String, String> q) {
        List<String[]> nous = new ArrayList<>();
        try {
            int progress = Integer.parseInt(q.get("progress"));
            for (int i = 0; i < progress; i++) {
                String name = q.get("name" + i), phone = q.get("phone" + i);
                if (name == null || phone == null) return "0";
                nous.add(new String[]{"", name, phone});
            }
        } catch (NumberFormatException e) {
            return "0";
        }
        for (String[] c : nous) c[0] = "" + (++nId);
        if (!nous.isEmpty()) {
            usuaris.putIfAbsent(email, usuaris.size() + 1);
            contactes.computeIfAbsent(email, e -> new ArrayList<>()).addAll(nous);
        }
        return "1";
    }

    private String recupera(String email) {
        intents.merge(email, 1, Integer::sum);
        StringBuilder json = new StringBuilder("[");
        for (String[] c : contactes.getOrDefault(email, new ArrayList<>())) {
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(c[0]).append(",\"name\":").append(text(c[1]))
                    .append(",\"phone\":").append(text(c[2])).append(",\"email\":").append(text(email)).append('}');
        }
        return json.append(']').toString();
    }

    // A JSON string, with every character beyond ASCII escaped
    private static String text(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> parametres(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
