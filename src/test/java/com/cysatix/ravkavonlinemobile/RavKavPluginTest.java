/*
 * Tests RavKavPlugin's actions through App: collapsing a full-height status bar view at
 * initialize, Google Pay setup, readiness and payment sheet results, an unsupported device-token
 * action, opening links and notification settings, and rejecting unknown actions. Failures come
 * back as "F:" followed by a JSON error object, while successes carry their payload alone. JUnit
 * builds a new instance for each test, so each test gets a fresh App.
 */
package com.cysatix.ravkavonlinemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Browser;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RavKavPluginTest {
    private static final String PLUGIN = "RavKavPlugin";
    /**
     * This failure comes from googlePayIsReadyToPay and googlePayRequestPayment when googlePayInit
     * has not been called.
     */
    private static final String NOT_INITIALIZED = "F:{\"error\":\"not_initialized\"}";

    private final App app = new App(true, true);

    private List<String> call(String action, Object... args) throws Exception {
        return app.take(app.exec(PLUGIN, action, args));
    }

    private View statusBar(int height) {
        // The view tagged statusBarView is added beside the web view, then initialize runs again
        // through privateInitialize, because the plugin was initialized before the view existed.
        View view = new View(app.activity);
        view.setTag("statusBarView");
        ((FrameLayout) app.webView.getParent()).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        CordovaPlugin plugin = app.plugin(PLUGIN);
        plugin.privateInitialize(PLUGIN, plugin.cordova, plugin.webView, plugin.webView.getPreferences());
        return view;
    }

    @Test
    public void initializeCollapsesOnlyAFullHeightStatusBarView() {
        // A MATCH_PARENT status bar view is collapsed to height 0.
        assertEquals(0, statusBar(ViewGroup.LayoutParams.MATCH_PARENT).getLayoutParams().height);
        ((ViewGroup) app.webView.getParent()).removeView(app.webView.getRootView().findViewWithTag("statusBarView"));
        // The first view is removed beforehand, so only the 50-pixel view carries the tag, and it
        // keeps its height.
        assertEquals(50, statusBar(50).getLayoutParams().height);
    }

    @Test
    public void googlePayInitChecksItsOptions() throws Exception {
        // Numeric environment 3 with theme 1 is accepted and answered with an empty object.
        assertEquals(List.of("{}"), call("googlePayInit", new JSONObject().put("environment", 3).put("theme", 1)));
        // A missing environment, a string environment and a fractional theme are each refused as
        // bad_request; the getString call below fails the test unless the error's data holds a
        // message.
        for (JSONObject bad : List.of(new JSONObject(), new JSONObject().put("environment", "test"),
                new JSONObject().put("environment", 3).put("theme", 1.5))) {
            String answer = call("googlePayInit", bad).get(0);
            assertTrue(answer.startsWith("F:"));
            JSONObject error = new JSONObject(answer.substring(2));
            assertEquals("bad_request", error.getString("error"));
            error.getJSONObject("data").getString("message");
        }
    }

    @Test
    public void googlePayIsReadyToPayAnswersUnpaid() throws Exception {
        assertEquals(List.of(NOT_INITIALIZED), call("googlePayIsReadyToPay", new JSONObject()));
        call("googlePayInit", new JSONObject().put("environment", 3));
        // After initialization the readiness check answers false, encoded f.
        assertEquals(List.of("f"), call("googlePayIsReadyToPay", new JSONObject().put("apiVersion", 2)));
    }

    private String pay(int resultCode, Intent data) throws Exception {
        // The request leaves the callback open until the payment sheet returns a result.
        String callback = app.exec(PLUGIN, "googlePayRequestPayment", new JSONObject().put("apiVersion", 2));
        assertEquals(List.of(), app.take(callback));
        ShadowActivity.IntentForResult sheet = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(PaymentsClient.ACTION_PAYMENT_SHEET, sheet.intent.getAction());
        // The sheet is started for a result with request code 991.
        assertEquals(991, sheet.requestCode);
        // Delivers the result to the started sheet; exactly one answer must follow.
        shadowOf(app.activity).receiveResult(sheet.intent, resultCode, data);
        List<String> results = app.take(callback);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void googlePayRequestPaymentReportsThePaymentSheetsOutcome() throws Exception {
        assertEquals(List.of(NOT_INITIALIZED), call("googlePayRequestPayment", new JSONObject()));
        call("googlePayInit", new JSONObject().put("environment", 3));

        // RESULT_OK passes the payment data JSON through unchanged as the success payload.
        String paid = pay(Activity.RESULT_OK, new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, "{\"token\":\"t\"}"));
        assertEquals("{\"token\":\"t\"}", paid);
        // A cancelled sheet becomes a cancelled failure.
        assertEquals("F:{\"error\":\"cancelled\"}", pay(Activity.RESULT_CANCELED, null));
        // AutoResolveHelper's error result reports the Status code 8 and message Internal under
        // google_pay_status.
        String failed = pay(AutoResolveHelper.RESULT_ERROR, new Intent().putExtra(AutoResolveHelper.EXTRA_STATUS, new Status(8, "Internal")));
        assertEquals("F:{\"error\":\"google_pay_status\",\"data\":{\"status_code\":8,\"status_message\":\"Internal\"}}", failed);
    }

    @Test
    public void generateDCDeviceTokenIsUnsupported() throws Exception {
        // The answer parses as JSON without an F: prefix, so it is a success payload that carries
        // type error and code unsupported.
        JSONObject result = new JSONObject(call("generateDCDeviceToken").get(0));
        assertEquals("error", result.getString("type"));
        assertEquals("unsupported", result.getString("code"));
    }

    @Test
    public void openExternalLinkStartsABrowserOnlyWithAUrl() throws Exception {
        // Without a url the call still answers {} but starts nothing.
        assertEquals(List.of("{}"), call("openExternalLink", new JSONObject()));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        assertEquals(List.of("{}"), call("openExternalLink", new JSONObject().put("url", "https://example.org/a")));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        // The browser intent carries the app's package as EXTRA_APPLICATION_ID.
        assertEquals(app.activity.getPackageName(), view.getStringExtra(Browser.EXTRA_APPLICATION_ID));
    }

    @Test
    public void openAppNotificationSettingsForTheAppOrOneChannel() throws Exception {
        call("openAppNotificationSettings", new JSONObject());
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The app_uid extra holds the app's uid, and no channel id is set when androidChannelId is
        // absent.
        assertEquals(app.activity.getApplicationInfo().uid, settings.getIntExtra("app_uid", -1));
        assertNull(settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        call("openAppNotificationSettings", new JSONObject().put("androidChannelId", "trips"));
        // With androidChannelId, the channel id is passed as EXTRA_CHANNEL_ID.
        assertEquals("trips", shadowOf(app.activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        String callback = app.exec(PLUGIN, "nothing");
        // Cordova's invalid-action failure arrives as the string Invalid action; its s prefix
        // marks a string payload.
        assertEquals(List.of("F:sInvalid action"), app.take(callback));
    }
}
