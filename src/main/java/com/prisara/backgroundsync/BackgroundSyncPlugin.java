/*
 * Cordova plugin linking JavaScript to a local store of punches and pending analytics kept by
 * DBSingleton, and to a background sync run by BackgroundSyncReceiver. initialize registers a
 * local broadcast receiver for sync status, subscribes to store changes, starts a ten-second
 * analytics poller and starts the sync alarm. Three listen actions store long-lived callbacks that
 * receive repeated keep-callback results: sync status, the full punch list, and pending analytics.
 * Most storage changes are refused while a sync runs, and their results arrive only when the store
 * transaction finishes.
 */
package com.prisara.backgroundsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.objectbox.TxCallback;
import io.objectbox.android.AndroidScheduler;
import io.objectbox.reactive.DataObserver;
import io.objectbox.reactive.DataSubscription;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSyncPlugin extends CordovaPlugin {
    private static final String TAG = "BACKGROUNDSYNC";
    /**
     * Set by "process_listen" and replaced by the next such call; each status broadcast is
     * forwarded here.
     */
    private CallbackContext processListenContext;
    /**
     * Set by "storage_listen"; notifyResults pushes the whole punch list here, and nothing is
     * pushed while it is null.
     */
    private CallbackContext storageListenContext;
    /**
     * Set by "analytics_listen"; the poller sends pending analytics here every ten seconds while
     * it is set.
     */
    private CallbackContext analyticsListenContext;
    private DataSubscription dataSubscription;
    private ScheduledExecutorService analyticsExecutor;
    /**
     * Error payloads: INVALID_OBJECT only when storageAdd cannot parse its argument, ERROR for
     * other failures.
     */
    public static final String ERROR = "error";
    public static final String INVALID_OBJECT = "invalid_object";

    /**
     * Reads the boolean at DATA_KEY, false when absent, sends it to the process listener, then
     * also pushes the current punch list to the storage listener.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean processStatus = intent.getBooleanExtra(BackgroundSyncReceiver.DATA_KEY, false);
            Log.i(TAG, "PROCESS STATUS: " + processStatus);
            PluginResult result = new PluginResult(PluginResult.Status.OK, processStatus);
            // Keeping the callback lets the same JavaScript callback receive every later status.
            result.setKeepCallback(true);
            if(processListenContext != null) processListenContext.sendPluginResult(result);
            notifyResults();
        }
    };

    /**
     * Order: receiver, store listener, analytics poller, then the alarm that starts syncing.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.registerReceiver();
        this.setDataListener();
        this.analyticsService();
        BackgroundSyncReceiver.startAlarmReceiver(this.cordova.getActivity());
    }

    @Override
    public void onPause(boolean multitasking) {
        // Status broadcasts sent while paused are not delivered; onResume registers the receiver
        // again. Errors from unregistering are ignored.
        try { LocalBroadcastManager.getInstance(this.cordova.getActivity()).unregisterReceiver(mMessageReceiver); } catch(Exception ignored){};
        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        // The analytics poller and the store subscription started at initialize end with the plugin.
        if (analyticsExecutor != null) analyticsExecutor.shutdownNow();
        if (dataSubscription != null) dataSubscription.cancel();
        super.onDestroy();
    }

    private void registerReceiver() {
        try{
            // initialize and the first onResume both register: drop the earlier one so each status is sent once.
            LocalBroadcastManager.getInstance(this.cordova.getActivity()).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(this.cordova.getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(BackgroundSyncReceiver.BROADCAST_NAMESPACE));
        } catch(Exception ignored){};
    }

    @Override
    public void onResume(boolean multitasking) {
        this.registerReceiver();
        super.onResume(multitasking);
    }

    private void setDataListener(){
        // Every store-change callback, this one and the query subscription below, ends in
        // notifyResults. storage_listen calls this method again, which replaces both.
        DBSingleton.getInstance().setListener(new DBSingleton.DBListener() {
            @Override
            public void onDataChange() {
                notifyResults();
            }
        });
        // The query subscription delivers on the Android main thread, so notifyResults runs there
        // for store changes. It replaces the one an earlier call made.
        if (dataSubscription != null) dataSubscription.cancel();
        dataSubscription = DBSingleton.getInstance().getStore().query().build().subscribe().on(AndroidScheduler.mainThread()).observer(new DataObserver<List<Punch>>() {
            @Override
            public void onData(List<Punch> data) {
                Log.i(TAG, "CHANGES: " + toJSONArray(data).toString());
                notifyResults();
            }
        });
    }

    /**
     * Sends the whole current punch list, not only what changed, so the listener always sees the
     * full state; with no storage listener only the log line happens.
     */
    private void notifyResults() {
        List<Punch> punches = DBSingleton.getInstance().find();
        Log.i(BackgroundSyncPlugin.TAG, "CHANGES: " + toJSONArray(punches).toString());
        PluginResult result = new PluginResult(PluginResult.Status.OK, toJSONArray(punches));
        result.setKeepCallback(true);
        if(storageListenContext != null) storageListenContext.sendPluginResult(result);
    }

    /**
     * Returns true for every action, including unknown ones, which get no result. process_start
     * and the three listen actions also send no immediate result, so their callbacks stay open.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if( action.equalsIgnoreCase("process_start") ) {
            BackgroundSyncReceiver.startAlarmReceiver(this.cordova.getActivity());
        } else if( action.equalsIgnoreCase("process_force") ){
            forceRunSync(callbackContext);
        } else if( action.equalsIgnoreCase("process_running") ){
            isRunning(callbackContext);
        } else if( action.equalsIgnoreCase("storage_add") ){
            storageAdd(args, callbackContext);
        } else if( action.equalsIgnoreCase("storage_query") ){
            storageQuery(args, callbackContext);
        } else if( action.equalsIgnoreCase("storage_getAll") ){
            storageGetAll(args, callbackContext);
        } else if( action.equalsIgnoreCase("storage_remove") ){
            storageRemove(args, callbackContext);
        } else if( action.equalsIgnoreCase("storage_removeAll") ){
            storageRemoveAll(args, callbackContext);
        } else if( action.equalsIgnoreCase("storage_reset") ){
            storageReset(args, callbackContext);
        } else if( action.equalsIgnoreCase("storage_resetAll") ){
            storageResetAll(args, callbackContext);
        } else if( action.equalsIgnoreCase("storage_listen") ){
            this.storageListenContext = callbackContext;
            // Re-running setDataListener cancels the old subscription and creates a new one.
            setDataListener();
        } else if( action.equalsIgnoreCase("process_listen") ){
            this.processListenContext = callbackContext;
        } else if( action.equalsIgnoreCase("analytics_listen") ){
            this.analyticsListenContext = callbackContext;
        } else if( action.equalsIgnoreCase("analytics_remove") ){
            analyticsRemove(args, callbackContext);
        }
        return true;
    }

    /**
     * One worker thread: first run immediately, then every ten seconds, so results are sent off
     * the main thread. With no listener a tick does nothing; an empty pending list still sends an
     * empty array.
     */
    private void analyticsService(){
        analyticsExecutor = Executors.newSingleThreadScheduledExecutor();
        analyticsExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if(analyticsListenContext != null) {
                    List<PunchGA> ga = DBSingleton.getInstance().getPendingAnalytics();
                    JSONArray data = new JSONArray();
                    for (PunchGA g : ga) {
                        try {
                            // Entries that fail conversion are logged and skipped, so the array
                            // can be shorter than the pending list.
                            data.put(fromPunchGAToJSON(g));
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    Log.i(TAG, "GA: " + data);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, data);
                    result.setKeepCallback(true);
                    analyticsListenContext.sendPluginResult(result);
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * While a sync runs this answers error(0); otherwise it sends an explicit FORCE_START
     * broadcast to the receiver and sends no result on this callback.
     */
    private void forceRunSync(CallbackContext callbackContext){
        boolean isServiceRunning = this.isServiceRunning(this.cordova.getActivity());
        Log.i(TAG, "PROCESS STATUS: " + isServiceRunning);
        if(isServiceRunning){
            callbackContext.error(0);
        } else {
            Intent intent= new Intent(this.cordova.getActivity(), BackgroundSyncReceiver.class);
            intent.setAction("FORCE_START");
            this.cordova.getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Success with no payload while a sync runs, error(0) otherwise.
     */
    private void isRunning(CallbackContext callbackContext){
        boolean isServiceRunning = this.isServiceRunning(this.cordova.getActivity());
        Log.i(TAG, "PROCESS STATUS: " + isServiceRunning);
        if(isServiceRunning){
            callbackContext.success();
        } else {
            callbackContext.error(0);
        }
    }

    private boolean isServiceRunning(Context context) {
        return BackgroundSyncReceiver.getStatus(context);
    }

    private void storageAdd(JSONArray args, final CallbackContext callbackContext){
        try {
            // A parse failure of the first argument lands in the JSONException branch and yields
            // INVALID_OBJECT.
            final Punch punch = createPunchFromJSON(args.getJSONObject(0));
            DBSingleton.getInstance().save(punch, new TxCallback<Void>() {
                @Override
                public void txFinished(@Nullable Void data, @Nullable Throwable error) {
                    try {
                        if (error != null) {
                            Log.e(TAG, error.getMessage(), error);
                            callbackContext.error(ERROR);
                            return;
                        }
                        // Runs after the transaction, so the returned JSON reflects the punch as
                        // saved, with punchID and status fields added by fromPunchToJSON.
                        callbackContext.success(fromPunchToJSON(punch));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        callbackContext.error(ERROR);
                    }
                }
            });
        } catch (JSONException e){
            Log.e(TAG, e.getMessage(), e);
            callbackContext.error(INVALID_OBJECT);
        } catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
            callbackContext.error(ERROR);
        }
    }

    private void storageQuery(JSONArray args, final CallbackContext callbackContext) {
        try {
            // optLong gives 0 when the argument is missing or not a number, and that 0 is passed
            // to find as is.
            long punch_id = args.optLong(0);
            List<Punch> punches = DBSingleton.getInstance().find(punch_id);
            callbackContext.success(toJSONArray(punches));
        } catch (Exception e) {
            callbackContext.error(ERROR);
        }
    }

    private void storageGetAll(JSONArray args, final CallbackContext callbackContext) {
        try {
            List<Punch> punches = DBSingleton.getInstance().find();
            Log.i(TAG, punches.toString());
            callbackContext.success(toJSONArray(punches));
        } catch (Exception e) {
            callbackContext.error(ERROR);
        }
    }

    /**
     * Error codes: 1 while a sync runs, 2 when no punch has the id or the save fails, ERROR on any
     * exception.
     */
    private void storageReset(JSONArray args, final CallbackContext callbackContext) {
        try {
            boolean isServiceRunning = this.isServiceRunning(this.cordova.getActivity());
            Log.i(TAG, "PROCESS STATUS: " + isServiceRunning);
            if(isServiceRunning){
                callbackContext.error(1);
            } else {
                // optInt gives 0 when the argument is missing; only the first match is reset.
                int punch_id = args.optInt(0);
                List<Punch> punches = DBSingleton.getInstance().find(punch_id);
                if(punches.size() > 0){
                    final Punch p = punches.get(0);
                    // statusCode -1 with tries 0 resets the punch so the sync treats it as unsent
                    // again.
                    p.statusCode = -1;
                    p.tries = 0;
                    Log.i(TAG, "Saving punch response: " + p.punch.toString());
                    DBSingleton.getInstance().save(p, new TxCallback() {
                        @Override
                        public void txFinished(@Nullable Object data, @Nullable Throwable error) {
                            if(error != null) {
                                error.printStackTrace();
                                callbackContext.error(2);
                            } else {
                                callbackContext.success();
                            }
                        }
                    });
                } else {
                    callbackContext.error(2);
                }
            }
        } catch (Exception e) {
            callbackContext.error(ERROR);
        }
    }

    /**
     * Results are all sent as success: -1 while a sync runs, -2 when nothing matches, else the
     * number of punches reset.
     */
    private void storageResetAll(JSONArray args, final CallbackContext callbackContext) {
        try {
            boolean isServiceRunning = this.isServiceRunning(this.cordova.getActivity());
            Log.i(TAG, "PROCESS STATUS: " + isServiceRunning);
            if(isServiceRunning){
                callbackContext.success(-1);
            } else {
                // optInt gives 0 when the argument is missing, which picks the combined query.
                // greater(tries, 9) means ten or more tries.
                int type = args.optInt(0);
                Log.i(TAG, "RESET ALL => " + type);
                List<Punch> punches;
                // 1: too many tries, 2: status 401, otherwise either of both
                if      (type == 1) punches = DBSingleton.getInstance().getStore().query().greater(Punch_.tries, 9).build().find();
                else if (type == 2) punches = DBSingleton.getInstance().getStore().query().equal(Punch_.statusCode, BackgroundSyncReceiver.ERROR_STATUS).build().find();
                else                punches = DBSingleton.getInstance().getStore().query().equal(Punch_.statusCode, BackgroundSyncReceiver.ERROR_STATUS).or().greater(Punch_.tries, 9).build().find();
                // Example: type 1 with three punches at 10, 12 and 15 tries resets all three and
                // answers success(3).
                if (punches.size() > 0) {
                    for (int i = 0; i < punches.size(); i++) {
                        final Punch p = punches.get(i);
                        p.statusCode = -1;
                        p.tries = 0;
                        Log.i(TAG, "Saving punch response: " + p.punch.toString());
                        // Saves run asynchronously and their errors are only printed, so the count
                        // below is sent before the saves finish and counts failed saves too.
                        DBSingleton.getInstance().save(p, new TxCallback() {
                            @Override
                            public void txFinished(@Nullable Object data, @Nullable Throwable error) {
                                if(error != null) {
                                    error.printStackTrace();
                                }
                            }
                        });
                    }

                    callbackContext.success(punches.size());
                } else {
                    callbackContext.success(-2);
                }
            }
        } catch (Exception e) {
            callbackContext.error(ERROR);
        }
    }

    /**
     * Error 1 while a sync runs, 2 when the delete transaction fails, ERROR on exceptions; optInt
     * gives 0 when the id is missing.
     */
    private void storageRemove(JSONArray args, final CallbackContext callbackContext) {
        try {
            boolean isServiceRunning = this.isServiceRunning(this.cordova.getActivity());
            Log.i(TAG, "PROCESS STATUS: " + isServiceRunning);
            if(isServiceRunning){
                callbackContext.error(1);
            } else {
                final int punch_id = args.optInt(0);
                DBSingleton.getInstance().delete(punch_id, new TxCallback() {
                    @Override
                    public void txFinished(@Nullable Object data, @Nullable Throwable error) {
                        if(error != null) {
                            callbackContext.error(2);
                        } else {
                            callbackContext.success();
                        }
                    }
                });
            }
        } catch (Exception e) {
            callbackContext.error(ERROR);
        }
    }

    /**
     * Error 1 while a sync is running; otherwise success once the delete transaction has finished,
     * or "error" when it failed.
     */
    private void storageRemoveAll(JSONArray args, final CallbackContext callbackContext) {
        try {
            boolean isServiceRunning = this.isServiceRunning(this.cordova.getActivity());
            Log.i(TAG, "PROCESS STATUS: " + isServiceRunning);
            if(isServiceRunning){
                callbackContext.error(1);
            } else {
                DBSingleton.getInstance().delete(new TxCallback() {
                    @Override
                    public void txFinished(@Nullable Object data, @Nullable Throwable error) {
                        if (error != null) {
                            callbackContext.error(ERROR);
                        } else {
                            callbackContext.success();
                        }
                    }
                });
            }
        } catch (Exception e) {
            callbackContext.error(ERROR);
        }
    }

    /**
     * Unlike the punch actions, this does not check whether a sync is running; error 2 means the
     * delete transaction failed.
     */
    private void analyticsRemove(JSONArray args, final CallbackContext callbackContext) {
        try {
            final int punch_ga_id = args.optInt(0);
            DBSingleton.getInstance().deleteAnalytics(punch_ga_id, new TxCallback() {
                @Override
                public void txFinished(@Nullable Object data, @Nullable Throwable error) {
                    if(error != null) {
                        callbackContext.error(2);
                    } else {
                        callbackContext.success();
                    }
                }
            });
        } catch (Exception e) {
            callbackContext.error(ERROR);
        }
    }

    /**
     * The event field holds JSON text that must contain statusCode, event, an object-valued
     * message and timedOut; a missing key throws JSONException, and the poller then skips that
     * entry.
     */
    private JSONObject fromPunchGAToJSON(PunchGA punch) throws JSONException {
        JSONObject o = new JSONObject();
        JSONObject punchEvent = new JSONObject(punch.event);
        o.put("id", punch.gaId);
        o.put("statusCode", punchEvent.getInt("statusCode"));
        o.put("event", punchEvent.getString("event"));
        o.put("duration", punch.duration);
        o.put("created", punch.createdAt);
        o.put("message", punchEvent.getJSONObject("message"));
        o.put("timedOut", punchEvent.getBoolean("timedOut"));
        return o;
    }

    /**
     * Adds punchID, currentStatusCode, tries and isSuspended to the object getPunch returns and
     * gives back that object.
     */
    private JSONObject fromPunchToJSON(Punch punch) throws JSONException{
        JSONObject punchJson = punch.getPunch();
        punchJson.put("punchID", punch.punchID);
        punchJson.put("currentStatusCode", punch.statusCode);
        punchJson.put("tries", punch.tries);
        punchJson.put("isSuspended", BackgroundSyncReceiver.isSuspended(punch));
        return punchJson;
    }

    /**
     * A punch that fails conversion is logged and left out, so the array can be shorter than the
     * list.
     */
    private JSONArray toJSONArray(List<Punch> punches){
        JSONArray data = new JSONArray();
        for (Punch punch : punches) {
            try {
                data.put(fromPunchToJSON(punch));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return data;
    }

    /**
     * Stamps creation time in milliseconds since the epoch; no id is set here.
     */
    private Punch createPunchFromJSON(JSONObject punchJson) throws JSONException{
        Log.i(TAG, punchJson.toString());
        Punch punch = new Punch();
        punch.setPunch(punchJson);
        punch.createdAt = System.currentTimeMillis();
        return punch;
    }

}
