package backend;

/** A card service that RavKavManager forwards the host's lifecycle and NFC calls to. */
public interface NfcCallbackBase {
}
