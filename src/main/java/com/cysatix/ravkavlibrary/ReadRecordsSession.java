/*
 * Reads a fixed set of card records in one batch over a CardConnection and reports the outcome to
 * Callbacks on the main thread. perform hands runSession to an executor, and runSession connects,
 * calls readCardRecords and maps its exceptions to Causes codes. Once connect succeeds, runSession
 * closes the connection afterwards. readCardRecords sends a selection command followed by read
 * record commands built by buildReadRecordCommand, then checks and strips each response's status
 * word with unwrapResponse, consuming the responses in the same order the commands were sent.
 */
package com.cysatix.ravkavlibrary;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

/** Hides raw card protocols and exposes only a simple command to obtain records. */
public class ReadRecordsSession {
    /**
     * runSession posts at most one of these per session, both on the main looper through handler.
     */
    public interface Callbacks {
        /**
         * @param cardSerialNumber Serial number read from the application selection response.
         */
        void onReadRecordsSuccess(long cardSerialNumber, CardRecords cardRecords);
        void onReadRecordsFailure(int cause);
    }

    public final CardConnection connection;
    public final Callbacks callbacks;
    public final Handler handler;

    public ReadRecordsSession(CardConnection connection, Callbacks callbacks) {
        this.connection = connection;
        this.callbacks = callbacks;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns immediately; connecting, reading and closing run on the executor thread, while
     * results arrive on the main thread.
     */
    public static void perform(CardConnection cardConnection, Executor executor, Callbacks callbacks) {
        ReadRecordsSession session = new ReadRecordsSession(cardConnection, callbacks);
        executor.execute(session::runSession);
    }

    public final Pair<Long, CardRecords> readCardRecords() throws ApduStatusException, CardStatusException, IOException {
        // ISO 7816 SELECT by name; its response carries the card serial number read below.
        final byte[] SELECT_APPLICATION = {
                0x00, (byte)0xa4, 0x04, 0x00, 0x08, 0x31, 0x54, 0x49, 0x43, 0x2e, 0x49, 0x43, 0x41,
        };

        // Order matters: responses are consumed by index in this sequence, environment first, then
        // eight contracts, counters, six events, four special events and the contract list, 22
        // commands in all.
        final byte[][] commands = new byte[][]{
                SELECT_APPLICATION,
                buildReadRecordCommand(0x07, 1),
                buildReadRecordCommand(0x09, 1),
                buildReadRecordCommand(0x09, 2),
                buildReadRecordCommand(0x09, 3),
                buildReadRecordCommand(0x09, 4),
                buildReadRecordCommand(0x09, 5),
                buildReadRecordCommand(0x09, 6),
                buildReadRecordCommand(0x09, 7),
                buildReadRecordCommand(0x09, 8),
                buildReadRecordCommand(0x19, 1),
                buildReadRecordCommand(0x08, 1),
                buildReadRecordCommand(0x08, 2),
                buildReadRecordCommand(0x08, 3),
                buildReadRecordCommand(0x08, 4),
                buildReadRecordCommand(0x08, 5),
                buildReadRecordCommand(0x08, 6),
                buildReadRecordCommand(0x1d, 1),
                buildReadRecordCommand(0x1d, 2),
                buildReadRecordCommand(0x1d, 3),
                buildReadRecordCommand(0x1d, 4),
                buildReadRecordCommand(0x1e, 1),
        };

        assert connection != null;
        byte[][] baseResponses = connection.transceiveBatch(commands);
        int responseIndex = 0;


        byte[] appResponse;
        try {
            // Verify the status word, then skip the first two bytes of the selection response.
            byte[] response = baseResponses[responseIndex++];
            if (response.length < 2) {
                throw new ApduStatusException(0);
            }
            // The status word is the last two bytes read big-endian; for example, trailing 0x6A
            // 0x82 gives 0x6a82.
            int statusWord = ((response[response.length - 2] & 0xff) << 8) | (response[response.length - 1] & 0xff);
            if (statusWord != 0x9000) {
                throw new ApduStatusException(statusWord);
            }
            // Offsets into appResponse, such as the serial at 21, count from byte 2 of the raw
            // response.
            appResponse = Arrays.copyOfRange(response, 2, response.length);
        }
        catch (ApduStatusException e) {
            // These two selection statuses become CardStatusException, which runSession reports as
            // UNKNOWN_APPLICATION; any other bad status propagates as ApduStatusException and
            // becomes INVALID_CARD.
            switch (e.statusWord) {
                case 0x6a82:
                case 0x6283:
                    throw new CardStatusException(e);

                default:
                    throw e;
            }
        }


        // Unwrap and verify all of the APDU response records.
        byte[] environment = unwrapResponse(baseResponses[responseIndex++]);
        byte[][] contracts = new byte[8][];
        for (int i = 0; i < 8; ++i) {
            contracts[i] = unwrapResponse(baseResponses[responseIndex++]);
        }
        byte[] counters = unwrapResponse(baseResponses[responseIndex++]);
        byte[][] events = new byte[6][];
        for (int i = 0; i < 6; ++i) {
            events[i] = unwrapResponse(baseResponses[responseIndex++]);
        }
        byte[][] specialEvents = new byte[4][];
        for (int i = 0; i < 4; ++i) {
            specialEvents[i] = unwrapResponse(baseResponses[responseIndex++]);
        }
        byte[] contractList = unwrapResponse(baseResponses[responseIndex++]);

        // Extract the card serial number to return to the caller as well.
        long cardSerialNumber = ByteBuffer.wrap(appResponse, 21, 4).getInt() & 0xff_ff_ff_ffL;

        // The serial above is bytes 21 to 24 of appResponse read big-endian and masked to
        // unsigned, so 0x80 0x00 0x00 0x01 gives 2147483649 rather than a negative value;
        // appResponse needs at least 25 bytes.
        return new Pair<>(cardSerialNumber, new CardRecords(
                environment,
                contracts,
                counters,
                events,
                specialEvents,
                contractList
        ));
    }


    public final void runSession() {
        // Without a connection the session fails at once with CARD_DISCONNECTED and nothing is
        // closed.
        if (connection == null) {
            notifyFailure(Causes.CARD_DISCONNECTED);
            return;
        }

        // Attempt to connect to the card; on failure there is nothing to close.
        try {
            connection.connect();
        }
        catch (IOException e) {
            notifyFailure(Causes.CARD_DISCONNECTED);
            return;
        }

        // From here on the finally block closes the connection whether reading succeeded or
        // failed; a close failure is only logged, since the callback has already been posted.
        try {
            // Read all of the card records.
            Pair<Long, CardRecords> pair = readCardRecords();
            notifySuccess(pair.first, pair.second);
        }
        catch (CardStatusException e) {
            notifyFailure(Causes.UNKNOWN_APPLICATION);
        }
        catch (ApduStatusException e) {
            notifyFailure(Causes.INVALID_CARD);
        }
        catch (IOException e) {
            Log.e("ReadRecords", "Read records failed", e);
            notifyFailure(Causes.CARD_DISCONNECTED);
        }
        finally {
            try {
                connection.close();
            }
            catch (IOException e) {
                Log.e("ReadRecords", "IOException during card close", e);
            }
        }
    }

    /**
     * Posts rather than calls, so the callback runs on the main thread.
     */
    public final void notifySuccess(long cardSerialNumber, CardRecords cardRecords) {
        handler.post(() -> callbacks.onReadRecordsSuccess(cardSerialNumber, cardRecords));
    }

    public final void notifyFailure(int cause) {
        handler.post(() -> callbacks.onReadRecordsFailure(cause));
    }

    /**
     * Requires at least two bytes; a shorter response throws with status 0. Only 0x9000 is
     * accepted, and the data before it is returned, so a 31-byte response ending 0x90 0x00 yields
     * 29 bytes.
     */
    public static byte[] unwrapResponse(byte[] response) throws ApduStatusException {
        if (response.length < 2) {
            throw new ApduStatusException(0);
        }

        int sw1 = response[response.length - 2] & 0xff;
        int sw2 = response[response.length - 1] & 0xff;
        int statusWord = (sw1 << 8) | sw2;
        if (statusWord != 0x9000) {
            throw new ApduStatusException(statusWord);
        }

        byte[] result = new byte[response.length - 2];
        System.arraycopy(response, 0, result, 0, result.length);
        return result;
    }

    /**
     * Builds an ISO 7816 READ RECORD command: P1 is the record number cut to a byte, and P2 puts
     * the short file identifier in its top five bits with 0x04 meaning read record P1. Le is
     * RECORD_LENGTH. For sfi 0x09 and index 3, P2 is (9 << 3) | 4 = 0x4C.
     */
    public static byte[] buildReadRecordCommand(int sfi, int index) {
        return new byte[]{
                (byte)0x00,
                (byte)0xb2,
                (byte)index,
                (byte)((sfi << 3) | 0x04),
                (byte)CardRecords.RECORD_LENGTH,
        };
    }
}
