/*
 * Bridges JavaScript calls from a Cordova web view to Android: a Google Pay flow, opening external
 * links and notification settings, and a fixed reply for the DCDevice token request. `execute`
 * routes each action name to a helper, and every helper replies through the `CallbackContext` it
 * is given. `googlePayInit` must run first, because it creates the `PaymentsClient` that the
 * ready-to-pay and payment calls read from a field. A payment request stores its callback and then
 * waits; `onActivityResult` answers that callback when the Google Pay screen returns.
 */
package com.cysatix.ravkavplugin

import android.annotation.SuppressLint
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.apache.cordova.PluginResult.Status.ERROR
import org.apache.cordova.PluginResult.Status.OK
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RavKavPlugin : CordovaPlugin() {
    companion object {
        private const val TAG = "RavKavPlugin"
        /**
         * Passed to `AutoResolveHelper.resolveTask` and matched again in `onActivityResult`, so
         * both places must use the same value.
         */
        private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 991
    }

    /**
     * Stays null until `googlePayInit` succeeds, and the payment calls reply `not_initialized`
     * while it is null.
     */
    private var paymentsClient: PaymentsClient? = null
    /**
     * Holds the one pending payment request between `googlePayRequestPayment` and
     * `onActivityResult`, and a later request replaces it.
     */
    private var googlePayRequestPaymentCallback: CallbackContext? = null

    @SuppressLint("checkResult")
    override fun pluginInitialize() {
        // Collapse the status bar view to a zero height when it fills its parent
        webView.view.parent?.let { it as? FrameLayout }?.let {
            // Acts only when a view tagged `statusBarView` exists and its height is
            // `MATCH_PARENT`; otherwise the layout is left as it is.
            it.findViewWithTag<View>("statusBarView")?.takeIf { it.layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT }?.also {
                it.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP)
            }
        }
    }

    /**
     * Returns true for each known action and false for any other, so Cordova treats unknown names
     * as invalid. The actions that read `args` take their options from index 0, and
     * `getJSONObject` throws `JSONException` if that entry is missing or is not an object.
     */
    override fun execute(action: String, args: JSONArray, callback: CallbackContext): Boolean {
        Log.v(TAG, "execute(action=$action, args=$args)")
        when (action) {
            "googlePayInit" -> {
                val arg = args.getJSONObject(0)
                googlePayInit(arg, callback)
                return true
            }
            "googlePayIsReadyToPay" -> {
                val arg = args.getJSONObject(0)
                googlePayIsReadyToPay(arg, callback)
                return true
            }
            "googlePayRequestPayment" -> {
                val arg = args.getJSONObject(0)
                googlePayRequestPayment(arg, callback)
                return true
            }
            "generateDCDeviceToken" -> {
                // Sent with status OK rather than ERROR, so the JavaScript caller must check the
                // `type` field to see the failure.
                val result = JSONObject()
                    .put("type", "error")
                    .put("code", "unsupported")
                    .put("message", "DCDevice is not supported on Android")
                callback.sendPluginResult(PluginResult(OK, result))
                return true
            }
            "openExternalLink" -> {
                val opts = args.getJSONObject(0)
                // When `url` is missing, no intent is started, yet the call still replies OK.
                if (opts.has("url")) {
                    val url = opts.getString("url")
                    openExternalLink(url)
                }
                callback.sendPluginResult(PluginResult(OK, JSONObject()))
                return true
            }
            "openAppNotificationSettings" -> {
                val opts = args.getJSONObject(0)
                // Without `androidChannelId` the app-wide notification settings open; with it, the
                // settings for that channel open.
                openAppNotificationSettings(if (opts.has("androidChannelId")) opts.getString("androidChannelId") else null)
                callback.sendPluginResult(PluginResult(OK, JSONObject()))
                return true
            }
            else -> return false
        }
    }

    private fun openAppNotificationSettings(channelId: String?) {
        val activity = cordova.activity
        val settingsIntent: Intent = Intent()
        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        // The package goes out under both `app_package` and `EXTRA_APP_PACKAGE`, along with the
        // uid.
        settingsIntent.putExtra("app_package", activity.packageName)
        settingsIntent.putExtra("app_uid", activity.applicationInfo.uid)
        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        if (channelId != null) {
            // Only the action is replaced here; the package extras set above stay on the intent.
            settingsIntent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            settingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        }
        activity.startActivity(settingsIntent)
    }

    private fun openExternalLink(url: String) {
        val activity = cordova.activity
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // Gives the browser this app's package name as the calling application id.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, cordova.activity.packageName)
        activity.startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("NAME_SHADOWING")
        when (requestCode) {
            // Value passed in AutoResolveHelper
            LOAD_PAYMENT_DATA_REQUEST_CODE -> {
                // The callback is read and cleared before the result is examined, so each stored
                // callback is answered at most once; a result arriving with nothing stored is
                // dropped.
                val context = googlePayRequestPaymentCallback
                googlePayRequestPaymentCallback = null
                if (context == null) {
                    Log.v(TAG, "Google Pay activity result request code but no context; ignoring")
                    return
                }

                // A `resultCode` outside these three sends no reply.
                when (resultCode) {
                    RESULT_OK -> {
                        data ?: throw AssertionError("Unexpected null intent data")
                        val paymentData = PaymentData.getFromIntent(data)
                            ?: throw AssertionError("Unexpected null paymentData value")
                        val json = paymentData.toJson()
                        // The JSON string from `toJson` is parsed back into an object, so
                        // JavaScript receives an object rather than a string.
                        context.sendPluginResult(PluginResult(OK, JSONObject(json)))
                    }
                    RESULT_CANCELED -> context.sendPluginResult(
                        PluginResult(
                            ERROR, JSONObject().put("error", "cancelled").put("data", null)
                        )
                    )
                    // The Google Pay status code and message are forwarded under the
                    // `google_pay_status` error.
                    AutoResolveHelper.RESULT_ERROR -> {
                        val status = AutoResolveHelper.getStatusFromIntent(data)
                            ?: throw AssertionError("Unexpected null status value")
                        context.sendPluginResult(
                            PluginResult(
                                ERROR, JSONObject().put("error", "google_pay_status")
                                    .put(
                                        "data", JSONObject().put("status_code", status.statusCode)
                                            .put("status_message", status.statusMessage)
                                    )
                            )
                        )
                    }
                }
            }
        }
    }

    private fun googlePayInit(options: JSONObject, context: CallbackContext) {
        val env: Int
        val theme: Int?
        try {
            // `get` throws when `environment` is absent, and any value that is not an Int is
            // rejected. For example, `{"environment":3}` passes, but `{"environment":"3"}` replies
            // `bad_request` with the message "environment must be a number".
            env = options.get("environment").let {
                (it as? Int) ?: throw JSONException("environment must be a number")
            }
            // `opt` returns null when `theme` is absent, so the theme is optional; a theme that is
            // present but not an Int is rejected the same way.
            theme = options.opt("theme")?.let {
                (it as? Int) ?: throw JSONException("theme must be a number")
            }
        } catch (e: JSONException) {
            context.sendPluginResult(
                PluginResult(
                    ERROR, JSONObject().put("error", "bad_request")
                        .put("data", JSONObject().put("message", e.message))
                )
            )
            return
        }

        val optbuilder = Wallet.WalletOptions.Builder()
            .setEnvironment(env)
        theme?.let { optbuilder.setTheme(it) }

        val opt = optbuilder.build()

        // Each call builds a new client and replaces any client stored before.
        val client = Wallet.getPaymentsClient(cordova.activity, opt)
        paymentsClient = client

        context.sendPluginResult(PluginResult(OK, JSONObject()))
    }

    private fun googlePayIsReadyToPay(options: JSONObject, context: CallbackContext) {
        val client = paymentsClient
        if (client == null) {
            context.sendPluginResult(
                PluginResult(
                    ERROR, JSONObject().put("error", "not_initialized").put("data", null)
                )
            )
            return
        }

        // The options are serialized and handed to `fromJson` unchanged, so the JavaScript object
        // must already be in the Google Pay request JSON format.
        val data = options.toString()
        val request = IsReadyToPayRequest.fromJson(data)

        val task = client.isReadyToPay(request)
        task.addOnCompleteListener {
            if (it.isSuccessful) {
                // The task result is a Boolean and is sent as a boolean plugin result.
                context.sendPluginResult(PluginResult(OK, it.result))
            } else {
                // A failed task that carries no exception throws `IllegalStateException` here
                // instead of replying.
                val exc = it.exception ?: error("Required value was null.")
                context.sendPluginResult(
                    PluginResult(
                        ERROR, JSONObject().put("error", "google_pay_failed")
                            .put(
                                "data", JSONObject().put("exc_name", exc.javaClass.canonicalName)
                                    .put("exc_message", exc.message)
                            )
                    )
                )
            }
        }
    }

    private fun googlePayRequestPayment(options: JSONObject, context: CallbackContext) {
        val client = paymentsClient
        if (client == null) {
            context.sendPluginResult(
                PluginResult(
                    ERROR, JSONObject().put("error", "not_initialized").put("data", null)
                )
            )
            return
        }

        // Registers this plugin to receive `onActivityResult` before the payment screen can start.
        cordova.setActivityResultCallback(this)
        // Stored before `resolveTask` runs, so the callback is already in place when the activity
        // result comes back.
        googlePayRequestPaymentCallback = context

        val data = options.toString()
        val request = PaymentDataRequest.fromJson(data)

        val task = client.loadPaymentData(request)
        // `resolveTask` shows the Google Pay UI as needed and delivers the outcome to
        // `onActivityResult` with request code 991.
        AutoResolveHelper.resolveTask(task, cordova.activity, LOAD_PAYMENT_DATA_REQUEST_CODE)
    }
}
