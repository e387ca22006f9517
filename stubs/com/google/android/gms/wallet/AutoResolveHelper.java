// Stand-in for Google Pay's AutoResolveHelper (see Wallet): shows the payment sheet by starting it
// for a result, so that the outcome reaches the activity's onActivityResult with the request code.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    /** The result code of a sheet that ended with an error; the intent holds its Status. */
    public static final int RESULT_ERROR = 1;
    public static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {}

    public static void resolveTask(Task<Intent> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> activity.startActivityForResult(done.getResult(), requestCode));
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent == null ? null : intent.getParcelableExtra(EXTRA_STATUS);
    }
}
