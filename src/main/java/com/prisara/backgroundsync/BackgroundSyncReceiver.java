/*
 * Uploads queued punches stored through DBSingleton to the URL recorded in each punch, driven by a
 * repeating alarm and by boot completion. onReceive guards each run with a running flag and a
 * last-run time kept in SharedPreferences, then isInternetAvailable checks connectivity on a
 * background thread and calls syncData, which starts up to six concurrent send tasks through
 * createRequest. Each task passes its outcome to handleRequest, which deletes sent punches or
 * stores the failure response and try count, and records an analytics event. The last task to
 * finish clears the running flag; runs that find no connection, or the database in an error state,
 * show a notification instead.
 */
package com.prisara.backgroundsync;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisara.paychextlo.MainActivity;
import com.prisara.paychextlo.R;

import io.objectbox.TxCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundSyncReceiver extends BroadcastReceiver {

    private static final String TAG = "BACKGROUNDSYNC";
    /**
     * SharedPreferences file holding the running flag and the last-run time; because they are
     * stored there, they outlive this receiver object and carry across separate broadcasts.
     */
    private static final String NAMESPACE = "BG_SYNC_STATUS";
    public static final String LASTRUN_KEY = "last_run";
    /**
     * Action of the local broadcast sent by setStatus; its DATA_KEY extra carries the new running
     * flag.
     */
    public static final String BROADCAST_NAMESPACE = "BG_SYNC_STATUS_EVENT";
    public static final String DATA_KEY = "running";
    /**
     * Age in milliseconds (60 000) after which onReceive treats a running flag as stale and clears
     * it.
     */
    private static final int PROCESS_TIMEOUT = 1000 * 60;
    /**
     * Alarm repeat interval in milliseconds: 5 × 60 000 = 300 000, five minutes.
     */
    private static final int PROCESS_INTERVAL = 1000 * 60 * 5;
    private static final String STATUS_FAILURE = "failure";
    /**
     * A failed send with this status stores the response and try count but records no analytics
     * event.
     */
    public static final int ERROR_STATUS = 401;
    /**
     * handleRequest reports a failure as SUSPENDED instead of FAILURE once tries reach this count
     * after its increment; a punch at 9 tries that fails again reaches 10 and is reported
     * suspended.
     */
    public static final int SUSPENDED_LIMIT = 10;
    /**
     * Fixed IDs, so each new offline or pending notification replaces the earlier one of its kind
     * instead of stacking.
     */
    private static final int OFFLINE_NOTIFICATION_ID = 98;
    private static final int PENDING_NOTIFICATION_ID = 99;
    private static String CHANNEL_ID = "paychex_channel";
    /**
     * Most punches sent in one run; with 9 sendable punches, 6 are sent and the other 3 wait for a
     * later run.
     */
    private static final int MAX_POOL = 6;
    /**
     * The address that confirms connectivity; the system property points runs at another host.
     */
    public static String connectivityUrl = System.getProperty("backgroundsync.connectivityUrl", "https://www.google.com");

    /**
     * Color for the notification tint and the channel light.
     */
    private static int appColor = Color.parseColor("#1A5D98");

    /**
     * Count of send tasks finished in the current run; it is read and written only inside blocks
     * synchronized on this receiver, and compared with punchesToSync to decide when the run ends.
     */
    private int syncCounter = 0;
    private int punchesToSync = 0;
    /**
     * Set on each onReceive so the background tasks, which outlive that call, can reach
     * preferences, notifications and broadcasts.
     */
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Log.i(TAG, "Action: " + intent.getAction());
            Log.i(TAG, "Type: " + intent.getType());
            this.context = context;
            // Booting clears alarms, so a boot broadcast only re-registers the repeating alarm;
            // every other broadcast, such as the alarm itself, runs a sync attempt.
            if (intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                startAlarmReceiver(context);

            } else {

                Date date = Calendar.getInstance().getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy HH:mm:ss z");
                String strDateTime = dateFormat.format(date);

                Log.i(TAG, "Executing BGS: " + strDateTime);

                // getLastRun defaults to 0, so with no stored time timeDiff is the whole epoch
                // time and any left-over flag counts as stale.
                long lastRun = getLastRun(context);
                long timeDiff = System.currentTimeMillis() - lastRun;

                // A flag still set more than 60 seconds after the last start belongs to a run that
                // never cleared it; clearing it here keeps the receiver from skipping every later
                // alarm. Example: a flag set 90 000 ms ago gives timeDiff 90 000 > 60 000, so it
                // is reset and this run proceeds.
                if (getStatus(context) && timeDiff > PROCESS_TIMEOUT) {
                    Log.i(TAG, "&&&&&& I was LOCKED!!!! I'm killing myself &&&&&&");
                    setStatus(context, false);
                }

                if (getStatus(context)) {
                    Log.i(TAG, "I'm running, try again later!");
                } else {
                    // The flag and start time are written before any work, so a broadcast arriving
                    // meanwhile sees the run as busy. Each early return below clears the flag
                    // itself; otherwise the async tasks clear it.
                    setStatus(context, true);
                    setLastRun(context);

                    // In the error state nothing is sent; the user gets the pending notification,
                    // which opens the app.
                    if (DBSingleton.getInstance().isInErrorState()) {
                        createPendingNotification(context);
                        setStatus(context, false);
                        return;
                    }

                    // This list only decides whether to go on; syncData queries again once the
                    // connectivity check passes.
                    List<Punch> punches = DBSingleton.getInstance().findSendable();

                    if (punches.size() == 0) {
                        Log.i(TAG, "Nothing to sync!");
                        setStatus(context, false);
                        return;
                    }

                    // Returns at once: the connectivity check and the sending run on background
                    // threads, and the flag stays set until they clear it.
                    isInternetAvailable(context);
                }
            }
        } catch (Exception e) {
            // Any failure here clears the flag so the next alarm can run.
            Log.e(TAG, e.getMessage(), e);
            setStatus(context, false);
        }
    }

    /**
     * Sends at most MAX_POOL punches from a fresh query, one async task each; punchesToSync
     * records how many tasks must finish before the flag is cleared. Example: 4 sendable punches
     * give punchesToSync 4, and the fourth task to finish clears it.
     */
    private void syncData() {
        try {
            List<Punch> punches = DBSingleton.getInstance().findSendable();

            // Reset before any task starts, since the counter is a field that keeps its value from
            // any earlier run on this receiver.
            syncCounter = 0;
            punchesToSync = punches.size() >= MAX_POOL ? MAX_POOL : punches.size();

            int i = 0;
            // i bounds the loop to MAX_POOL even when the list is longer, matching punchesToSync.
            for (Iterator<Punch> it = punches.iterator(); it.hasNext() && i < MAX_POOL; i++) {
                Punch punch = it.next();
                createRequest(punch);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            setStatus(context, false);
        }
    }

    /**
     * Sends one punch on the shared thread pool, hands the status and body to handleRequest, then
     * counts the task toward the end of the run.
     */
    private void createRequest(final Punch punch) {
        Log.i(TAG, "Sending Punch: " + punch.punchID);

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] arg0) {

                InputStream inputStream = null;
                int status = -1;
                String strData = null;
                boolean timedOut = false;

                try {
                    Log.i(TAG, "Run send punch: " + punch.punchID);
                    // Metadata carries the URL, method and headers; it is removed along with the
                    // display and last-response fields, so only the punch data is sent as the
                    // body.
                    JSONObject requestData = punch.getPunch();
                    JSONObject metadata = requestData.getJSONObject("metadata");
                    requestData.remove("metadata");
                    requestData.remove("displayData");
                    requestData.remove("lastResponse");

                    Log.i(TAG, requestData.toString());
                    Log.i(TAG, metadata.toString());

                    String punchedURL = bustedUrl(metadata.optString("url"));
                    Log.i(TAG, "==> Punched URL: " + punchedURL);
                    // A punch with no URL cannot be sent, so it is deleted and counted here;
                    // returning skips the counter step at the end, so it is counted only once.
                    if (metadata.optString("url").equalsIgnoreCase("")) {
                        DBSingleton.getInstance().delete(punch.punchID, null);
                        synchronized (BackgroundSyncReceiver.this) {
                            syncCounter++;
                            if (syncCounter >= punchesToSync) {
                                setStatus(context, false);
                            }
                        }
                        return null;
                    }

                    // Offline time is measured now, before the request, and goes both into the
                    // POST body as offlineDuration and, through punch.duration, into the analytics
                    // record.
                    punch.duration = System.currentTimeMillis() - punch.createdAt;

                    URL url = new URL(punchedURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    try {
                        // Cookies held by the WebView cookie store for this URL go with the
                        // request, so it carries the session the web content holds.
                        String cookie = CookieManager.getInstance().getCookie(punchedURL);
                        if (cookie != null) {
                            urlConnection.setRequestProperty("Cookie", cookie);
                        }
                        urlConnection.setConnectTimeout(30000);
                        urlConnection.setReadTimeout(30000);

                        // Every metadata header is copied as is; a missing headers object throws
                        // JSONException, caught below, which leaves status -1.
                        JSONObject headers = metadata.getJSONObject("headers");

                        Iterator keys = headers.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            urlConnection.setRequestProperty(key, headers.getString(key));
                        }

                        urlConnection.setRequestMethod(metadata.getString("requestType"));

                        // Only POST carries a body; with chunk length 0 the connection picks its
                        // default chunk size, so the body length need not be known beforehand.
                        if (metadata.getString("requestType").equalsIgnoreCase("POST")) {
                            urlConnection.setDoOutput(true);
                            urlConnection.setChunkedStreamingMode(0);

                            requestData.put("offlineDuration", punch.duration);
                            OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                            Log.i(TAG, "Punch Data: " + requestData.toString());
                            outputStream.write(requestData.toString().getBytes("UTF-8"));
                            outputStream.close();

                        }

                        // CALL #WS TO SEND THE PUNCH
                        status = urlConnection.getResponseCode();
                        Log.i(TAG, "*** SUCCESS ==> Punched URL: " + punchedURL);

                        Log.i(TAG, "Sending Punch: " + punch.punchID);
                        Log.i(TAG, "Request Status: " + status);

                        // For error statuses HttpURLConnection throws IOException from
                        // getInputStream, which moves control to the handler below so the error
                        // body is read instead.
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        strData = convertInputStreamToString(inputStream);

                    } catch (IOException e) {
                        // Reached for error statuses and for network failures; the status is read
                        // again, and for a failure with no response that call can itself throw,
                        // passing control to the outer handlers.
                        Log.i(TAG, "*** ERROR ==> Punched URL: " + punchedURL);
                        Log.i(TAG, "Sending Punch: " + punch.punchID);

                        // WEB SERVICE RETURN ERROR WITH IO EXCEPTION
                        status = urlConnection.getResponseCode();
                        Log.i(TAG, "IO Exception on request: " + status);
                        strData = convertInputStreamToString(urlConnection.getErrorStream());

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "*** ERROR ==> Punched URL: " + punchedURL);
                        Log.i(TAG, "Sending Punch: " + punch.punchID);
                        Log.i(TAG, "Exception message: " + e.getMessage());
                        // Any other failure, such as malformed metadata, is reported with status
                        // -1 and no body.
                        status = -1;
                        strData = null;
                    } finally {
                        // Runs on every path, so the connection is released even when a catch
                        // block throws.
                        urlConnection.disconnect();
                    }

                    handleRequest(punch, status, strData, false);
                } catch (SocketTimeoutException e) {
                    // WEB SERVICE THROWN A TIMEOUT EXCEPTION
                    timedOut = true;
                    // A timeout that escapes the inner handlers, for example from getResponseCode
                    // inside the IOException handler, is recorded as timed out with status -1.
                    Log.i(TAG, "Sending Punch: " + punch.punchID);
                    Log.i(TAG, "Exception message: " + e.getMessage());
                    handleRequest(punch, -1, null, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "Sending Punch: " + punch.punchID);
                    Log.i(TAG, "Exception message: " + e.getMessage());
                    // handleRequest still runs here, so the failure is recorded on the punch as a
                    // try with status -1.
                    handleRequest(punch, -1, null, timedOut);
                }

                // Each send task increments syncCounter once, one at a time. The task that brings
                // it up to punchesToSync clears the running flag.
                synchronized (BackgroundSyncReceiver.this) {
                    syncCounter++;
                    Log.i(TAG, "Current SyncCounter: " + syncCounter);
                    if (syncCounter >= punchesToSync) {
                        Log.i(TAG, "Sync Done: " + syncCounter);
                        setStatus(context, false);
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the outcome of one send: a 2xx status deletes the punch and logs a SENT event; any
     * other status, including -1 for no response, keeps the punch with its last response and
     * status and adds one try. Example: status 204 with an empty body gives raw "{}" and a SENT
     * event with an empty message.
     */
    private void handleRequest(Punch punchData, int status, String strData, boolean timedOut) {
        // An empty or null body becomes "{}" so the JSONObject parse below succeeds. A success
        // body that is not JSON still throws.
        String raw = strData != null && strData.length() > 0 ? strData : "{}";
        PunchGA punchGA = new PunchGA();
        punchGA.createdAt = System.currentTimeMillis();

        // The duration set by createRequest is used when present; a punch that failed before it
        // was set falls back to the time since creation.
        if (punchData.duration != 0) {
            punchGA.duration = punchData.duration;
        } else {
            punchGA.duration = System.currentTimeMillis() - punchData.createdAt;
        }

        punchGA.timedOut = timedOut;


        Log.i(TAG, "Response status: " + status);

        if ((status >= 200) && (status < 300)) {
            DBSingleton.getInstance().delete(punchData.punchID, null);
            try {
                punchGA.event = eventJSONToString(status, PunchGA.SENT, new JSONObject(raw));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DBSingleton.getInstance().saveAnalytics(punchGA);
        } else {
            try {
                Log.i(TAG, "Response data: " + strData);
                JSONObject result = new JSONObject();
                result.put("statusCode", status);
                result.put("status", STATUS_FAILURE);
                result.put("timestamp", System.currentTimeMillis());

                // When strData does not parse as JSON, raw and response both fall back to {}, so
                // the getJSONObject("response") calls below always find an object.
                try {
                    result.put("raw", strData);
                    result.put("response", new JSONObject(strData));
                } catch (Exception e1) {
                    result.put("raw", "{}");
                    result.put("response", new JSONObject());
                }

                // The failure result replaces the previous lastResponse, so only the latest one is
                // kept.
                JSONObject punch = punchData.getPunch();
                punch.remove("lastResponse");
                punch.put("lastResponse", result);
                punchData.statusCode = status;
                punchData.tries++;
                punchData.setPunch(punch);

                // A 401 keeps the updated punch but records no analytics event; other failures are
                // logged as SUSPENDED once tries reach SUSPENDED_LIMIT, and as FAILURE before
                // that.
                if (status == ERROR_STATUS) {
                } else if (isSuspended(punchData)) {
                    punchGA.event = eventJSONToString(status, PunchGA.SUSPENDED, result.getJSONObject("response"), timedOut);
                    DBSingleton.getInstance().saveAnalytics(punchGA);
                } else {
                    punchGA.event = eventJSONToString(status, PunchGA.FAILURE, result.getJSONObject("response"), timedOut);
                    DBSingleton.getInstance().saveAnalytics(punchGA);
                }

                Log.i(TAG, "Saving punch response: " + punchData.punch.toString());
                // The callback only prints a save error; a failed save is not retried here.
                DBSingleton.getInstance().save(punchData, new TxCallback() {
                    @Override
                    public void txFinished(@Nullable Object result, @Nullable Throwable error) {
                        if (error != null) {
                            error.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        // An error status without a body has no error stream: there is no data.
        if (inputStream == null)
            return null;
        // Lines are joined without their line breaks, so "a\nb" reads as "ab"; a JSON body parses
        // the same either way.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        if (null != inputStream)
            inputStream.close();
        return result;
    }

    /**
     * Logs an ABORTED_NO_CONN analytics event, then, if any punches are stored, shows a
     * low-importance notification with their count and no tap action. The event is saved before
     * the count check, so it is recorded even when nothing is queued.
     */
    public void createOfflineNotification(final Context context) {
        try {
            Log.i(TAG, "*** PxTime *** Showing Offline Notification");

            PunchGA punchGA = new PunchGA();
            punchGA.createdAt = System.currentTimeMillis();
            punchGA.duration = -1;
            punchGA.event = eventJSONToString(-1, PunchGA.ABORTED_NO_CONN, new JSONObject());
            DBSingleton.getInstance().saveAnalytics(punchGA);

            // Uses find() rather than findSendable(), so the count shown can differ from what a
            // sync would send.
            List<Punch> punches = DBSingleton.getInstance().find();

            if (punches.size() == 0) {
                return;
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setColor(appColor)
                    .setContentTitle(String.format(context.getResources().getString(R.string.OFFLINE_PUNCHES_TITLE), String.valueOf(punches.size())))
                    .setContentText(context.getResources().getString(R.string.NO_CONN_OFF_PUNCHES_BODY))
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setNumber(punches.size());

            final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The user-visible name of the channel.
            CharSequence name = "Paychex Time";

            // Channels exist only from Android O; on older versions the builder's channel ID is
            // ignored. The pending notification creates the same channel ID with high importance
            // and vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setLightColor(appColor);
                mChannel.enableVibration(false);
                mChannel.enableLights(true);
                mNotifyMgr.createNotificationChannel(mChannel);
            }

            mNotifyMgr.notify(OFFLINE_NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the offline notification's pattern for runs stopped because the database is in an
     * error state: logs ABORTED_NO_SESSION, then shows a high-importance notification whose tap
     * opens MainActivity.
     */
    public void createPendingNotification(final Context context) {

        try {
            Log.i(TAG, "*** PxTime *** Showing Pending Notification");

            PunchGA punchGA = new PunchGA();
            punchGA.createdAt = System.currentTimeMillis();
            punchGA.duration = -1;
            punchGA.event = eventJSONToString(-1, PunchGA.ABORTED_NO_SESSION, new JSONObject());
            DBSingleton.getInstance().saveAnalytics(punchGA);

            List<Punch> punches = DBSingleton.getInstance().find();

            if (punches.size() == 0) {
                return;
            }

            // SINGLE_TOP reuses MainActivity if it is already on top instead of starting a second
            // copy; FLAG_ONE_SHOT lets the pending intent fire only once.
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Opens the app when the user taps the notification
            PendingIntent mapPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setColor(appColor)
                    .setContentTitle(String.format(context.getResources().getString(R.string.OFFLINE_PUNCHES_TITLE), String.valueOf(punches.size())))
                    .setContentText(context.getResources().getString(R.string.NO_SESSION_OFF_PUNCHES_BODY))
                    .setNumber(punches.size())
                    .setContentIntent(mapPendingIntent);

            final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The user-visible name of the channel.
            CharSequence name = "Paychex Time";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setLightColor(appColor);
                mChannel.enableVibration(true);
                mChannel.enableLights(true);
                mNotifyMgr.createNotificationChannel(mChannel);
            }

            mNotifyMgr.notify(PENDING_NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the active network is connected, FAILED when there is no active network,
     * and otherwise the network's detailed state; callers treat null as the go-ahead.
     */
    public NetworkInfo.DetailedState isOnline(Context context) {
        // check if the phone is connected to the internet
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connManager = cm.getActiveNetworkInfo();
        if (connManager == null) {
            Log.i(TAG, "*** CONNECTION *** The APP is NOT Connected and NO Network Information available.");
            return NetworkInfo.DetailedState.FAILED;
        }
        Log.i(TAG, "*** CONNECTION *** Current Connection Type ==> " + connManager.getType());
        if (!connManager.isConnected()) {
            Log.i(TAG, "*** CONNECTION *** The APP is NOT Connected.");
            return connManager.getDetailedState();
        }
        return null;
    }

    /**
     * Runs the connectivity check off the main thread: with a connected network it makes an HTTPS
     * request to connectivityUrl, and any response code counts as online and starts syncData.
     */
    public void isInternetAvailable(final Context ctx) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    NetworkInfo.DetailedState detail = isOnline(ctx);
                    if (detail == null) {
                        // The cast requires an https address; an http connectivityUrl throws
                        // ClassCastException and is handled as offline. Only a 5-second connect
                        // timeout is set.
                        HttpsURLConnection urlc = (HttpsURLConnection) (new URL(connectivityUrl).openConnection());
                        urlc.setConnectTimeout(5000);
                        int response = urlc.getResponseCode();
                        Log.i(TAG, "*** CONNECTION *** Connected with Google :D");

                        Log.i(TAG, "Connection status: " + response);

                        // syncData only starts its own tasks, so disconnect follows at once; those
                        // tasks now own clearing the flag.
                        syncData();
                        urlc.disconnect();
                    } else {
                        Log.e(TAG, "*** CONNECTION *** DETAILED STATUS: " + detail.name());
                        // Down states are thrown into the offline path below so the user is
                        // notified; any other state, such as connecting, just ends the run and
                        // waits for the next alarm.
                        switch (detail) {
                            case DISCONNECTED:
                            case DISCONNECTING:
                            case FAILED:
                                throw new Exception("No connection");
                            default:
                                Log.i(TAG, "*** CONNECTION *** System busy. See Details");
                                setStatus(context, false);
                                break;
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "*** CONNECTION *** Exception talking with Google -.-");
                    Log.e(TAG, e.getMessage());
                    // Any failure of the check, including the thrown down states, shows the
                    // offline notification and frees the flag.
                    createOfflineNotification(context);
                    setStatus(context, false);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The first alarm is due right away and then roughly every PROCESS_INTERVAL; inexact timing
     * lets the system batch it, and the wakeup type fires it even while the device sleeps.
     */
    public static void startAlarmReceiver(Context context) {
        // create a repeating alarm so that it repeats every 5 minutes
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundSyncReceiver.class);
        // Built with the same request code and intent as in cancelAlarmReceiver, so both match one
        // PendingIntent and cancel removes this alarm; calling start again replaces the alarm
        // rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), PROCESS_INTERVAL, pendingIntent);
    }

    public static void cancelAlarmReceiver(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundSyncReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Stores the running flag with commit, which writes synchronously, so getStatus in a later
     * broadcast reads the new value; the local broadcast under the same key lets in-app listeners
     * follow the sync state.
     */
    public void setStatus(Context context, boolean status) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean(DATA_KEY, status);
        prefsEditor.commit();

        try {
            Intent intent = new Intent(BROADCAST_NAMESPACE);
            intent.putExtra(DATA_KEY, status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to false when never stored, so the first run proceeds.
     */
    public static boolean getStatus(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        return prefs.getBoolean(DATA_KEY, false);
    }

    public void setLastRun(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putLong(LASTRUN_KEY, System.currentTimeMillis());
        prefsEditor.commit();
    }

    /**
     * Read by onReceive to age the running flag; 0 when no run has started yet.
     */
    public long getLastRun(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        return prefs.getLong(LASTRUN_KEY, 0);
    }

    /**
     * This appends a "_t" query parameter, after any the URL already has, built from the current
     * time plus a random value, so each request URL differs.
     */
    public static String bustedUrl(String url) {
        // Math.random() is below 1, so % 1000 leaves it unchanged and the fraction is concatenated
        // after the time digits: time 1000 and random 0.25 give "?_t=10000.25", or "&_t=10000.25"
        // when the URL already has a query.
        return url + (url.contains("?") ? "&" : "?") + "_t=" + System.currentTimeMillis() + (Math.random() % 1000);
    }

    public static boolean isSuspended(Punch data) {
        // True from the tenth try on; handleRequest increments tries before asking.
        return data.tries >= SUSPENDED_LIMIT;
    }

    private static String eventJSONToString(int status, String event, JSONObject message) throws JSONException {
        return eventJSONToString(status, event, message, false);
    }

    /**
     * Builds the analytics event string with status, event name, message and timeout flag; the
     * three-argument form passes timedOut false.
     */
    private static String eventJSONToString(int status, String event, JSONObject message, boolean timedOut) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("statusCode", status);
        response.put("event", event);
        response.put("message", message);
        response.put("timedOut", timedOut);

        return response.toString();
    }
}
