package com.cysatix.ravkavonlinemobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.JsPromptResult;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

/** The app started under Robolectric, reached as cordova.js reaches it. */
final class App {
    /** One message of Cordova's native-to-JS queue. */
    static final class Message {
        final String callbackId;
        final int status;
        final boolean keepCallback;
        final String payload;

        Message(String encoded) {
            String[] parts = encoded.split(" ", 3);
            keepCallback = parts[0].charAt(1) == '1';
            status = Integer.parseInt(parts[0].substring(2));
            callbackId = parts[1];
            payload = parts[2];
        }

        @Override
        public String toString() {
            return status + " " + callbackId + " " + payload;
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final SystemWebView webView;
    final PluginManager plugins;
    private final ExposedJsApi api;
    private final int secret;
    private int callbacks;

    App(boolean nfc, boolean nfcEnabled) {
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        controller = Robolectric.buildActivity(MainActivity.class);
        if (nfc) {
            shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).setEnabled(nfcEnabled);
        }
        controller.setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        plugins = webView.getCordovaWebView().getPluginManager();
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    @SuppressWarnings("unchecked")
    <T extends CordovaPlugin> T plugin(String service) {
        return (T) plugins.getPlugin(service);
    }

    /** Calls the action with a new callback id; returns that id. */
    String exec(String service, String action, Object... args) throws Exception {
        String callbackId = service + (++callbacks);
        queue(api.exec(secret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    private final List<Message> received = new ArrayList<>();

    private void queue(String encoded) {
        while (encoded != null && !encoded.isEmpty() && !encoded.equals("*")) {
            int space = encoded.indexOf(' ');
            int length = Integer.parseInt(encoded.substring(0, space));
            received.add(new Message(encoded.substring(space + 1, space + 1 + length)));
            encoded = encoded.substring(space + 1 + length);
        }
    }

    /** Runs the main looper and collects what the plugins have sent since the last call. */
    List<Message> messages() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String encoded;
        while ((encoded = api.retrieveJsMessages(secret, false)) != null) {
            queue(encoded);
        }
        List<Message> out = new ArrayList<>(received);
        received.clear();
        return out;
    }

    /** The payloads of the messages to one callback id. */
    List<String> results(String callbackId) throws Exception {
        List<String> out = new ArrayList<>();
        for (Message message : messages()) {
            if (message.callbackId.equals(callbackId)) {
                out.add(message.payload);
            }
        }
        return out;
    }
}
