/*
 * Watches a WPOS card reader on a background thread and reports each detected card, or a read
 * failure, to a listener on the main thread. The lifecycle calls start the monitor in onCreate and
 * stop it in onDestroy. While the activity is paused, they hold the requested discovery setting
 * and apply it on resume. CardMonitor's loop sleeps until discovery is on and then blocks in
 * BankCard.readCard. It clears discovery after each detection or error, so the caller must switch
 * discovery on again to read the next card. Discovery changes from other threads wake the sleeping
 * loop with interrupt() or cancel a blocking read with breakOffCommand().
 */
package com.cysatix.ravkavlibrary.backends.wpos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.cysatix.ravkavlibrary.Utils;
import com.cysatix.ravkavlibrary.backends.Backend;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import wangpos.sdk4.libbasebinder.BankCard;

/** Backend that supports WPOS devices. */
public class WposBackend implements Backend {
    private static final String TAG = "WposBackend";

    /**
     * Both callbacks are posted to the main looper, so they run on the main thread, and when
     * either runs, discovery has already been switched off.
     */
    public interface Listener {
        void onCardDetected(WposCardConnection connection);
        void onCardError();
    }

    /**
     * While paused this is non-null: it holds the discovery setting to restore in onResume, and
     * setCardDiscovery writes here instead of to the monitor. It is null while resumed. Starting
     * at false makes the time before the first onResume count as paused with discovery off.
     */
    private Boolean savedShouldDiscover = false;
    private final Activity activity;
    private final WposBackend.Listener listener;
    private CardMonitor monitor;

    public WposBackend(Activity activity, WposBackend.Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override public void onCreate() {
        // The monitor starts with discovery off and polls only after onResume applies the saved
        // setting or setCardDiscovery turns discovery on.
        monitor = new CardMonitor(activity.getApplicationContext(), false /* shouldDiscover */, listener);
        monitor.start();
    }

    @Override public void onNewIntent(Intent intent) { /* ignore */ }

    @Override public void onDestroy() {
        if (monitor != null) {
            monitor.terminate();
            monitor = null;
        }
    }

    @Override public void onResume() {
        if (savedShouldDiscover != null) {
            monitor.setCardDiscovery(savedShouldDiscover);
            savedShouldDiscover = null;
        }
    }

    @Override public void onPause() {
        // Saving before forcing discovery off lets onResume restore the request: discovery that
        // was on when paused is on again after resume.
        savedShouldDiscover = monitor.getCardDiscovery();
        monitor.setCardDiscovery(false);
    }

    @Override public void setCardDiscovery(boolean shouldDiscover, Integer timeoutMs) {
        // While paused, only the saved value changes, so the last request made before onResume is
        // the one applied.
        if (savedShouldDiscover != null) {
            savedShouldDiscover = shouldDiscover;
        } else if (monitor != null) {
            monitor.setCardDiscovery(shouldDiscover);
        }
    }

    @Override public boolean isNfcCapable() { return true; }
    @Override public boolean isNfcEnabled() { return true; }

    private static class CardMonitor extends Thread {
        private final Handler mainLoopHandler;
        /**
         * breakOffCommand calls run here, one after another, so the caller does not block on the
         * cancel.
         */
        private final Executor breakOffExecutor = Executors.newSingleThreadExecutor();
        private final Listener listener;
        /* Mutable state */
        private volatile boolean terminate = false;
        /**
         * This is true only around the wait for discovery. setCardDiscovery interrupts the thread
         * only then, and a blocking readCard is cancelled with breakOffCommand instead.
         */
        private volatile boolean interruptible = false;
        /**
         * Guarded by this object's lock. The loop reads and clears it, and setCardDiscovery writes
         * it from other threads.
         */
        private boolean shouldDiscover;
        /**
         * run sets this once the service answers. It stays null if the service could not be
         * reached, and then breakOffCommand does nothing.
         */
        private volatile BankCard bankCard;

        CardMonitor(Context applicationContext, boolean shouldDiscover, Listener listener) {
            super("CardMonitor");
            this.applicationContext = applicationContext;
            this.mainLoopHandler = new Handler(Looper.getMainLooper());
            this.listener = listener;
            this.shouldDiscover = shouldDiscover;
        }

        private void breakOffCommand() {
            // A local copy, so the null check and the call use the same object even if run clears
            // the field meanwhile.
            BankCard localCard = bankCard;
            if (localCard != null) {
                breakOffExecutor.execute(() -> {
                    // ret starts at 0, so a thrown call logs only the exception and not a second
                    // return-code message.
                    int ret = 0;
                    try {
                        ret = localCard.breakOffCommand();
                    } catch (Throwable e) {
                        Log.e(TAG, "Failed to cancel waiting for card", e);
                    }
                    if (ret != 0) {
                        Log.e(TAG, "Failed to cancel waiting for card ret=" + ret);
                    }
                });
            }
        }

        /**
         * The flag ends the loop, interrupt() wakes a wait(), and breakOffCommand() cancels a
         * readCard that is blocking. The executor's thread ends once that cancel has run.
         */
        private void terminate() {
            terminate = true;
            interrupt();
            breakOffCommand();
            breakOffExecutor.shutdown();
        }

        private void setCardDiscovery(boolean shouldDiscover) {
            synchronized (this) {
                // An unchanged value returns early, so repeated calls neither interrupt nor
                // cancel.
                if (shouldDiscover == this.shouldDiscover) {
                    return;
                }
                this.shouldDiscover = shouldDiscover;
                // Interrupting during the wait wakes it to recheck the flag. When discovery is
                // turned on and the thread is not waiting, it sees the new value at its next
                // check.
                if (interruptible) {
                    interrupt();
                }
            }
            // This runs outside the lock. Turning discovery off cancels a readCard that may be
            // blocking, and the loop then finds discovery off and skips the error report.
            if (!shouldDiscover) {
                breakOffCommand();
            }
        }

        private synchronized boolean getCardDiscovery() {
            return shouldDiscover;
        }

        private final Context applicationContext;

        @Override
        public void run() {
            Log.i(TAG, "Starting card monitor...");
            // A failure here or at iccDetect returns before the loop, so the readers are not
            // closed and no callback is posted.
            try {
                bankCard = new BankCard(applicationContext);
            } catch (Exception e) {
                Log.e(TAG, "Failed to obtain bankCard", e);
                return;   // give up, we can't do anything
            }
            // Check if WPOS is properly bound by requesting status
            try {
                // iccDetect is called only to see whether the service answers, and its result is
                // not used.
                bankCard.iccDetect();
            } catch (NullPointerException | RemoteException e) {
                Log.e(TAG, "WPOS service not available; not monitoring card reader", e);
                bankCard = null;
                return;   // giving up for real
            }
            // These buffers are reused for every read. The loop takes cardSno[0] as the read's
            // result and cardSnoLen[0] as the data length.
            byte[] cardSno = new byte[100];
            int[] cardSnoLen = new int[]{0};
            while (!terminate) {
                interruptible = true;
                try {
                    synchronized (this) {
                        while (!shouldDiscover) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt came either from a discovery change or from terminate, and
                    // continuing rechecks terminate before waiting again.
                    continue;  // go back to the flag-setting loop
                } finally {
                    interruptible = false;
                }
                boolean isDetected = false;
                boolean isContact = false;
                // The read is timed so that an empty result can be judged by how fast it returned,
                // in the check below.
                long readCardStart = SystemClock.elapsedRealtime();
                // Cleared so a read that writes no output is not taken for the previous result.
                cardSno[0] = 0;
                cardSnoLen[0] = 0;
                int retCode;
                try {
                    retCode = bankCard.readCard(
                            (byte)0x00, // use default input channel
                            0x700,      // card types to poll
                            10,         // timeout
                            cardSno,    // output buf for the raw data
                            cardSnoLen, // length of the raw data
                            TAG);        // name of the requesting application
                } catch (RemoteException e) {
                    // cannot talk to hardware -> give up
                    Log.e(TAG, "Failed to wait for card", e);
                    // Leaving the loop still runs the reader-closing code after it.
                    break;
                }
                // A failed read reports an error and turns discovery off, so the caller must turn
                // it back on. If discovery was already off, the read was cancelled: no error is
                // reported and the loop waits for discovery again.
                if (retCode != 0) {
                    Log.e(TAG, "Failed to read card ret=" + retCode);
                    synchronized(this) {
                        if (shouldDiscover) {
                            shouldDiscover = false;
                        } else {
                            continue;
                        }
                    }
                    mainLoopHandler.post(listener::onCardError);
                } else {
                    long readCardDuration = SystemClock.elapsedRealtime() - readCardStart;
                    // An empty result that arrives within 1000 ms counts as a failure. For
                    // example, a return after 30 ms with cardSno[0] = 0 posts onCardError, while a
                    // return after 1500 ms with nothing falls through every branch and the loop
                    // polls again.
                    if (cardSnoLen[0] == 0 && cardSno[0] == 0 && readCardDuration < 1000) {
                        Log.e(TAG, "readCard didn't return any data: data[0]=" + cardSno[0]);
                        synchronized(this) {
                            if (shouldDiscover) {
                                shouldDiscover = false;
                            } else {
                                continue;
                            }
                        }
                        mainLoopHandler.post(listener::onCardError);
                    } else if (cardSno[0] != 0) {   // if first byte filled, we think we were successful
                        if (cardSno[0] == 0x07) {
                            isDetected = true;
                        } else if (cardSno[0] == 0x02
                                || cardSno[0] == 0x03
                                || cardSno[0] == 0x04) {
                            // no card result; keep waiting
                        } else if (cardSno[0] == 0x05) {  // contact card
                            isDetected = true;
                            isContact = true;
                        } else {
                            // An unknown result posts an error even if discovery was already off,
                            // and then switches discovery off.
                            Log.e(TAG, "Failed to wait for card detectResult=" + cardSno[0] + " readCardDataLen=" + cardSnoLen[0] + " readCardData=" + Utils.bytesToHex(Arrays.copyOf(cardSno, cardSnoLen[0])));
                            mainLoopHandler.post(listener::onCardError);
                            synchronized (this) {
                                if (shouldDiscover) {
                                    shouldDiscover = false;
                                }
                            }
                        }
                    }
                }
                if (isDetected) {
                    Log.i(TAG, "Detected card result=" + cardSno[0]);
                    // If discovery was switched off during the read, the card is dropped without a
                    // callback. Otherwise discovery is cleared, so each enable yields at most one
                    // detection.
                    synchronized (this) {
                        if (shouldDiscover) {
                            shouldDiscover = false;
                        } else {
                            continue;
                        }
                    }
                    // The connection shares this monitor's BankCard for its APDU exchanges.
                    WposCardConnection connection = new WposCardConnection(isContact, bankCard);
                    mainLoopHandler.post(() -> listener.onCardDetected(connection));
                }
            }
            // Reached after terminate or after a RemoteException from readCard.
            try {
                // close card readers
                bankCard.openCloseCardReader(1, 2);
                bankCard.openCloseCardReader(2, 2);
            } catch (RemoteException e) {
                Log.w(TAG, "Failed to close card readers", e);
            }
            Log.i(TAG, "Stopped card monitor");
        }
    }
}
