/*
 * Checks that MainActivity starts with both RavKavHandler and RavKavPlugin, and that the
 * adapter-state receiver and reader mode follow the activity lifecycle. The receiver is registered
 * from the start, reader mode comes on after a short delay and goes off at pause, and the receiver
 * is gone after destroy.
 */
package com.cysatix.ravkavonlinemobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.cysatix.ravkavonlinesdk.RavKavHandler;
import com.cysatix.ravkavplugin.RavKavPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsAndFollowsTheLifecycle() {
        App app = new App(true, true);
        assertTrue(app.plugins.getPlugin("RavKavHandler") instanceof RavKavHandler);
        assertTrue(app.plugins.getPlugin("RavKavPlugin") instanceof RavKavPlugin);
        Intent stateChanged = new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        assertTrue(shadowOf(app.activity.getApplication()).hasReceiverForIntent(stateChanged));

        // Reader mode is requested after a delay, so the clock is advanced 10 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        NfcAdapter adapter = app.adapter();
        assertTrue(shadowOf(adapter).isInReaderMode());

        app.controller.pause();
        assertFalse(shadowOf(adapter).isInReaderMode());
        app.controller.stop().destroy();
        assertFalse(shadowOf(app.activity.getApplication()).hasReceiverForIntent(stateChanged));
    }
}
