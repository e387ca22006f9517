/*
 * Provides a Cordova plugin that exposes NFC card access to JavaScript. It is built around a
 * RavKavManager, which is created in pluginInitialize with mListener and then receives the
 * Activity lifecycle calls. execute dispatches each JavaScript action. Card events from mListener
 * store the latest CardConnection in lastConnection and push JSON arrays over the long-lived
 * messageChannel callback. execAsync and readRecords both act on lastConnection, so they are
 * meaningful only after a card has been discovered. execAsync reports its outcome later on the
 * message channel, while readRecords streams progress and its result through its own callback.
 */
package com.cysatix.ravkavonlinesdk;

import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.cysatix.ravkavlibrary.CardConnection;
import com.cysatix.ravkavlibrary.CardRecords;
import com.cysatix.ravkavlibrary.RavKavManager;
import com.cysatix.ravkavlibrary.ReadRecordsSession;
import com.cysatix.ravkavlibrary.Result;
import com.cysatix.ravkavlibrary.SdkSession;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RavKavHandler extends CordovaPlugin {

    private static final String TAG = RavKavHandler.class.getSimpleName();

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the return
     * from the NFC settings screen.
     */
    private static final int REQUEST_CODE_ENABLE_NFC = 1;

    // Possible values for the Javascript isNfcEnabled() function.
    private static final int NFC_STATUS_OFF = 0;
    private static final int NFC_STATUS_ON = 1;
    /**
     * Reported when the device has no NFC capability, which is checked before the on/off state.
     */
    private static final int NFC_STATUS_NO_ADAPTER = 2;

    // Possible values for the 1st item of the messages of the message channel.
    private static final int EVENT_TYPE_CARD_DISCOVERED = 1;
    private static final int EVENT_TYPE_EXECUTE_FINISHED = 2;
    private static final int EVENT_TYPE_NFC_TURNED_ON = 3;
    private static final int EVENT_TYPE_NFC_TURNED_OFF = 4;
    /**
     * Unlike the other events, this one carries failure details after the type; see
     * onCardDiscoveryFailed.
     */
    private static final int EVENT_TYPE_CARD_DISCOVERY_FAILED = 5;
    private static final int EVENT_TYPE_CARD_REMOVED = 6;

    // Possible JS actions.
    private static final String ACTION_IS_NFC_ENABLED = "isNfcEnabled";
    private static final String ACTION_ENABLE_NFC = "enableNfc";
    private static final String ACTION_SET_CARD_DISCOVERY = "setCardDiscovery";
    /**
     * This action answers OK at once; the session outcome arrives later on the message channel as
     * EVENT_TYPE_EXECUTE_FINISHED.
     */
    private static final String ACTION_EXEC = "execAsync";
    private static final String ACTION_MESSAGE_CHANNEL = "messageChannel";
    private static final String ACTION_READ_RECORDS = "readRecords";

    /**
     * Stays null until pluginInitialize, so the lifecycle forwards below depend on initialisation
     * having run first.
     */
    private RavKavManager ravKavManager;

    /**
     * Assigned only in onCardDiscovered and not cleared on card removal, so it is null until the
     * first card and may refer to a card that has since been removed.
     */
    private CardConnection lastConnection;
    /**
     * Replaced each time JavaScript calls messageChannel; events are dropped while it is null.
     */
    private CallbackContext messageChannel;
    /**
     * Pending enableNfc request, answered once and cleared in onActivityResult.
     */
    private CallbackContext enableNfcCallback;

    @Override
    protected void pluginInitialize() {
        // Re-initialising reuses the existing manager, but onCreate still runs on every call.
        if (ravKavManager == null) {
            ravKavManager = new RavKavManager(this.cordova.getActivity(), mListener);
        }

        ravKavManager.onCreate();
    }

    @Override
    public void onDestroy() {
        ravKavManager.onDestroy();
    }

    @Override
    public void onResume(boolean multitasking) {
        ravKavManager.onResume();
    }

    @Override
    public void onPause(boolean multitasking) {
        ravKavManager.onPause();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callback) throws JSONException {
        Log.v(TAG, "execute(action=" + action + ", args=" + args + ")");

        switch (action) {
            case ACTION_SET_CARD_DISCOVERY: {
                // 0: boolean - enableCardDiscovery

                // 1: object - configuration
                //            * `presenceCheckDelay`
                //                  (`number`; optional)

                boolean enableCardDiscovery = args.getBoolean(0);

                // A missing or non-object second argument becomes an empty configuration, so the
                // optional lookup below simply finds nothing.
                JSONObject jsonConfiguration;
                try {
                    jsonConfiguration = args.getJSONObject(1);
                } catch (JSONException e) {
                    jsonConfiguration = new JSONObject();
                }

                // This value is optional. 'null' means an undefined value.
                Integer presenceCheckDelay = null;
                // getInt throws when the key is absent or unusable, which leaves null;
                // {"presenceCheckDelay": 500} yields 500 and {} yields null.
                try {
                    presenceCheckDelay = jsonConfiguration.getInt("presenceCheckDelay");
                } catch (JSONException ignored) {
                }

                ravKavManager.setCardDiscovery(enableCardDiscovery, presenceCheckDelay);

                // OK is sent as soon as the setting is handed to the manager.
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            }
            case ACTION_MESSAGE_CHANNEL: {
                // No result is sent here; the callback is kept and reused by sendEventMessage with
                // keepCallback so it can receive many events.
                messageChannel = callback;
                return true;
            }
            case ACTION_IS_NFC_ENABLED:
                // Capability is tested first, so a device without an adapter reports 2 rather than
                // 0.
                if (!ravKavManager.isNfcCapable()) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, NFC_STATUS_NO_ADAPTER));
                } else if (ravKavManager.isNfcEnabled()) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, NFC_STATUS_ON));
                } else {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, NFC_STATUS_OFF));
                }
                return true;
            case ACTION_ENABLE_NFC: {
                // If NFC is already on, the call answers true without opening settings.
                if (ravKavManager.isNfcEnabled()) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
                } else {
                    Intent nfcSettingsIntent = new Intent(Settings.ACTION_NFC_SETTINGS);

                    // The callback is stored and this plugin is registered for activity results
                    // before the settings screen starts, so onActivityResult can answer it.
                    this.enableNfcCallback = callback;
                    this.cordova.setActivityResultCallback(this);
                    this.cordova.getActivity().startActivityForResult(nfcSettingsIntent, REQUEST_CODE_ENABLE_NFC);
                }
                return true;
            }
            case ACTION_EXEC: {
                String request = args.getString(0);

                // The thread pool and activity are handed to the session; completion is reported
                // through mSdkSessionCallback.
                SdkSession.perform(lastConnection, request, this.cordova.getThreadPool(), this.cordova.getActivity(), mSdkSessionCallback);

                // OK only means the request was accepted, not that it finished.
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            }
            case ACTION_READ_RECORDS: {
                // NO_RESULT with keepCallback keeps the JavaScript callback open so that progress
                // and the final result can follow.
                PluginResult progressResult = new PluginResult(PluginResult.Status.NO_RESULT);
                progressResult.setKeepCallback(true);
                callback.sendPluginResult(progressResult);
                ReadRecordsSession.perform(lastConnection, this.cordova.getThreadPool(), new ReadRecordsSession.Callbacks() {
                    public void onReadRecordsProgress(int percentage) {
                        JSONObject data;
                        try {
                            data = new JSONObject().put("type", "progress").put("progress", percentage);
                        } catch (JSONException e) {
                            // This should never happen.
                            throw new RuntimeException(e);
                        }

                        // Each progress update keeps the callback open; for example, 40 percent
                        // sends {"type":"progress","progress":40}.
                        PluginResult progressResult = new PluginResult(PluginResult.Status.OK, data);
                        progressResult.setKeepCallback(true);
                        callback.sendPluginResult(progressResult);
                    }

                    @Override
                    public void onReadRecordsSuccess(long cardSerialNumber, CardRecords cardRecords) {
                        JSONObject data;
                        try {
                            JSONArray contracts = new JSONArray();
                            // Each record is Base64 encoded with NO_WRAP, so every one becomes a
                            // single-line string in the JSON array.
                            for (byte[] contract : cardRecords.contracts) {
                                contracts.put(Base64.encodeToString(contract, Base64.NO_WRAP));
                            }
                            JSONArray events = new JSONArray();
                            for (byte[] event : cardRecords.events) {
                                events.put(Base64.encodeToString(event, Base64.NO_WRAP));
                            }
                            JSONArray specialEvents = new JSONArray();
                            for (byte[] specialEvent : cardRecords.specialEvents) {
                                specialEvents.put(Base64.encodeToString(specialEvent, Base64.NO_WRAP));
                            }

                            // Single records (environment, counters, contract list) become
                            // strings, while repeated records become arrays of strings.
                            JSONObject cardRecordsData = new JSONObject().put("environment", Base64.encodeToString(cardRecords.environment, Base64.NO_WRAP)).put("contracts", contracts).put("counters", Base64.encodeToString(cardRecords.counters, Base64.NO_WRAP)).put("events", events).put("special_events", specialEvents).put("contractlist", Base64.encodeToString(cardRecords.contractList, Base64.NO_WRAP));

                            data = new JSONObject().put("type", "success").put("card_serial_number", cardSerialNumber).put("card_records", cardRecordsData);
                        } catch (JSONException e) {
                            // This should never happen.
                            throw new RuntimeException(e);
                        }

                        // Without keepCallback this final result closes the JavaScript callback.
                        PluginResult readResult = new PluginResult(PluginResult.Status.OK, data);
                        callback.sendPluginResult(readResult);
                    }

                    @Override
                    public void onReadRecordsFailure(int cause) {
                        JSONObject data;
                        try {
                            // Failure is also sent with Status.OK, so JavaScript tells success
                            // from failure by the "type" field and reads the numeric cause.
                            data = new JSONObject().put("type", "failure").put("cause", cause);
                        } catch (JSONException e) {
                            // This should never happen.
                            throw new RuntimeException(e);
                        }

                        PluginResult readResult = new PluginResult(PluginResult.Status.OK, data);
                        callback.sendPluginResult(readResult);
                    }
                });
                return true;
            }
        }

        // Returning false tells Cordova the action name was not recognised.
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent(intent=" + intent + ")");

        // The activity's intent is updated first so that code reading getIntent sees the newest
        // intent before the manager handles it.
        this.cordova.getActivity().setIntent(intent);
        ravKavManager.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ", intent=" + data + ")");

        // Results for other request codes, or with no pending callback, are ignored.
        if (requestCode == REQUEST_CODE_ENABLE_NFC && enableNfcCallback != null) {
            boolean enabled = false;

            // resultCode is not consulted; the answer is the NFC state as read after the user
            // returns from settings.
            if (ravKavManager != null) {
                enabled = ravKavManager.isNfcEnabled();
            }

            enableNfcCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, enabled));
            // Clearing the callback prevents a later activity result from answering the same
            // request twice.
            enableNfcCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        Log.v(TAG, "onRequestPermissionsResult(requestCode=" + requestCode + ", permissions=" + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults) + ")");

        ravKavManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void sendEventMessage(JSONArray message) {
        // Events that arrive before JavaScript registers a message channel are dropped, not
        // queued.
        if (messageChannel == null) {
            return;
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        // keepCallback lets the same JavaScript callback receive every later event.
        result.setKeepCallback(true);
        messageChannel.sendPluginResult(result);
    }

    /**
     * Turns each manager event into a JSON array whose first element is one of the EVENT_TYPE
     * values.
     */
    private final RavKavManager.Listener mListener = new RavKavManager.Listener() {
        @Override
        public void onNfcOn() {
            Log.v(TAG, "onNfcOn()");

            JSONArray message = new JSONArray().put(EVENT_TYPE_NFC_TURNED_ON);
            sendEventMessage(message);
        }

        @Override
        public void onNfcOff() {
            Log.v(TAG, "onNfcOff()");

            JSONArray message = new JSONArray().put(EVENT_TYPE_NFC_TURNED_OFF);
            sendEventMessage(message);
        }

        @Override
        public void onCardDiscovered(CardConnection connection) {
            Log.v(TAG, "onCardDiscovered(tag=" + connection + ")");

            // The connection is stored before the event is sent, so a JavaScript handler that
            // reacts at once with execAsync or readRecords uses this card.
            lastConnection = connection;

            JSONArray message = new JSONArray().put(EVENT_TYPE_CARD_DISCOVERED);
            sendEventMessage(message);
        }

        @Override
        public void onCardRemoved() {
            Log.v(TAG, "onCardRemoved()");

            JSONArray message = new JSONArray().put(EVENT_TYPE_CARD_REMOVED);
            sendEventMessage(message);
        }

        @Override
        public void onCardDiscoveryFailed(Result result) {
            Log.v(TAG, "onCardDiscoveryFailed()");

            // The layout is [5, "FAILED", retryEnabled, cause, causeArgs, result], the same shape
            // as the execute-finished message.
            JSONArray message = new JSONArray().put(EVENT_TYPE_CARD_DISCOVERY_FAILED).put("FAILED").put(result.retryEnabled).put(result.cause).put(result.causeArgs).put(result.result);
            sendEventMessage(message);
        }
    };

    private final SdkSession.Callback mSdkSessionCallback = result -> {
        // The layout is [2, "SUCCESS" or "FAILED" from result.success, retryEnabled, cause,
        // causeArgs, result].
        JSONArray message = new JSONArray().put(EVENT_TYPE_EXECUTE_FINISHED).put(result.success ? "SUCCESS" : "FAILED").put(result.retryEnabled).put(result.cause).put(result.causeArgs).put(result.result);

        sendEventMessage(message);

    };
}
