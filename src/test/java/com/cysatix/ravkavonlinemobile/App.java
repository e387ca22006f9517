/*
 * Boots MainActivity under Robolectric with a chosen NFC setup, then drives Cordova's JavaScript
 * bridge from Java the way cordova.js would. The constructor gets the bridge secret, exec sends
 * plugin calls, and take or await drain the native-to-JS queue into one shared list of parsed
 * messages, handing back only those for a given callback id. Messages for other ids stay in that
 * list, so a test can keep several callbacks open at once. discover and card let tests feed tags
 * to reader mode and script the card's replies.
 */
package com.cysatix.ravkavonlinemobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;

import com.cysatix.ravkavonlinesdk.RavKavHandler;

import nfc.IsoDepCardConnection;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The app started under Robolectric, reached as cordova.js reaches it. */
final class App {
    /** One message of Cordova's native-to-JS queue; an error's payload is marked "F:". */
    static final class Message {
        final String callbackId;
        final String payload;

        /**
         * Splits an entry such as "S01 RavKavHandler1 n1" into status field, id and payload; only
         * the first character of the status field is read, and the payload keeps Cordova's type
         * prefix, such as n for a number.
         */
        Message(String encoded) {
            String[] parts = encoded.split(" ", 3);
            callbackId = parts[1];
            payload = (parts[0].charAt(0) == 'F' ? "F:" : "") + parts[2];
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
        // NFC hardware and the NFC system feature are set before the activity is built, so the
        // plugins see them from creation.
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        controller = Robolectric.buildActivity(MainActivity.class);
        // The enabled state is set only when hardware exists, and before setup() runs create,
        // start and resume.
        if (nfc) {
            shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).setEnabled(nfcEnabled);
        }
        controller.setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        plugins = webView.getCordovaWebView().getPluginManager();
        // This is the object Cordova exposes to page scripts as _cordovaNative; exec and
        // retrieveJsMessages are called on it directly.
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        // Sends the gap_init prompt as cordova.js does at start-up; the bridge answers with the
        // secret that every later exec and retrieveJsMessages call must pass.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    @SuppressWarnings("unchecked")
    <T extends CordovaPlugin> T plugin(String service) {
        return (T) plugins.getPlugin(service);
    }

    /** Calls the action with a new callback id; returns that id. */
    String exec(String service, String action, Object... args) throws Exception {
        // Ids are the service name plus a running count, e.g. RavKavHandler1 then RavKavHandler2,
        // so each call gets a fresh id.
        String callbackId = service + (++callbacks);
        // The arguments become a JSON array, so (false) is sent as "[false]"; anything exec
        // answers at once is parsed into received straight away.
        queue(api.exec(secret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    private final List<Message> received = new ArrayList<>();

    private void queue(String encoded) {
        // Each message comes as its length, a space and that many characters, so "9 S01 id n1"
        // yields one message and leaves an empty rest; a rest of exactly "*" also ends the parse.
        while (encoded != null && !encoded.isEmpty() && !encoded.equals("*")) {
            int space = encoded.indexOf(' ');
            int length = Integer.parseInt(encoded.substring(0, space));
            received.add(new Message(encoded.substring(space + 1, space + 1 + length)));
            encoded = encoded.substring(space + 1 + length);
        }
    }

    /** Runs the main looper and takes the payloads that the plugins have sent to a callback id. */
    List<String> take(String callbackId) throws Exception {
        // Idling first runs work the plugins posted to the main thread, so answers they give there
        // are queued before the drain.
        shadowOf(Looper.getMainLooper()).idle();
        String encoded;
        // Keeps pulling until the bridge has nothing more to return.
        while ((encoded = api.retrieveJsMessages(secret, false)) != null) {
            queue(encoded);
        }
        List<String> out = new ArrayList<>();
        // Matching messages are removed, so each one is returned once; the others wait for a take
        // of their own id.
        for (Iterator<Message> it = received.iterator(); it.hasNext(); ) {
            Message message = it.next();
            if (message.callbackId.equals(callbackId)) {
                out.add(message.payload);
                it.remove();
            }
        }
        return out;
    }

    /** Waits up to ten seconds for work on other threads to answer a callback id. */
    List<String> await(String callbackId) throws Exception {
        // 1000 rounds of 10 ms make the ten seconds, and each round also idles the main looper
        // through take.
        for (int i = 0; i < 1000; i++) {
            List<String> out = take(callbackId);
            if (!out.isEmpty()) {
                return out;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** The card that RavKavHandler discovered last. */
    ShadowIsoDep card() throws Exception {
        // The handler keeps its last card in a private field; the cast requires an
        // IsoDepCardConnection, so tests call this only after discovering an ISO-DEP tag.
        Field field = RavKavHandler.class.getDeclaredField("lastConnection");
        field.setAccessible(true);
        return shadowOf(((IsoDepCardConnection) field.get(plugin("RavKavHandler"))).isoDep);
    }

    NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(activity);
    }

    /** A tag with the given technologies (TagTechnology numbers: 1 NFC-A, 3 ISO-DEP). */
    static Tag tag(int... techs) {
        // Fixed id bytes, one null extras Bundle per technology, and service handle 0.
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, techs, new Bundle[techs.length], 0);
    }

    /** Reader mode sees the tag. */
    void discover(Tag tag) {
        // Advancing the clock 10 ms first lets the delayed reader-mode request take effect, as
        // MainActivityTest shows; the final idle runs whatever the discovery posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        shadowOf(adapter()).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
