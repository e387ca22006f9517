/*
 * Outcome of an SdkSession, built by finish either from a server close notification or, with
 * success false and retry enabled, when that notification is malformed; delivered through
 * SdkSession.Callback on the main thread.
 */
package com.cysatix.ravkavlibrary;

import org.json.JSONArray;
import org.json.JSONObject;

public class Result {
    public final boolean success;
    public final boolean retryEnabled;
    public final int cause;
    public final JSONArray causeArgs;
    public final JSONObject result;

    public Result(boolean success, boolean retryEnabled, int cause, JSONArray causeArgs, JSONObject result) {
        this.success = success;
        this.retryEnabled = retryEnabled;
        this.cause = cause;
        this.causeArgs = causeArgs;
        this.result = result;
    }

    @Override
    public String toString() {
        return "Result{" +
                "success=" + success +
                ", retryEnabled=" + retryEnabled +
                ", cause=" + cause +
                ", causeArgs=" + causeArgs +
                ", result=" + result +
                '}';
    }
}
