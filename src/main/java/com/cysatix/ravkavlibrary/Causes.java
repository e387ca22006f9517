/*
 * Integer cause codes passed to ReadRecordsSession failure callbacks and used by SdkSession when a
 * close notification is malformed; Result.cause may also carry codes sent by the server.
 */
package com.cysatix.ravkavlibrary;

/** Error causes reported to the session callbacks. */
public class Causes {
    public static final int INVALID_CARD              =   16;
    public static final int UNKNOWN_APPLICATION       =   40;
    public static final int CARD_DISCONNECTED         =   70;
    public static final int CARD_SERVICE_UNAVAILABLE  =   71;
    public static final int INTERNAL_ERROR            = 1050;
    public static final int NETWORK_COMMUNICATION_ERROR = 1070;
    public static final int CONNECTION_ERROR          = 1071;
    public static final int LOW_BATTERY               = 1072;

}
