// Stand-in for Google Pay's payment request (see Wallet).
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    public final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
