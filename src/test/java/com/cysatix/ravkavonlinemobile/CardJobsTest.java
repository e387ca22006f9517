/*
 * Tests RavKavHandler's NFC actions end to end through App: adapter state queries, opening NFC
 * settings, message-channel reports of adapter changes and discovered cards, reader-mode options,
 * tag intents handed over on resume, and readRecords against scripted ISO-DEP answers. Payloads
 * are compared in Cordova's encoded form, so "n1" is the number 1, "t" is true and "[4]" is a JSON
 * array.
 */
package com.cysatix.ravkavonlinemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.LinkedList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    private static final String HANDLER = "RavKavHandler";

    @Test
    public void isNfcEnabledReportsOnAndOff() throws Exception {
        App app = new App(true, true);
        // The answer is the number 1 while the adapter is on and 0 once it is switched off; each
        // call uses a fresh callback id.
        assertEquals(List.of("n1"), app.take(app.exec(HANDLER, "isNfcEnabled")));
        shadowOf(app.adapter()).setEnabled(false);
        assertEquals(List.of("n0"), app.take(app.exec(HANDLER, "isNfcEnabled")));
    }

    @Test
    public void isNfcEnabledWithoutAdapterIsTwo() throws Exception {
        App app = new App(false, false);
        // Without NFC hardware the answer is 2, not 0.
        assertEquals(List.of("n2"), app.take(app.exec(HANDLER, "isNfcEnabled")));
    }

    @Test
    public void enableNfcAnswersAtOnceWhenOn() throws Exception {
        App app = new App(true, true);
        // An adapter that is already on gives true at once and opens no settings screen.
        assertEquals(List.of("t"), app.take(app.exec(HANDLER, "enableNfc")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void enableNfcOpensSettingsAndAnswersWithTheStateOnReturn() throws Exception {
        App app = new App(true, false);
        String callback = app.exec(HANDLER, "enableNfc");
        // Nothing comes back while the settings screen is open; the callback stays pending.
        assertEquals(List.of(), app.take(callback));

        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NFC_SETTINGS, started.intent.getAction());
        shadowOf(app.adapter()).setEnabled(true);
        // The answer follows the adapter's state on return, not the result code: a cancelled
        // settings screen still gives true, because NFC was turned on meanwhile.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("t"), app.take(callback));
    }

    @Test
    public void messageChannelReportsAdapterStateChanges() throws Exception {
        App app = new App(true, true);
        String channel = app.exec(HANDLER, "messageChannel");
        // Lets the delayed reader-mode request run before the broadcasts start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        for (int state : new int[] {NfcAdapter.STATE_TURNING_OFF, NfcAdapter.STATE_TURNING_ON, NfcAdapter.STATE_ON}) {
            // The shadow adapter is enabled only for STATE_ON, so it agrees with each broadcast.
            shadowOf(app.adapter()).setEnabled(state == NfcAdapter.STATE_ON);
            app.activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Reader mode is asked for once the adapter is on, not while it is turning on.
            assertEquals(state == NfcAdapter.STATE_ON, shadowOf(app.adapter()).isInReaderMode());
        }
        // The three broadcasts give only two channel messages, [4] then [3].
        assertEquals(List.of("[4]", "[3]"), app.take(channel));
    }

    @Test
    public void setCardDiscoveryTogglesReaderModeWithPresenceDelay() throws Exception {
        App app = new App(true, true);
        String channel = app.exec(HANDLER, "messageChannel");
        app.discover(App.tag(1));
        // After the first discovery, the reader-mode extras carry the default presence-check delay
        // of 5000 ms.
        assertEquals(5000, shadowOf(app.adapter()).getReaderModeExtras().getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));

        app.take(app.exec(HANDLER, "setCardDiscovery", false));
        assertFalse(shadowOf(app.adapter()).isInReaderMode());
        // Re-enabling with presenceCheckDelay 1000 asks for reader mode again with that delay; the
        // discovery that follows also advances the main looper before reader mode is checked.
        app.take(app.exec(HANDLER, "setCardDiscovery", true, new JSONObject().put("presenceCheckDelay", 1000)));
        app.discover(App.tag(3));
        assertTrue(shadowOf(app.adapter()).isInReaderMode());
        assertEquals(1000, shadowOf(app.adapter()).getReaderModeExtras().getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));
        // Of the two discoveries, an NFC-A-only tag and then an ISO-DEP tag, only one message,
        // [1], reaches the channel.
        assertEquals(List.of("[1]"), app.take(channel));
    }

    @Test
    public void tagIntentIsHandedOverAtResume() throws Exception {
        App app = new App(true, true);
        String channel = app.exec(HANDLER, "messageChannel");
        // A tag intent delivered while the activity runs puts nothing on the channel by itself.
        app.controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, App.tag(3)));
        assertEquals(List.of(), app.take(channel));

        // The tag is reported at the next resume; the second pause and resume shows it is handed
        // over only once.
        app.controller.pause().resume();
        assertEquals(List.of("[1]"), app.take(channel));
        app.controller.pause().resume();
        assertEquals(List.of(), app.take(channel));
    }

    /**
     * Builds length bytes of fill followed by the status word, high byte first; e.g. response(27,
     * 0, 0x9000) is 29 bytes ending 0x90 0x00.
     */
    private static byte[] response(int length, int fill, int statusWord) {
        byte[] response = new byte[length + 2];
        Arrays.fill(response, (byte) fill);
        response[length] = (byte) (statusWord >> 8);
        response[length + 1] = (byte) statusWord;
        return response;
    }

    /** The card's answers to readRecords' 22 commands: select, then records filled with 1 to 21. */
    private static LinkedList<byte[]> card(int selectStatus) {
        LinkedList<byte[]> responses = new LinkedList<>();
        // Byte 26 is the select answer's last data byte; setting it to 7 is what the success test
        // reads back as card_serial_number 7.
        byte[] select = response(27, 0, selectStatus);
        select[26] = 7;
        responses.add(select);
        // Twenty-one record answers, each with 29 data bytes filled with its index and ending in
        // status 0x9000.
        for (int i = 1; i < 22; i++) {
            responses.add(response(29, i, 0x9000));
        }
        return responses;
    }

    private static String readRecords(App app, LinkedList<byte[]> responses) throws Exception {
        // Each run discovers a new ISO-DEP tag, so the handler's connection, and the shadow card
        // behind card(), is the one just scripted.
        app.discover(App.tag(3));
        app.card().setTransceiveResponseQueue(responses);
        // await is needed because readRecords answers from another thread; exactly one answer is
        // expected.
        List<String> results = app.await(app.exec(HANDLER, "readRecords"));
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static String record(int fill) {
        // Only the 29 data bytes are encoded, without the status word, matching how the handler
        // reports records.
        return Base64.encodeToString(response(29, fill, 0x9000), 0, 29, Base64.NO_WRAP);
    }

    @Test
    public void readRecordsReturnsTheCardsRecords() throws Exception {
        JSONObject result = new JSONObject(readRecords(new App(true, true), card(0x9000)));
        assertEquals("success", result.getString("type"));
        assertEquals(7, result.getLong("card_serial_number"));
        JSONObject records = result.getJSONObject("card_records");
        // The asserted fills fit this order: environment 1, contracts 2 to 9, counters 10, events
        // from 11 (so index 5 is 16), special events up to 20 (index 3 is 20) and contract list
        // 21, using all 21 records.
        assertEquals(record(1), records.getString("environment"));
        assertEquals(8, records.getJSONArray("contracts").length());
        assertEquals(record(9), records.getJSONArray("contracts").getString(7));
        assertEquals(record(10), records.getString("counters"));
        assertEquals(record(16), records.getJSONArray("events").getString(5));
        assertEquals(record(20), records.getJSONArray("special_events").getString(3));
        assertEquals(record(21), records.getString("contractlist"));
    }

    @Test
    public void readRecordsFailures() throws Exception {
        App app = new App(true, true);
        // With no card discovered yet, readRecords fails with cause 70.
        assertEquals("{\"type\":\"failure\",\"cause\":70}", app.await(app.exec(HANDLER, "readRecords")).get(0));

        LinkedList<byte[]> lost = card(0x9000);
        // Putting null in place of the last record answer also gives cause 70, the same as having
        // no card.
        lost.removeLast();
        lost.add(null);
        assertEquals(70, new JSONObject(readRecords(app, lost)).getInt("cause"));
        // Select status words 0x6a82 and 0x6283 give cause 40, while 0x6d00 gives 16.
        assertEquals(40, new JSONObject(readRecords(app, card(0x6a82))).getInt("cause"));
        assertEquals(40, new JSONObject(readRecords(app, card(0x6283))).getInt("cause"));
        assertEquals(16, new JSONObject(readRecords(app, card(0x6d00))).getInt("cause"));

        LinkedList<byte[]> badRecord = card(0x9000);
        // A record answer with status 0x6a83 in the last place also gives cause 16.
        badRecord.removeLast();
        badRecord.add(response(29, 0, 0x6a83));
        assertEquals(16, new JSONObject(readRecords(app, badRecord)).getInt("cause"));
    }
}
