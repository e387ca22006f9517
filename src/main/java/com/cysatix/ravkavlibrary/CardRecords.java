/*
 * Holds the unwrapped record bytes read by ReadRecordsSession, grouped as environment, eight
 * contracts, counters, six events, four special events and a contract list. The constructor stores
 * the given arrays without copying them.
 */
package com.cysatix.ravkavlibrary;

import java.util.Arrays;

/** Contents of various card records. */
public class CardRecords {
    /**
     * Sent as the expected length byte of every read record command, so each record is requested
     * as 29 bytes.
     */
    public static final int RECORD_LENGTH = 29;

    public final byte[] environment;
    public final byte[][] contracts;
    public final byte[] counters;
    public final byte[][] events;
    public final byte[][] specialEvents;
    public final byte[] contractList;

    public CardRecords(byte[] environment, byte[][] contracts, byte[] counters, byte[][] events, byte[][] specialEvents, byte[] contractList) {
        this.environment = environment;
        this.contracts = contracts;
        this.counters = counters;
        this.events = events;
        this.specialEvents = specialEvents;
        this.contractList = contractList;
    }

    @Override
    public String toString() {
        return "CardRecords{" +
            "environment=" + Arrays.toString(environment) +
            ", contracts=" + Arrays.deepToString(contracts) +
            ", counters=" + Arrays.toString(counters) +
            ", events=" + Arrays.deepToString(events) +
            ", specialEvents=" + Arrays.deepToString(specialEvents) +
            ", contractList=" + Arrays.toString(contractList) +
            '}';
    }
}
