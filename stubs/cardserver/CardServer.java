// Stand-in for the card server that execAsync connects to (a server that commands the phone, not
// to be had here): a WebSocket server on 127.0.0.1 (okhttp's mockwebserver) that answers the
// upgrade with the subprotocol "ravkav1.1", asks for the device info (action 5), sends one APDU
// batch (action 1) with the APDUs it was given, and ends the session with notification 3, whose
// result holds what the phone answered, or with 4 and the phone's error code as its cause.
package cardserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardServer implements Closeable {
    private static final int DEVICE_INFO = 1;
    private static final int APDU_BATCH = 2;

    private final MockWebServer server = new MockWebServer();
    private final JSONArray apdus;

    /** @param apdus the commands for the card, each Base64 URL-safe */
    public CardServer(String... apdus) throws IOException {
        this.apdus = new JSONArray(Arrays.asList(apdus));
        server.enqueue(new MockResponse()
            .setHeader("Sec-WebSocket-Protocol", "ravkav1.1")
            .withWebSocketUpgrade(new Session()));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The address to hand to execAsync. */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private final class Session extends WebSocketListener {
        private final JSONObject result = new JSONObject();

        @Override
        public void onOpen(WebSocket socket, okhttp3.Response response) {
            socket.send("{\"id\":" + DEVICE_INFO + ",\"action\":5}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject reply = new JSONObject(text);
                JSONObject error = reply.optJSONObject("error");
                if (error != null) {
                    socket.send(new JSONObject().put("action", 4).put("retry_enabled", true)
                        .put("cause", error.getInt("code"))
                        .put("cause_args", new JSONArray().put(error.getString("message"))).toString());
                } else if (reply.getInt("id") == DEVICE_INFO) {
                    result.put("device_info", reply.getJSONObject("arguments"));
                    socket.send(new JSONObject().put("id", APDU_BATCH).put("action", 1)
                        .put("arguments", apdus).toString());
                } else {
                    result.put("responses", reply.getJSONArray("arguments"));
                    socket.send(new JSONObject().put("action", 3).put("retry_enabled", false)
                        .put("cause", 0).put("cause_args", new JSONArray()).put("result", result).toString());
                }
            } catch (JSONException e) {
                socket.close(1002, "Unexpected message.");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }
    }

    /** Starts a server for the given APDUs (Base64 URL-safe) and prints its address. */
    public static void main(String[] args) throws Exception {
        CardServer server = new CardServer(args);
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
