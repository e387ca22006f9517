/*
 * Tests execAsync, which connects RavKavHandler to a WebSocket server that commands the phone and
 * reports the end of the session on the message channel. CardServer supplies a server that asks
 * for device info and sends one APDU batch. scripted builds sessions from raw frames on one shared
 * MockWebServer to provoke error replies and connection failures. In these tests the finished
 * message is a JSON array with 2 at index 0, the outcome at 1, the cause at 3 and the result at 5.
 */
package com.cysatix.ravkavonlinemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import cardserver.CardServer;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExecAsyncTest {
    private static final String HANDLER = "RavKavHandler";
    /**
     * All scripted sessions of one test share this server; it is shut down after each test.
     */
    private final MockWebServer scripted = new MockWebServer();

    @After
    public void stopScripted() throws Exception {
        scripted.shutdown();
    }

    private static App app() {
        // A connected Wi-Fi network is made the active one so the session has a network to report;
        // the first test expects network_type WIFI.
        App app = new App(true, true);
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name and an empty subtype are set by hand on the shadow-built info.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        wifi.setSubtype(0, "");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        return app;
    }

    /**
     * Each int is cut to its low byte, and the bytes are encoded URL-safe without line breaks;
     * e.g. base64(0x6f, 0x90, 0) encodes 6F 90 00.
     */
    private static String base64(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Runs execAsync against the address and returns the execute-finished message. */
    private static JSONArray execAsync(App app, String url) throws Exception {
        // The channel is opened first, so the finished message, which arrives there and not on
        // execAsync's own callback, is caught.
        String channel = app.exec(HANDLER, "messageChannel");
        // execAsync's own immediate answer is drained and not checked.
        app.take(app.exec(HANDLER, "execAsync", url));
        // The session runs on other threads, so the first channel message is awaited.
        return new JSONArray(app.await(channel).get(0));
    }

    @Test
    public void execAsyncRunsTheServersSessionOnTheCard() throws Exception {
        App app = app();
        app.discover(App.tag(3));
        // The card answers the two APDUs in order, each answer ending in status 0x90 0x00.
        app.card().setTransceiveResponseQueue(new LinkedList<>(List.of(new byte[] {0x6f, (byte) 0x90, 0}, new byte[] {1, (byte) 0x90, 0})));
        // The server asks for device info, sends both APDUs in one batch and ends with a result
        // holding the device info and the card's answers.
        try (CardServer server = new CardServer(base64(0, 0xa4, 4, 0), base64(0, 0xb2, 1, 0x3c, 29))) {
            JSONArray finished = execAsync(app, server.url());
            assertEquals(2, finished.getInt(0));
            assertEquals("SUCCESS", finished.getString(1));
            JSONObject result = finished.getJSONObject(5);
            // The card's answers come back in the same order, in the same Base64 URL-safe form as
            // the commands.
            assertEquals(new JSONArray(List.of(base64(0x6f, 0x90, 0), base64(1, 0x90, 0))).toString(),
                result.getJSONArray("responses").toString());
            JSONObject device = result.getJSONObject("device_info");
            assertEquals("mobile", device.getString("device_type"));
            assertEquals("WIFI", device.getString("network_type"));
            assertTrue(device.getString("unique_id").contains(":"));
        }
    }

    @Test
    public void phonesErrorRepliesEndTheStandInsSession() throws Exception {
        App app = app();
        // With no card discovered, the phone's error reply (code 100 and its message) comes back
        // as the cause and cause_args of the server's retryable failure notification.
        try (CardServer server = new CardServer(base64(0, 0xa4, 4, 0))) {
            JSONArray finished = execAsync(app, server.url());
            assertEquals("[2,\"FAILED\",true,100,[\"Card was not discovered.\"],null]", finished.toString());
        }
        // An APDU given as the single character "A" gives error code 2.
        try (CardServer server = new CardServer("A")) {
            assertEquals(2, execAsync(app, server.url()).getInt(3));
        }
        app.discover(App.tag(3));
        // A null answer from the card gives error code 103.
        app.card().setTransceiveResponseQueue(new LinkedList<>(Collections.singletonList(null)));
        try (CardServer server = new CardServer(base64(0, 0xa4, 4, 0))) {
            assertEquals(103, execAsync(app, server.url()).getInt(3));
        }
    }

    /**
     * Set once the shared server has started; later scripts only queue sessions on the same port.
     */
    private boolean started;

    /**
     * The next session of a server that answers the upgrade with the subprotocol, sends the frames
     * (null shuts the server down) and keeps the replies.
     */
    private BlockingQueue<JSONObject> scripted(String subprotocol, String... frames) throws Exception {
        // Collects each text reply parsed as JSON; a reply that is not JSON fails the test with an
        // AssertionError.
        BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        scripted.enqueue(new MockResponse().setHeader("Sec-WebSocket-Protocol", subprotocol)
            .withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, okhttp3.Response response) {
                    for (String frame : frames) {
                        if (frame == null) {
                            // A null frame shuts the server down on a separate thread, not inside
                            // the listener callback, so the connection drops after the frames
                            // before it.
                            new Thread(() -> {
                                try {
                                    scripted.shutdown();
                                } catch (IOException ignored) {
                                }
                            }).start();
                        } else {
                            socket.send(frame);
                        }
                    }
                }

                @Override
                public void onMessage(WebSocket socket, String text) {
                    try {
                        replies.add(new JSONObject(text));
                    } catch (JSONException e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    // Answers the phone's close with a normal 1000 close so the closing handshake
                    // completes.
                    socket.close(1000, null);
                }
            }));
        if (!started) {
            scripted.start(InetAddress.getByName("127.0.0.1"), 0);
            started = true;
        }
        return replies;
    }

    private static int errorCode(BlockingQueue<JSONObject> replies) throws Exception {
        // Waits up to ten seconds for the next reply and reads its error.code.
        return replies.poll(10, TimeUnit.SECONDS).getJSONObject("error").getInt("code");
    }

    @Test
    public void badFramesAreAnsweredWithErrorsAndABadFinishEndsWith1050() throws Exception {
        App app = app();
        // Seven frames come first: unparsable text, action 9, non-array arguments 5, arguments
        // [5], an error frame, an id with no action, and action 6. The final action 3 frame ends
        // the session.
        BlockingQueue<JSONObject> replies = scripted("ravkav1.1", "{not json", "{\"id\":7,\"action\":9}",
            "{\"id\":8,\"action\":1,\"arguments\":5}", "{\"id\":9,\"action\":1,\"arguments\":[5]}",
            "{\"error\":{}}", "{\"id\":10}", "{\"action\":6}", "{\"action\":3,\"cause\":0}");
        JSONArray finished = execAsync(app, "ws://127.0.0.1:" + scripted.getPort() + "/");
        // The final frame ends the session as FAILED with cause 1050 and null cause_args and
        // result.
        assertEquals("[2,\"FAILED\",true,1050,null,null]", finished.toString());
        // The seven earlier frames get codes 2, 3, 2, 2, 3, 3, 3 in the order sent; e.g.
        // unparsable text gets 2 and action 9 gets 3.
        for (int code : new int[] {2, 3, 2, 2, 3, 3, 3}) {
            assertEquals(code, errorCode(replies));
        }
    }

    @Test
    public void connectionFailures() throws Exception {
        App app = app();
        int port;
        // Takes a free port and then closes the socket, so nothing listens there and the
        // connection fails with 1071.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        assertEquals(1071, execAsync(app, "ws://127.0.0.1:" + port + "/").getInt(3));

        // A server that answers with subprotocol ravkav1.0 and sends nothing gives 1050.
        scripted("ravkav1.0");
        assertEquals(1050, execAsync(app, "ws://127.0.0.1:" + scripted.getPort() + "/").getInt(3));
        // A server that shuts down as soon as the socket opens gives 1070.
        scripted("ravkav1.1", (String) null);
        assertEquals(1070, execAsync(app, "ws://127.0.0.1:" + scripted.getPort() + "/").getInt(3));
    }
}
