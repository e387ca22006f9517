/*
 * Runs a server-driven card session over a WebSocket. perform connects the card on an executor and
 * opens the socket with the shared httpClient, and handleMessage then interprets each incoming
 * JSON text. Requests carry a nonzero id and action and are answered under the same id.
 * Notifications carry id 0, and actions 3 and 4 end the session. finish is the single exit:
 * guarded by the finished flag, it posts one Result to the callback on the main thread and closes
 * the card and socket, after which handleMessage ignores further messages.
 */
package com.cysatix.ravkavlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkSession {
    /**
     * Receives the session's Result on the main thread, at most once per session, through finish.
     */
    public interface Callback {
        void onFinish(Result result);
    }

    /**
     * Shared by every session, so all sockets use these 10 s connect, 30 s read and 7 s write
     * timeouts.
     */
    public static final OkHttpClient httpClient;
    static {
        httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(7, TimeUnit.SECONDS)
            .build();
    }

    public final CardConnection cardConnection;
    public final Context context;
    public final Callback callback;
    /**
     * Passed to newWebSocket in perform, so it receives this socket's events.
     */
    public final SdkSocketListener socketListener = new SdkSocketListener(this);
    public boolean started = false;
    /**
     * Set by finish before anything else, so repeated finish calls and later messages do nothing.
     */
    public boolean finished = false;

    public SdkSession(CardConnection cardConnection, Context context, Callback callback) {
        this.cardConnection = cardConnection;
        this.context = context;
        this.callback = callback;
    }

    /**
     * The socket is requested with a Sec-WebSocket-Protocol header. A null card is allowed and
     * later APDU requests then get code 100; a card connect failure is only logged and the socket
     * is opened anyway.
     */
    public static void perform(CardConnection cardConnection, String uri, Executor executor, Context context, Callback callback) {
        Request request = new Request.Builder()
            .url(uri)
            .header("Sec-WebSocket-Protocol", "ravkav1.1")
            .build();

        SdkSession session = new SdkSession(cardConnection, context, callback);
        executor.execute(() -> {
            if (session.cardConnection != null) {
                try {
                    session.cardConnection.connect();
                }
                catch (IOException e) {
                    Log.e("SdkSession", "Failed to connect to card; continuing", e);
                }
            }

            // newWebSocket returns at once; OkHttp delivers the socket events to socketListener on
            // its own threads.
            httpClient.newWebSocket(request, session.socketListener);
        });
    }

    // Reports the result once, then closes the card and the socket.
    public final void finish(@Nullable WebSocket webSocket, boolean success, boolean retryEnabled, int cause, JSONArray causeArgs, JSONObject result) {
        // Only the first call acts, whatever its arguments; later calls are dropped.
        if (!finished) {
            finished = true;

            Result event = new Result(success, retryEnabled, cause, causeArgs, result);

            // The callback is posted before the card and socket are closed, so the host learns the
            // result even if closing fails.
            new Handler(Looper.getMainLooper()).post(() -> callback.onFinish(event));

            if (cardConnection != null) {
                try {
                    cardConnection.close();
                }
                catch (IOException e) {
                    Log.e("SdkSession", "IOException during card close", e);
                }
            }
            if (webSocket != null) {
                webSocket.close(1000, "");
            }
        }
    }

    /**
     * Sends a reply shaped as id plus an error object with code, message and data. org.json's put
     * drops a key whose value is null, so with no id or data those keys are absent rather than
     * null. When an exception is given, its stack trace is added to data under stacktrace, and
     * data is created if needed.
     */
    public static void sendError(WebSocket socket, @Nullable Integer id, int code, String message, @Nullable JSONObject data, @Nullable Exception e) throws JSONException {
        if (e != null) {
            if (data == null) {
                data = new JSONObject();
            }

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            data.put("stacktrace", stringWriter.toString());
        }

        JSONObject result = new JSONObject()
            .put("id", id)
            .put("error", new JSONObject()
                .put("code", code)
                .put("message", message)
                .put("data", data));

        Log.e("SdkSession", "Sending error message: " + result.toString(4));

        socket.send(result.toString());
    }

    ///
    /// Incoming message handling
    ///
    public final void handleMessage(final WebSocket socket, final String text) throws JSONException {
        // Once finish has run, messages are logged and dropped without any reply.
        if (finished) {
            Log.w("SdkSession", "Received message after session finish; ignoring: " + text);
            return;
        }

        JSONObject object;
        try {
            object = new JSONObject(text);
        }
        catch (JSONException e) {
            sendError(socket, null, 2, "Invalid JSON.", null, e);
            return;
        }

        // optInt yields 0 for a missing or non-numeric field, so 0 means absent. The pair decides
        // the kind: id 0 with an action is a notification, an id with no action is a response,
        // both is a request and neither is unrecognized.
        JSONObject error = object.optJSONObject("error");
        int action = object.optInt("action");
        int id = object.optInt("id");

        // Error message.
        if (error != null) {
            // An incoming error object is answered with code 3 regardless of id or action, and
            // does not end the session.
            sendError(socket, null, 3, "Unexpected error.", null, null);
            return;
        }

        // Notification message.
        if ((id == 0) && (action != 0)) {
            // Action 3 ends the session as a success and 4 as a failure; retry_enabled, cause and
            // cause_args are required, and result is optional.
            switch (action) {
                case 3:
                case 4: {
                    Result result;
                    try {
                        result = new Result(
                            action == 3,
                            object.getBoolean("retry_enabled"),
                            object.getInt("cause"),
                            object.getJSONArray("cause_args"),
                            object.optJSONObject("result")
                        );
                    } catch (JSONException e) {
                        // Notification message structure is invalid.
                        Log.e("SdkSession", "Received an invalid close notification", e);
                        // A malformed close notification still ends the session, reported as an
                        // internal error with retry allowed.
                        finish(socket, false, true, Causes.INTERNAL_ERROR, null, null);
                        return;
                    }

                    finish(socket, result.success, result.retryEnabled, result.cause, result.causeArgs, result.result);
                    return;
                }

                default: {
                    sendError(socket, null, 3, "Unrecognized notification action.", new JSONObject()
                        .put("action", action), null);
                    return;
                }
            }
        }

        // Response message.
        if ((id != 0) && (action == 0)) {
            // Responses are not expected and get a code 3 error echoing their id.
            sendError(socket, null, 3, "Unexpected response.", new JSONObject()
                .put("id", id), null);
            return;
        }

        // Request message.
        if ((id != 0) && (action != 0)) {
            // Filled by the chosen request action and sent back under arguments with the request's
            // id; error paths return before that.
            Object resultArgs;
            switch (action) {
                case 5: {
                    // Action 5 reports device and SDK details; a SecurityException from the
                    // network query is treated as no active network, which leaves network_type out
                    // of the reply.
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    assert cm != null;

                    NetworkInfo activeNetwork;
                    try {
                        activeNetwork = cm.getActiveNetworkInfo();
                    } catch (SecurityException ignored) {
                        activeNetwork = null;
                    }

                    String uniqueId;

                    // Android serial number, if allowed.
                    String serial = Build.SERIAL;
                    // The unique id prefers Build.SERIAL unless it is null or unknown, then
                    // ANDROID_ID, then a UUID; the prefix records which source was used.
                    if ((serial != null) && !serial.equals("unknown")) {
                        uniqueId = "serial:" + serial;
                    }

                    // ANDROID_ID if not.
                    else if ((serial = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID)) != null) {
                        uniqueId = "androidId:" + serial;
                    }

                    // Last saved UUID or a randomly generated one if not.
                    else {
                        // The UUID is saved under uniqueId in the default preferences, so later
                        // sessions on this device report the same value.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String uuid = sharedPreferences.getString("uniqueId", null);
                        if (uuid == null) {
                            uuid = UUID.randomUUID().toString();
                            sharedPreferences.edit().putString("uniqueId", uuid).apply();
                        }

                        uniqueId = "uuid:" + uuid;
                    }

                    // network_type joins type and subtype, as in MOBILE/LTE, or is the bare type
                    // when the subtype is empty.
                    resultArgs = new JSONObject()
                        .put("device_type", "mobile")
                        .put("os_name", System.getProperty("os.name", "unknown"))
                        .put("os_version", System.getProperty("os.version", "unknown"))
                        .put("sdk_name", "ravkav-sdk-android")
                        .put("sdk_version", "v0.1766.0-3-g74aa84f34f")
                        .put("runtime_name", System.getProperty("java.runtime.name", "unknown"))
                        .put("runtime_version", Build.VERSION.SDK_INT)
                        .put("device_model", Build.MODEL)
                        .put("device_device", Build.DEVICE)
                        .put("device_product", Build.PRODUCT)
                        .put("device_brand", Build.BRAND)
                        .put("device_manufacturer", Build.MANUFACTURER)
                        .put("network_type", (activeNetwork == null ? null
                            : (activeNetwork.getTypeName() + (activeNetwork.getSubtypeName().isEmpty() ? "" : "/" + activeNetwork.getSubtypeName()))))
                        .put("unique_id", uniqueId);
                    break;
                }

                // Action 1 forwards a batch of APDUs. arguments must be an array of URL-safe
                // base64 strings, and all of them are decoded before the card is touched, so one
                // bad entry fails the whole request with code 2 and its index.
                case 1: {
                    JSONArray array;
                    try {
                        array = object.getJSONArray("arguments");
                    }
                    catch (JSONException e) {
                        sendError(socket, id, 2, "APDU arguments is not an array.",
                            null, e);
                        return;
                    }

                    // Convert all request arguments to apdu byte arrays.
                    byte[][] apdus = new byte[array.length()][];
                    for (int i = 0; i < array.length(); ++i) {
                        try {
                            apdus[i] = Base64.decode(array.getString(i), Base64.URL_SAFE);
                        }
                        catch (JSONException e) {
                            sendError(socket, id, 2, "APDU argument is not a string.",
                                new JSONObject().put("index", i), e);
                            return;
                        }
                        catch (IllegalArgumentException e) {
                            sendError(socket, id, 2, "Invalid base64-encoded APDU.",
                                new JSONObject().put("index", i)
                                    .put("apdu", array.getString(i)), e);
                            return;
                        }
                    }

                    // Handle the request.
                    if (cardConnection == null) {
                        // Without a card the request fails with code 100, but the session stays
                        // open.
                        sendError(socket, id, 100, "Card was not discovered.",
                            null, null);
                        return;
                    }

                    byte[][] apduResponses;
                    try {
                        // Errors map to codes: a lost card gives 101 for a contact card or 100
                        // otherwise, other IO failures give 103, and IllegalStateException gives
                        // 102.
                        apduResponses = cardConnection.transceiveBatch(apdus);
                    }
                    catch (CardConnection.CardLostException e) {
                        int cause = cardConnection.isContact() ? 101 : 100;
                        sendError(socket, id, cause, "Card was lost.",
                            null, e);
                        return;
                    }
                    catch (IOException e) {
                        sendError(socket, id, 103, "Failed to transmit to card.",
                            null, e);
                        return;
                    }
                    catch (IllegalStateException e) {
                        sendError(socket, id, 102, "Card is not connected.",
                            null, e);
                        return;
                    }

                    // Each response is encoded URL-safe without line breaks, in the order
                    // transceiveBatch returned them.
                    resultArgs = new JSONArray();
                    for (byte[] apduResponse : apduResponses) {
                        ((JSONArray)resultArgs).put(Base64.encodeToString(apduResponse, Base64.URL_SAFE | Base64.NO_WRAP));
                    }
                    break;
                }

                default: {
                    sendError(socket, id, 3, "Unrecognized request action.",
                        new JSONObject().put("action", action), null);
                    return;
                }
            }

            socket.send(new JSONObject()
                .put("id", id)
                .put("arguments", resultArgs)
                .toString());
            // Messages with neither id nor action fall through past this return to a code 2 error.
            return;
        }

        // Unrecognized message.
        sendError(socket, null, 2, "Unrecognized message structure.",
            null, null);
    }
}
