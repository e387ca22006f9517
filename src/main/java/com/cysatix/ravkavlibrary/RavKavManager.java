package com.cysatix.ravkavlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import backend.NfcCallbackBase;
import nfc.NfcBackend;

/** Manages native obtention of card records via the absolute best available card service. */
public class RavKavManager {
    /**
     * The methods below cast every entry to NfcBackend, so adding any other NfcCallbackBase type
     * would throw ClassCastException.
     */
    public final ArrayList<NfcCallbackBase> handlers;

    public interface Listener {
        void onNfcOn();
        void onNfcOff();
        void onCardDiscovered(@NonNull CardConnection cardConnection);
        void onCardRemoved();
        void onCardDiscoveryFailed(@NonNull Result result);
    }

    /**
     * A single backend is registered here, and it receives the listener through a ListenerHolder.
     */
    public RavKavManager(@NonNull Activity activity, @NonNull Listener listener) {
        ListenerHolder listenerHolder = new ListenerHolder(listener);
        handlers = new ArrayList<>();
        handlers.add(new NfcBackend(activity, listenerHolder));
    }


    // ---- Java->Java API Definition --------------------------------------------------------------

    /**
     * Returns whether any card service has an NFC adapter.
     */
    public boolean isNfcCapable() {
        // Returns true as soon as one backend has an adapter, and false for an empty list.
        for (NfcCallbackBase handler : handlers) {
            if (((NfcBackend) handler).nfcAdapter != null) {
                return true;
            }
        }

        return false;
    }

    public boolean isNfcEnabled() {
        for (NfcCallbackBase handler : handlers) {
            if (((NfcBackend) handler).isNfcEnabled()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Called from the host application's onRequestPermissionsResult.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        for (NfcCallbackBase handler : handlers) {
            // Nothing to forward to the card services.
        }
    }


    /**
     * Called from the host application's onCreate or from where it instantiates this class.
     * Registers for changes in NFC status (enabled vs. disabled) such that it may inform the
     * delegate.
     */
    public void onCreate() {
        // Backends without an adapter are skipped here and in onDestroy. Register and unregister
        // stay paired as long as nfcAdapter does not change in between.
        for (NfcCallbackBase handler : handlers) {
            NfcBackend backend = (NfcBackend) handler;
            if (backend.nfcAdapter != null) {
                backend.activity.registerReceiver(backend.stateReceiver,
                        new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
            }
        }
    }


    /**
     * Called from the host application's onDestroy or from where it instantiates this class.
     * Unregisters NFC status changes.
     */
    public void onDestroy() {
        for (NfcCallbackBase handler : handlers) {
            NfcBackend backend = (NfcBackend) handler;
            if (backend.nfcAdapter != null) {
                backend.activity.unregisterReceiver(backend.stateReceiver);
            }
        }
    }


    /**
     * Called from the host application's onPause, and must be called. Temporarily disables NFC tag
     * change sensing.
     */
    public void onPause() {
        for (NfcCallbackBase handler : handlers) {
            NfcBackend backend = (NfcBackend) handler;
            if (backend.nfcAdapter != null) {
                // The backend's own presenceMs is passed, so pausing keeps the configured
                // presence-check period.
                backend.setReaderActive(false, backend.presenceMs);
            }
        }
    }


    /**
     * Called from the host application's onResume, and must be called. Resumes card change sensing
     * and handles any tag that is still pending.
     */
    public void onResume() {
        for (NfcCallbackBase handler : handlers) {
            NfcBackend backend = (NfcBackend) handler;
            if (backend.nfcAdapter != null) {
                backend.setReaderActive(true, backend.presenceMs);
            }
            // The backend's lastTag is cleared before notifyCardDiscovered so a later onResume does
            // not hand it over again. notifyCardDiscovered is also called with null, and for
            // backends without an adapter.
            Tag pendingTag = backend.lastTag;
            backend.lastTag = null;
            backend.notifyCardDiscovered(pendingTag);
        }
    }


    /**
     * Called from the host application's onNewIntent.
     */
    public void onNewIntent(@NonNull Intent intent) {
        for (NfcCallbackBase handler : handlers) {
            ((NfcBackend) handler).captureTag(intent);
        }
    }


    /**
     * Enables or disables card discovery, along with an optional period of NFC presence checks.
     */
    public void setCardDiscovery(boolean active, @Nullable Integer presenceMs) {
        // Unlike onPause and onResume, there is no nfcAdapter check here, and presenceMs may be
        // null.
        for (NfcCallbackBase handler : handlers) {
            ((NfcBackend) handler).setReaderActive(active, presenceMs);
        }
    }
}
