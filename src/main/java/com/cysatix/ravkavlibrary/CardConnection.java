package com.cysatix.ravkavlibrary;

import java.io.IOException;

/** A connection to one card, over whichever reader found it. */
public interface CardConnection {
    /** Whether the card sits in a contact reader; a lost contact card is reported apart. */
    boolean isContact();

    void connect() throws IOException;

    /** Sends the commands in order and returns one response per command. */
    byte[][] transceiveBatch(byte[][] commands) throws IOException;

    void close() throws IOException;

    /** The card left the reader while it was being talked to. */
    class CardLostException extends IOException {
        public CardLostException(Throwable cause) {
            super(cause);
        }
    }
}
