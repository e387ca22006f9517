package com.cysatix.ravkavlibrary;

// Holds the listener to which the card services report their events.
public final class ListenerHolder {
    /**
     * Created once per RavKavManager and handed to its NfcBackend.
     */
    public final RavKavManager.Listener listener;

    public ListenerHolder(RavKavManager.Listener listener) {
        this.listener = listener;
    }
}
