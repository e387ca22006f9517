/*
 * Bridges Android NFC reader mode to the library's card listener. setReaderActive flips an atomic
 * flag only on a real change, then either schedules enableReader or disables reader mode. Tags
 * found in reader mode reach notifyCardDiscovered on the UI thread only while the flag is still
 * set, and ISO-DEP tags are wrapped as IsoDepCardConnection for the listener. stateReceiver holds
 * this instance so adapter state broadcasts can toggle reader mode, and captureTag records a tag
 * from a tag-discovered intent in lastTag.
 */
package nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import backend.NfcCallbackBase;

import com.cysatix.ravkavlibrary.ListenerHolder;
import com.cysatix.ravkavlibrary.RavKavManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NfcBackend implements NfcCallbackBase {
   public final Activity activity;
   public final ListenerHolder cardListener;
   public final NfcAdapter nfcAdapter;
   public final NfcStateReceiver stateReceiver = new NfcStateReceiver(this);
   public final AtomicBoolean readerActive = new AtomicBoolean(false);
   /**
    * While null, enableReader uses a 5000 ms presence check delay; a non-null value passed to
    * setReaderActive replaces it and is kept for later enables.
    */
   public Integer presenceMs = null;
   public Tag lastTag;

   public NfcBackend(Activity activity, ListenerHolder cardListener) {
      this.cardListener = cardListener;
      this.activity = activity;
      // This is null on devices without NFC, so the methods that use the adapter check for null
      // first.
      this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
   }

   public final void captureTag(Intent intent) {
      if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
         this.lastTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      }

   }

   public final boolean isNfcEnabled() {
      return this.nfcAdapter != null && this.nfcAdapter.isEnabled();
   }

   public final void notifyCardDiscovered(Tag tag) {
      if (tag != null) {
         IsoDep isoDep = IsoDep.get(tag);
         if (isoDep == null) {
            Log.w("NfcBackend", "NFC tag does not support ISO-DEP; ignoring");
            return;
         }

         IsoDepCardConnection connection = new IsoDepCardConnection(isoDep);
         RavKavManager.Listener listener = this.cardListener.listener;
         // With no listener set, the connection is dropped.
         if (listener != null) {
            listener.onCardDiscovered(connection);
            return;
         }
      }

   }

   public final void setReaderActive(boolean active, Integer presence) {
      // compareAndSet(!active, active) succeeds only on a change: calling setReaderActive(true,
      // 3000) twice enables reader mode once, and the second call's presence value is not stored.
      if (this.readerActive.compareAndSet(!active, active)) {
         if (presence != null) {
            this.presenceMs = presence;
         }

         if (active) {
            this.enableReader();
            return;
         }

         // The presence value is stored before this branch, so a disable call still sets the delay
         // used by the next enable.
         if (this.nfcAdapter != null) {
            this.nfcAdapter.disableReaderMode(this.activity);
            return;
         }
      }

   }

   public final void enableReader() {
      if (this.nfcAdapter == null) {
         return;
      }

      (new Handler()).postDelayed(() -> {
         Bundle extras = new Bundle();
         Integer presence = this.presenceMs;
         int presenceValue;
         if (presence != null) {
            presenceValue = presence;
         } else {
            presenceValue = 5000;
         }

         extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceValue);
         // Polls NFC-A, B, F, V and barcode tags and skips the NDEF check, so tags are handed over
         // without an NDEF read first.
         this.nfcAdapter.enableReaderMode(this.activity, (tag) -> {
            // Reader mode calls back off the UI thread; the flag check drops tags that arrive
            // after deactivation before the listener is reached.
            if (this.readerActive.get()) {
               this.activity.runOnUiThread(() -> {
                  this.notifyCardDiscovered(tag);
               });
            }
         }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
               | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE
               | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, extras);
      }, 5L);
   }
}
