/*
 * Connects OkHttp WebSocket callbacks to an SdkSession. On open it marks the session started and
 * ends the session if the server did not negotiate the "ravkav1.1" subprotocol. Each text message
 * goes to the session's handleMessage, and close or failure ends the session. The started flag set
 * in onOpen is what onFailure reads to choose a network-communication cause over a connection
 * cause.
 */
package com.cysatix.ravkavlibrary;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;

public final class SdkSocketListener extends WebSocketListener {
    // === Main Data ===
    public final SdkSession session;

    // === Class lifecycle ===
    public SdkSocketListener(SdkSession session) {
        this.session = session;
    }

    // === WebSocketListener methods ===

    @Override
    public void onOpen(WebSocket socket, Response response) {
        // This is set before the subprotocol check, so even a rejected connection counts as
        // started if a later failure is reported.
        this.session.started = true;

        // Verify the WebSocket subprotocol that was successfully negotiated.
        String negotiatedSubprotocol = response.header("Sec-WebSocket-Protocol");
        // A missing header counts as a mismatch, the same as a different value.
        if (negotiatedSubprotocol == null || !negotiatedSubprotocol.equals("ravkav1.1")) {
            Log.e("SdkSession", "Negotiated subprotocol \"" + negotiatedSubprotocol + "\" does not match requested subprotocol \"ravkav1.1\".");
            this.session.finish(socket, false, true, Causes.INTERNAL_ERROR, null, null);
            return;
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            this.session.handleMessage(socket, text);
        } catch (JSONException je) {
            // A JSON error ends the whole session instead of answering with an error message.
            Log.e("SdkSession", "Got JSONException while serializing message.", je);
            this.session.finish(socket, false, true, Causes.INTERNAL_ERROR, null, null);
        } catch (Exception e) {
            // Any other exception leaves the session open and only tries to report an error to the
            // peer.
            Log.e("SdkSession", "Got uncaught exception while handling message.", e);

            // Try to send error response.
            try {
                // Sending can itself throw, for example on a socket that is already failing, so it
                // is guarded to keep the listener callback from throwing.
                SdkSession.sendError(socket, null, 1, "Unknown error.", null, e);
            } catch (Exception e2) {
                Log.e("SdkSession", "Failed to send fallback error message.", e2);
            }
        }
    }

    @Override
    public void onClosed(WebSocket socket, int code, String reason) {
        this.session.finish(socket, false, true, Causes.INTERNAL_ERROR, null, null);
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        Log.e("SdkSession", String.format("Websocket error %s %s", t, response));

        // The failure code depends on whether the connection had been opened before.
        if (this.session.started) {
            this.session.finish(socket, false, true, Causes.NETWORK_COMMUNICATION_ERROR, null, null);
        } else {
            this.session.finish(socket, false, true, Causes.CONNECTION_ERROR, null, null);
        }
    }
}
