// Stand-in for the app's backend (connections.ApiClient's server, not reachable from here): a small
// HTTP server on this machine. generate_passcode_bmd makes a passcode and writes the SMS it would
// send to an outbox file; verify_passcode_bmd_ke checks it and answers a token for custom sign-in
// (the number itself, which the Auth stand-in accepts). Every other endpoint is a payment one: it
// answers "pending" for the ref_id or txRef it is sent, unless a test's own call marked it paid.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    private static BackendServer running;

    private final HttpServer server;
    private final Map<String, String> passcodes = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts the server once on a free port and points ApiClient's setting (api.base.url) at it,
     * again at each call: a Robolectric sandbox of other settings has a server of its own.
     */
    public static synchronized BackendServer start() throws IOException {
        if (running == null) {
            running = new BackendServer();
        }
        System.setProperty("api.base.url",
                "http://127.0.0.1:" + running.server.getAddress().getPort() + "/api/v1/");
        return running;
    }

    /** The test's own call: the payment with this reference answers paid from now on. */
    public static void markPaid(String reference) {
        running.paid.add(reference);
    }

    /** Where the SMS texts go, one line each: number, tab, text. */
    public static String outbox() {
        return System.getProperty("backend.outbox", "target/sms-outbox.txt");
    }

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/v1/".length()).replaceAll("/+$", "");
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (endpoint.equals("generate_passcode_bmd")) {
                answer = generatePasscode(request.getString("phonenumber"));
            } else if (endpoint.equals("verify_passcode_bmd_ke")) {
                answer = verifyPasscode(request.getString("phonenumber"), request.getString("passcode"));
            } else {
                answer = payment(request.optString("ref_id", request.optString("txRef")));
            }
        } catch (JSONException e) {
            answer = "{\"status_code\":\"400\",\"response\":\"error\",\"message\":\"bad request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String generatePasscode(String number) throws IOException, JSONException {
        String passcode = String.format("%06d", random.nextInt(1000000));
        passcodes.put(number, passcode);
        try (FileWriter sms = new FileWriter(outbox(), true)) {
            sms.write(number + "\tYour BeMyDate code is " + passcode + "\n");
        }
        return new JSONObject().put("status_code", "100").put("response", "success")
                .put("message", "Passcode sent").toString();
    }

    private String verifyPasscode(String number, String passcode) throws JSONException {
        if (passcode.equals(passcodes.get(number))) {
            passcodes.remove(number);
            return new JSONObject().put("status_code", "100").put("response", "success")
                    .put("token", number).toString();
        }
        return new JSONObject().put("status_code", "101").put("response", "error")
                .put("message", "Wrong passcode").toString();
    }

    private String payment(String reference) throws JSONException {
        boolean done = paid.contains(reference);
        return new JSONObject().put("status_code", done ? "100" : "101").put("ref_id", reference)
                .put("response", done ? "success" : "pending")
                .put("message", done ? "Payment received" : "Payment pending").toString();
    }
}
