/*
 * Wraps a selection status that runSession reports as UNKNOWN_APPLICATION.
 */
package com.cysatix.ravkavlibrary;

public final class CardStatusException extends Exception {
    public CardStatusException(ApduStatusException cause) {
        super(cause);
    }
}
