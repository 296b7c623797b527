/*
 * Uploads locally stored usage events to the server in batches of up to 50 and reacts to the
 * server's answer. send checks Wi-Fi and two SharedPreferences flags, blocked and
 * sending-in-progress. It then counts stored events on a background HandlerThread, fetches a
 * batch, marks sending in progress and posts the batch synchronously. The outcome is wrapped in a
 * ServerResponse and posted as message 1 to a handler on a second looper thread. That handler
 * marks sent rows, invalidates a rejected row or blocks the queue, and after a success it calls
 * send(2) to keep draining. Both flags live in preferences, so they outlast this instance.
 */
package open.menthal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import open.menthal.communication.MurmurasRestClient;
import open.menthal.communication.models.ErrorObject;
import open.menthal.communication.models.EventServerRequest;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.MenthalEvent;
import open.menthal.models.ServerResponse;
import open.menthal.workers.AuthTokenWorker;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class EventQueue {

    private static EventQueue instance;
    private boolean blocked = false;
    private boolean sendingInProgress = false;
    /**
     * Priority 1 sends as soon as any event exists; other values need more than 50 events. It is
     * reset to 3 after each count and on unblocking.
     */
    private int priority = 3;
    /**
     * Counts calls to send that found the queue blocked or busy. When the count is even the flags
     * are cleared, so starting from 1, every second such call frees the queue.
     */
    private static int blockedSemaphore = 1;
    /**
     * Counts 401 replies handled. An odd value first tries restoring saved tokens, and an even
     * value logs the user out directly, so the two responses alternate.
     */
    private static int authTokensRestoreSemaphore = 1;
    private Context mContext;
    private SharedPreferences mPreferences;
    /**
     * Static and assigned on the looper thread started in the constructor; every ServerResponse
     * built by sendEventsToServer is posted here.
     */
    protected static Handler mHandler;
    /**
     * Its looper receives the database query results in send and sendDataFromAlarm, so counting,
     * fetching and the blocking upload all run off the caller's thread.
     */
    private BackgroundThread backgroundThread;
    private Handler backgroundHandler;

    private EventQueue(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.mContext = context.getApplicationContext();
        backgroundThread = new BackgroundThread();
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        mPreferences = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        // A separate thread with its own Looper runs the response handler. Responses are handled
        // one at a time there, apart from the background thread that uploads.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                EventQueue.mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only what == 1 carries a ServerResponse; other messages are ignored.
                        if (msg.what == 1) {
                            ServerResponse response = (ServerResponse) msg.obj;
                            // A null response blocks the queue. It stays blocked until
                            // setBlock(false) runs or the alternating counter in send clears the
                            // flag.
                            if (response == null) {
                                Timber.d("Handler. Response is NULL!");
                                setBlock(true);
                            } else if (response.getRespCode() / 100 == 2) {
                                if (response.getListOfRowIds().length > 0) {
                                    Timber.d("Handler. Last returned ID: " + response.getListOfRowIds()[response.getListOfRowIds().length - 1]);
                                    // The sent rows are passed with the value 3 to
                                    // blockEventsObservable. The emitted value is ignored and only
                                    // errors are reported.
                                    DbRxJavaManipulator.getInstance()
                                            .blockEventsObservable(response.getListOfRowIds(), 3)
                                            .observeOn(Schedulers.io())
                                            .subscribe(
                                                    i -> {  },
                                                    RxUtil::generalErrorHandler);
                                }
                                // The in-progress flag must be cleared before send(2), or send
                                // would see it set and skip. send(2) then uploads again only if
                                // more than 50 events remain.
                                mPreferences.edit().putBoolean(PreferencesNames.getEventQueueSendingInProgress(), false).apply();
                                send(2);
                            } else if (response.getRespCode() == 400 ) {
                                Timber.d("Handler. Bad Request: " + response.getRespCode());
                                long[] rowIds = response.getListOfRowIds();
                                String[] listOfObjects = response.getListOfObjects();
                                int index = 0;
                                boolean found = false;
                                if(listOfObjects.length > 0){
                                    for(String message : listOfObjects){
                                        if(message.contains("Invalid pk")){
                                            Timber.d("object with index: %s", index);
                                            found = true;
                                            break;
                                        }else {
                                            index++;
                                        }
                                    }
                                }
                                // Fall back to the first event when no invalid object was reported
                                if (!found) {
                                    index = 0;
                                }
                                if(rowIds.length > 0){
                                    Timber.d("we should invalidate event with id: %s",rowIds[index]);
                                    long[] invalidRowId = new long[1];
                                    invalidRowId[0] = rowIds[index];
                                    DbRxJavaManipulator.getInstance()
                                            .invalidateObservable(invalidRowId)
                                            .observeOn(Schedulers.io())
                                            .subscribe(
                                                    i -> {  },
                                                    RxUtil::generalErrorHandler);
                                }
                                // The queue is not blocked here and no new send starts; the
                                // remaining rows go out on the next call to send.
                                mPreferences.edit().putBoolean(PreferencesNames.getEventQueueSendingInProgress(), false).apply();
                            } else if (response.getRespCode() == 401 ){
                                Timber.d("Handler. Auth error: " + response.getRespCode());
                                setBlock(true);
                                // The first 401 (counter 1) tries restoreAuthTokens and logs out
                                // only if that fails. The next 401 (counter 2) logs out directly,
                                // and the pattern keeps alternating.
                                if (authTokensRestoreSemaphore % 2 == 0) {
                                    setLoggedInInPreferences(false);
                                    authTokensRestoreSemaphore++;
                                } else if(!CryptoUtils.getInstance(mContext).restoreAuthTokens()){
                                    setLoggedInInPreferences(false);
                                    authTokensRestoreSemaphore++;

                                } else {
                                    authTokensRestoreSemaphore++;
                                }
                            } else if (response.getRespCode() == 500) {
                                Timber.d("Handler. Internal Server Error: " + response.getRespCode());
                                setBlock(true);
                            } else if (response.getRespCode() == 0) {
                                Timber.d("Handler. Nasty exception... have to check! ");
                                setBlock(true);
                            } else {
                                Timber.d("Handler. Other response code " + response.getRespCode());
                                setBlock(true);
                            }
                        }
                    }
                };
                Looper.loop();
            }
        });
        thread.start();
    }

    public static synchronized EventQueue getInstance(Context context) {
        if (instance == null) {
            instance = new EventQueue(context);
            Timber.d("INSTANCE is null");
        }
        return instance;
    }

    /**
     * Being synchronized makes concurrent callers read and act on the flags one at a time; nothing
     * happens when Wi-Fi is not connected.
     */
    public synchronized void send(int priority) {
        if (ConnectivityCheckerUtils.checkWifiConnection(mContext)) {
            Timber.d("Send method called with priority " + priority);
            // The flags are re-read from preferences because the response handler and setBlock
            // change them on other threads.
            blocked = mPreferences.getBoolean(PreferencesNames.getEventQueueBlocked(), false);
            sendingInProgress = mPreferences.getBoolean(PreferencesNames.getEventQueueSendingInProgress(), false);
            if (!blocked && !sendingInProgress) {
                this.priority = priority;
                // The count is delivered on the background looper, and useEventsCount carries on
                // there.
                DbRxJavaManipulator.getInstance().getEventsCountObservable()
                        .observeOn(AndroidSchedulers.from(backgroundHandler.getLooper()))
                        .subscribe(
                                integer -> useEventsCount(integer),
                                RxUtil::generalErrorHandler);
            } else {
                Timber.d("sending was in progress or blocked... blocked= " + blocked + " sendingInProgress= " + sendingInProgress);
                // Clearing both flags here lets the following send proceed even if no response
                // ever reset them.
                if (blockedSemaphore % 2 == 0) {
                    mPreferences.edit().putBoolean(PreferencesNames.getEventQueueBlocked(), false).apply();
                    mPreferences.edit().putBoolean(PreferencesNames.getEventQueueSendingInProgress(), false).apply();
                }
                blockedSemaphore++;
            }
        }
    }

    /**
     * Blocking only sets the flag. Unblocking also removes all row blocks in the database, clears
     * the in-progress flag and resets the priority, so the next send starts fresh.
     */
    public void setBlock(boolean block) {
        mPreferences.edit().putBoolean(PreferencesNames.getEventQueueBlocked(), block).apply();
        // Clear the SENDING_IN_PROGRESS flag if we are unblocking EventQueue
        if (!block) {
            DbRxJavaManipulator.getInstance().removeAllBlocksObservable()
                    .observeOn(Schedulers.io())
                    .subscribe(
                            i -> {  },
                            RxUtil::generalErrorHandler);
            mPreferences.edit().putBoolean(PreferencesNames.getEventQueueSendingInProgress(), false).apply();
            priority = 3;
        }
    }

    /**
     * Fetches the oldest stored event's timestamp on the background looper, where
     * useFirstEventTimestamp decides whether to force a send.
     */
    public void sendDataFromAlarm() {
        DbRxJavaManipulator.getInstance().getFirstEventTimestampObservable()
                .observeOn(AndroidSchedulers.from(backgroundHandler.getLooper()))
                .subscribe(
                        timestamp -> useFirstEventTimestamp(timestamp),
                        RxUtil::generalErrorHandler);
    }

    private void setLoggedInInPreferences(boolean loggedIn) {
        mPreferences.edit().putBoolean(PreferencesNames.getIsLoggedIn(), loggedIn).apply();
    }

    private void useEventsCount(int count){
        // Normal sends wait for more than 50 events, while priority 1 sends as soon as one exists.
        // For example, with 20 events send(2) does nothing and send(1) uploads all 20.
        if (count > 50 || ((priority == 1) && count > 0)) {
            // The stored EULA acceptance timestamp is passed as the time threshold, falling back
            // to the current time when none is stored.
            long timeThreshold = MurmurasPrefManager.getInstance().getLongDynamicKey("eula_data_privacy_terms_accepted_timestamp").getOr(Calendar.getInstance().getTimeInMillis());
            DbRxJavaManipulator.getInstance().getTopNEventsObservable(50, timeThreshold)
                    .observeOn(AndroidSchedulers.from(backgroundHandler.getLooper()))
                    .subscribe(
                            events -> useTopNEvents(events),
                            RxUtil::generalErrorHandler);
        }
        // Reset immediately, so a priority only applies to the count it was set for.
        priority = 3;
    }

    private void useFirstEventTimestamp(long timestamp){
        long eventTime = System.currentTimeMillis();
        long diff = eventTime - timestamp;
        // 82,800,000 ms is 23 hours. Once the oldest stored event is older than that, send(1)
        // uploads the remaining events regardless of count.
        if (diff > 82800000) {
            send(1);
        }
    }

    private void useTopNEvents(List<MenthalEvent> list){
        if (list.size() >  0) {
            // Re-checked and set on the background looper because another send may have started
            // between counting and fetching.
            sendingInProgress = mPreferences.getBoolean(PreferencesNames.getEventQueueSendingInProgress(), false);
            if (!sendingInProgress) {
                mPreferences.edit().putBoolean(PreferencesNames.getEventQueueSendingInProgress(), true).apply();
                sendEventsToServer(list);
            }
        }
    }

    /**
     * Runs on the background looper because the network call blocks. Every path that reaches the
     * request posts exactly one message to mHandler. An empty batch or a missing token returns
     * without posting, and the in-progress flag then stays set until setBlock(false) or send's
     * counter clears it.
     */
    void sendEventsToServer(List<MenthalEvent> list) {
        List<EventServerRequest.EventObject> events = new ArrayList<>();
        Gson gson = new Gson();
        DateTime dateTime = new DateTime();
        // One ISO 8601 timestamp of the upload time is attached to every event in the batch.
        String dateTimeString = ISODateTimeFormat.dateTime().print(dateTime);

        for (MenthalEvent event : list) {
            try {
                // Stored data is a JSON string array. An event whose data fails to parse is left
                // out of the batch and invalidated in the database.
                String[] data = gson.fromJson(event.getData(), String[].class);
                long timestamp = event.getTime();
                int event_type = event.getType();
                long id = event.getId();
                events.add(new EventServerRequest.EventObject(data, timestamp, event_type, id, dateTimeString));
            } catch (JsonSyntaxException e) {
                Timber.e("Exception parsing JSON from db: %s", e.getMessage());
                Timber.e("Caused by this event: %s", event);
                FirebaseCrashlytics.getInstance().log("event: " + event.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
                DbRxJavaManipulator.getInstance()
                        .invalidateObservable(new long[]{event.getId()})
                        .observeOn(Schedulers.io())
                        .subscribe(
                                i -> {  },
                                RxUtil::generalErrorHandler);
            }
        }
        try {
            if (events.size() == 0) {
                return;
            }
            EventServerRequest.EventObject[] jsonEvents = null;
            jsonEvents = events.toArray(new EventServerRequest.EventObject[events.size()]);
            String token = MurmurasPrefManager.getInstance().getStringDynamicKey("server_auth_access_token").getOr("unknown");
            Call<List<EventServerRequest.EventObject>> call;
            Response<List<EventServerRequest.EventObject>> response;
            // "unknown" is the fallback when no access token is stored; nothing is sent and no
            // response is posted.
            if(token.equalsIgnoreCase("unknown")){
                Timber.d("no authentication or problem with token");
            }else {
                call = MurmurasRestClient.get().sendEvent("Bearer " + token, jsonEvents);
                // A synchronous Retrofit call, so this thread waits for the server.
                response = call.execute();
                if (response.isSuccessful()) {
                    int code = response.code();
                    // All fetched rows are reported, including any left out for bad JSON.
                    long[] listOfRowIds = getRowIds(list);
                    ServerResponse serverResponse = new ServerResponse(code, listOfRowIds);
                    Message msg = Message.obtain();
                    msg.obj = serverResponse;
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } else {
                    // An unauthorised reply schedules AuthTokenWorker and reports code 0 with row
                    // id -1, so the handler blocks the queue instead of taking its 401 branch.
                    if (response.code() == 401) {
                        AuthTokenWorker.triggerWork();
                        long[] errRowId = new long[1];
                        errRowId[0] = -1;
                        ServerResponse serverResponse = new ServerResponse(0, errRowId);
                        Message msg = Message.obtain();
                        msg.obj = serverResponse;
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else if (response.errorBody() != null) {
                        Timber.d(response.message());
                        int code = response.code();
                        // the row IDs of the events sent, in the order of the server's error objects
                        long[] listOfRowIds = new long[events.size()];
                        for (int i = 0; i < listOfRowIds.length; i++) {
                            listOfRowIds[i] = events.get(i).eventId;
                        }
                        ServerResponse serverResponse = new ServerResponse(code, listOfRowIds);
                        byte[] bytes = response.errorBody().bytes();
                        String message = new String(bytes);
                        Timber.d("message: %s", message);
                        if(response.code() == 400 ){
                            // Each error object contributes the first message of its event_type
                            // field, or "empty"; the handler scans this list for "Invalid pk".
                            ErrorObject[] objs = gson.fromJson(message, ErrorObject[].class);
                            List<String> tempObjectsList = new ArrayList<>();
                            for(ErrorObject errObj : objs){
                                if(errObj.getEvent_type() != null){
                                    tempObjectsList.add(errObj.getEvent_type()[0]);
                                }else {
                                    tempObjectsList.add("empty");
                                }
                            }
                            serverResponse.setListOfObjects(tempObjectsList.toArray(new String[0]));
                        }
                        Message msg = Message.obtain();
                        msg.obj = serverResponse;
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }else {
                        Timber.d(response.message());
                        long[] errRowId = new long[1];
                        errRowId[0] = -1;
                        ServerResponse serverResponse = new ServerResponse(0, errRowId);
                        Message msg = Message.obtain();
                        msg.obj = serverResponse;
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } catch (UnknownHostException e) {
            Timber.d("Error: %s",e.getLocalizedMessage());
            long[] errRowId = new long[1];
            errRowId[0] = -1;
            ServerResponse serverResponse = new ServerResponse(0, errRowId);
            Message msg = Message.obtain();
            msg.obj = serverResponse;
            msg.what = 1;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            Timber.d("Error: %s",e.getLocalizedMessage());
            Timber.e(e);
            long[] errRowId = new long[1];
            errRowId[0] = -1;
            ServerResponse serverResponse = new ServerResponse(0, errRowId);
            Message msg = Message.obtain();
            msg.obj = serverResponse;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Collects the database ids of the given events in list order.
     */
    private long[] getRowIds(List<MenthalEvent> list){
        long[] listOfRowIds = null;
        listOfRowIds = new long[list.size()];
        int i = 0;
        for (MenthalEvent ev : list) {
            listOfRowIds[i] = ev.getId();
            i++;
        }
        return listOfRowIds;
    }

    /**
     * Runs at background thread priority; the constructor takes its looper right after starting
     * it.
     */
    static class BackgroundThread extends HandlerThread {
        BackgroundThread() {
            super("EventQueue-BackgroundThread", Process.THREAD_PRIORITY_BACKGROUND);
        }
    }
}
