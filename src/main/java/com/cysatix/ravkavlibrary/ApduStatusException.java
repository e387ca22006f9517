/*
 * Carries a card response status word that was not the success value.
 */
package com.cysatix.ravkavlibrary;

public final class ApduStatusException extends Exception {
    public final int statusWord;

    public ApduStatusException(int statusWord) {
        this.statusWord = statusWord;
    }
}
