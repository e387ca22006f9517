// Stand-in for Google Pay's payments client (see Wallet): never ready to pay; a payment request
// gives the payment sheet, an activity that AutoResolveHelper starts for a result.
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PaymentsClient {
    /** The payment sheet's action; the sheet gets the request's JSON as its "request" extra. */
    public static final String ACTION_PAYMENT_SHEET = "com.google.android.gms.wallet.PAYMENT_SHEET";

    PaymentsClient() {}

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }

    public Task<Intent> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forResult(new Intent(ACTION_PAYMENT_SHEET).putExtra("request", request.json));
    }
}
