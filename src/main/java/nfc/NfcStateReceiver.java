package nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.cysatix.ravkavlibrary.RavKavManager;

public final class NfcStateReceiver extends BroadcastReceiver {
   public final NfcBackend backend;

   public NfcStateReceiver(NfcBackend backend) {
      this.backend = backend;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
         // A missing extra defaults to 0, which is neither on nor turning off, so such a broadcast
         // is ignored like any other state.
         int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 0);
         // On, not turning on: reader mode asked for while turning on would be ignored.
         if (state != NfcAdapter.STATE_ON) {
            if (state != NfcAdapter.STATE_TURNING_OFF) {
               return;
            }

            // setReaderActive only acts when the flag actually flips, so repeated broadcasts are
            // no-ops; the stored presence delay is reused.
            if (this.backend.nfcAdapter != null) {
               this.backend.setReaderActive(false, this.backend.presenceMs);
            }

            // Listeners are told even on devices without an adapter.
            RavKavManager.Listener listener = this.backend.cardListener.listener;
            if (listener != null) {
               listener.onNfcOff();
               return;
            }
         } else {
            if (this.backend.nfcAdapter != null) {
               this.backend.setReaderActive(true, this.backend.presenceMs);
            }

            RavKavManager.Listener listener = this.backend.cardListener.listener;
            if (listener != null) {
               listener.onNfcOn();
               return;
            }
         }
      }

   }
}
