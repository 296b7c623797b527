/*
 * Uploads stored events to the server as a WorkManager background job. It reads up to 500 rows
 * from the local database and posts them in batches of at most 50, using a bearer token from
 * preferences. In doWork, an outer pass reloads rows and an inner pass converts each batch, sends
 * it synchronously, and wraps the HTTP outcome in a ServerResponse whose code decides the next
 * step. After a 2xx the sent rows are blocked, and after a 400 one rejected row is invalidated.
 * Other failures lift every send block, and AuthTokenWorker is started when no token is stored or
 * the server answers 401. The static methods queue the worker once, or every 30 minutes, under
 * unique names and only while a network is connected.
 */
package open.menthal.workers;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import open.menthal.MenthalApplication;
import open.menthal.communication.MurmurasRestClient;
import open.menthal.communication.models.ErrorObject;
import open.menthal.communication.models.EventServerRequest;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.models.MenthalEvent;
import open.menthal.models.ServerResponse;
import open.menthal.utils.MurmurasPrefManager;
import open.menthal.utils.RxUtil;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Worker responsible for uploading menthal events to the cloud.
 * <p>
 * Usage: UploadWorker.triggerWork() or UploadWorker.setPeriodicWork()
 */

public class UploadWorker extends Worker {
    private static String TAG_ONCE = "menthal_once_upload_worker";
    private static String TAG_PERIODIC = "menthal_periodic_upload_worker";
    /**
     * The one-time and periodic jobs use different unique names, so one of each can be queued or
     * running at the same time.
     */
    private static String uniqueWorkOnceName = "menthalOnceUploadWorker";
    private static String uniqueWorkPeriodicName = "menthalPeriodicUploadWorker";
    /**
     * A read that returns fewer rows than this, for example 2, ends the run as a success without
     * sending anything.
     */
    private int minimumSizeToSend = 3;
    /**
     * Holds the rows from the latest database read. It is replaced on each outer pass and shrinks
     * as sent batches are cleared through eventsSubList.
     */
    private List<MenthalEvent> events;
    /**
     * This is a view over the front of events, so clearing it removes those rows from events,
     * which moves the inner loop on to the next batch.
     */
    private List<MenthalEvent> eventsSubList;

    public UploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Timber.d("Doing work here");

        // The flag more drives both loops. result stays null until a branch sets an outcome.
        boolean more = true;
        Result result = null;
        while (more) {
            Timber.d("start of the big loop");
            // When no acceptance timestamp is stored, the current time is passed instead, together
            // with the row limit of 500.
            long termsAcceptedTime = MurmurasPrefManager.getInstance().getLongDynamicKey("eula_data_privacy_terms_accepted_timestamp").getOr(Calendar.getInstance().getTimeInMillis());
            // blockingSubscribe holds the worker thread until the query emits, so events is set
            // before its size is read below.
            DbRxJavaManipulator.getInstance().getTopNEventsObservable(500, termsAcceptedTime)
                    .observeOn(Schedulers.io())
                    .blockingSubscribe(menthalEvents -> events = menthalEvents,
                            e -> RxUtil.generalErrorHandler(e));
            Timber.d("we have %s events", events.size());
            // Apart from more becoming false, this is the only way out of the outer loop. Before
            // leaving, it lifts the blocks on all rows.
            if (events.size() < minimumSizeToSend) {
                removeBlockedForSending();
                result = Result.success();
                break;
            }

            while (events.size() > 0 && more) {
                Timber.d("start of the loop");
                int sublistSize;
                // For example, 120 rows give batches of 50, 50 and 20, because each sent view is
                // cleared and the next subList(0, n) starts at the first unsent row.
                if (events.size() < 50) {
                    sublistSize = events.size();
                } else {
                    sublistSize = 50;
                }
                eventsSubList = events.subList(0, sublistSize);
                List<EventServerRequest.EventObject> listOfUploadableEvents = new ArrayList<>();
                Gson gson = new Gson();


                // Every event of the batch shares one arrival timestamp, in ISO 8601 form with
                // milliseconds and offset.
                DateTime dateTime = new DateTime();
                String arrivedTimestamp = ISODateTimeFormat.dateTime().print(dateTime);
                Timber.d("we have %s events", events.size());
                Timber.d("we have %s sublist events", eventsSubList.size());
                for (MenthalEvent event : eventsSubList) {
                    try {
                        // A row's data must hold a JSON array of strings. Anything else throws
                        // JsonSyntaxException and is handled below.
                        String[] dataArray = gson.fromJson(event.getData(), String[].class);
                        listOfUploadableEvents.add(new EventServerRequest.EventObject(dataArray, event.getTime(), event.getType(), event.getId(), arrivedTimestamp));
                    } catch (JsonSyntaxException e) {
                        Timber.e("Exception parsing JSON from db: %s", e.getMessage());
                        Timber.e("Caused by this event: %s", event);
                        FirebaseCrashlytics.getInstance().log("event: " + event);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // A row whose data is not a JSON string array is invalidated and left out
                        // of the upload, but it stays in eventsSubList. Its ID is therefore still
                        // included in the row IDs blocked after a successful send.
                        DbRxJavaManipulator.getInstance().invalidateObservable(new long[]{event.getId()}).observeOn(Schedulers.io())
                                .subscribe(aBoolean -> {
                                }, e1 -> RxUtil.generalErrorHandler(e1));
                    }
                }
                ServerResponse serverResponse;
                try {
                    // When every row in the batch failed to parse, nothing is sent. break leaves
                    // the inner loop, and since more is false the outer loop ends as well, and the
                    // work succeeds.
                    if (listOfUploadableEvents.size() == 0) {
                        more = false;
                        result = Result.success();
                        break;
                    }
                    EventServerRequest.EventObject[] uploadableEventsArray = listOfUploadableEvents.toArray(new EventServerRequest.EventObject[listOfUploadableEvents.size()]);

                    // get auth_access token here
                    String access_token = MurmurasPrefManager.getInstance().
                            getStringDynamicKey("server_auth_access_token").
                            getOr("unknown");

                    // The placeholder means no token is stored. No request is made, and the null
                    // response ends both loops with result still null, which becomes success.
                    if (access_token.equalsIgnoreCase("unknown")) {
                        Timber.w("no authentication or problem with token");
                        AuthTokenWorker.triggerWork();
                        serverResponse = null;
                    } else {
                        Call<List<EventServerRequest.EventObject>> call = MurmurasRestClient.get().sendEvent("Bearer " + access_token, uploadableEventsArray);

                        // execute() runs the request on the worker thread, and any thrown I/O
                        // error is caught below as code 0.
                        Response<List<EventServerRequest.EventObject>> response = call.execute();

                        Timber.d("status code: %s", response.code());

                        if (response.isSuccessful()) {
                            int respCode = response.code();

                            // get an array of the row IDs that were just sent
                            long[] lastSendingResult = getRowIds(eventsSubList);

                            // wrap the status code and the sent row IDs
                            serverResponse = new ServerResponse(respCode, lastSendingResult);
                            // the eventsSubList is the list of rows that I've sent,
                            // clearing it also removes them from events
                            eventsSubList.clear();
                        } else {
                            Timber.w("Failed upload responseCode: %s", response.code());

                            // if the responseCode is 401 we need to try to re-authenticate
                            if (response.code() == 401) {
                                AuthTokenWorker.triggerWork();
                                // The dispatch below overwrites the results set here for 401 and
                                // 429, and both still end in failure: 401 through its own branch,
                                // 429 through the branch for other codes.
                                result = Result.failure();
                            }

                            if (response.code() == 429) {
                                result = Result.failure();
                            }

                            if (response.errorBody() != null) {
                                Timber.d(response.message());

                                // get an array of the row IDs that were just sent, in the order of
                                // the server's error objects
                                long[] currentSendingResult = new long[uploadableEventsArray.length];
                                for (int i = 0; i < uploadableEventsArray.length; i++) {
                                    currentSendingResult[i] = uploadableEventsArray[i].eventId;
                                }
                                serverResponse = new ServerResponse(response.code(), currentSendingResult);
                                // The batch leaves events even though the server did not accept
                                // it. Because every non-2xx code ends the loop afterwards, the
                                // list is not read again.
                                eventsSubList.clear();
                                byte[] bbody = response.errorBody().bytes();
                                // new String(bytes) decodes with the platform default charset.
                                String message = new String(bbody);

                                Timber.d("message: %s", message);
                                Timber.w("Failed upload responseCode: %s responseBody: %s", response.code(), message);
                                if (response.code() == 400) {
                                    // If the body is not a JSON array of error objects, the
                                    // JsonSyntaxException reaches the generic catch, which
                                    // replaces this response with code 0.
                                    ErrorObject[] errorObjects = gson.fromJson(message, ErrorObject[].class);
                                    List<String> listOfErrorObjects = new ArrayList<String>();
                                    for (ErrorObject errorObject : errorObjects) {
                                        if (errorObject.getEvent_type() != null) {
                                            // Only the first event_type message of each object is
                                            // kept, and "empty" stands in for objects without one,
                                            // so positions stay aligned with currentSendingResult.
                                            listOfErrorObjects.add(errorObject.getEvent_type()[0]);
                                        } else {
                                            listOfErrorObjects.add("empty");
                                        }
                                    }

                                    serverResponse.setListOfObjects(listOfErrorObjects.toArray(new String[0]));
                                }

                            } else {
                                Timber.d(response.message());
                                // Without an error body there are no row IDs to act on. Code 0
                                // with the -1 marker leads to the code 0 branch, which never reads
                                // the IDs.
                                serverResponse = new ServerResponse(0, new long[]{-1});
                            }
                        }
                    }

                } catch (UnknownHostException e) {
                    Timber.d("Error: %s", e.getLocalizedMessage());
                    serverResponse = new ServerResponse(0, new long[]{-1});
                } catch (Exception e) {
                    Timber.d("Error: %s", e.getLocalizedMessage());
                    Timber.e(e);
                    serverResponse = new ServerResponse(0, new long[]{-1});
                }

                // serverResponse is null only when no token is stored. Codes are grouped by
                // integer division, so 200, 201 and 204 all give 2 and take the first branch,
                // while 0 gives 0 and falls through to the code 0 branch.
                if (serverResponse != null) {
                    //hier legitmationsfehler (401) kommt hierhin
                    if (serverResponse.getRespCode() / 100 == 2) {
                        //everything went fine so let us block the sent row IDs
                        long[] okList = serverResponse.getListOfRowIds();
                        if (okList.length > 0) {
                            Timber.d(" Last returned ID: %s", okList[okList.length - 1]);
                            // The emitted Boolean is ignored, and errors go to
                            // RxUtil.generalErrorHandler, the same as for the other database
                            // writes here.
                            DbRxJavaManipulator.getInstance().blockEventsObservable(okList, 3)
                                    .observeOn(Schedulers.io())
                                    .subscribe(aBoolean -> {
                                    }, e -> RxUtil.generalErrorHandler(e));
                            // With more still true, the next batch is sent. Once events is empty,
                            // the outer loop reads the database again, and the run ends when a
                            // read returns fewer than three rows.
                            more = true;
                        } else {
                            //okList is empty so nothing to block or invalidate
                            more = false;
                        }
                    } else if (serverResponse.getRespCode() == 400) {
                        //bad request, invalidate the problematic event
                        Timber.d(" Bad Request: %s", serverResponse.getRespCode());

                        long[] sentRowIds = serverResponse.getListOfRowIds();

                        // index of the first "Invalid pk" error message, 0 if there is none
                        int listIndexOfProblematicEvent = 0;
                        // For example, the messages "empty" and "Invalid pk ..." give index 1, so
                        // the second uploaded ID is invalidated. With no "Invalid pk" message, the
                        // first uploaded ID is invalidated.
                        String[] listOfObjects = serverResponse.getListOfObjects();
                        if (listOfObjects.length > 0) {
                            int i = 0;
                            for (String errorMessage : listOfObjects) {
                                if (errorMessage.contains("Invalid pk")) {
                                    listIndexOfProblematicEvent = i;
                                    Timber.d("object with index: %s", listIndexOfProblematicEvent);
                                    break;

                                }
                                i++;
                            }
                        }
                        if (sentRowIds.length > 0) {
                            //invalidated problematic event
                            Timber.d("we should invalidate event with id: %s", sentRowIds[listIndexOfProblematicEvent]);
                            long[] listOfProblematicEventIds = new long[1];
                            listOfProblematicEventIds[0] = sentRowIds[listIndexOfProblematicEvent];
                            DbRxJavaManipulator.getInstance().invalidateObservable(listOfProblematicEventIds)
                                    .observeOn(Schedulers.io())
                                    .subscribe(aBoolean -> {
                                    }, e -> RxUtil.generalErrorHandler(e));
                        }
                        more = false;

                        // Retry asks WorkManager to run this worker again later under its backoff
                        // policy. Only the one row above has been invalidated, and the rest of the
                        // batch is neither blocked nor invalidated here.
                        result = Result.retry();
                    } else if (serverResponse.getRespCode() == 401) {
                        // there is an auth problem, we need a new token
                        Timber.d(" Auth error: %s", serverResponse.getRespCode());
                        // let's remove all blocks, so we can send them later
                        removeBlockedForSending();
                        // call a worker to wake up and create a new token
                        AuthTokenWorker.triggerWork();
                        more = false;
                        result = Result.failure();
                    } else if (serverResponse.getRespCode() == 500) {
                        //let us remove all sendBlocks and abandon this sending-cycle
                        Timber.d(" Internal Server Error: %s", serverResponse.getRespCode());
                        removeBlockedForSending();
                        more = false;
                        result = Result.failure();
                    } else if (serverResponse.getRespCode() == 0) {
                        //nasty exception we know somethings went horriblie wrong
                        //let us remove all sendBlocks and abandon this sending-cycle
                        Timber.d(" Nasty exception... have to check! ");
                        removeBlockedForSending();
                        more = false;
                        result = Result.failure();
                    } else { // some other errors basically 4xx or 5xx reponse code types
                        //let us remove all sendBlocks and abandon this sending-cycle and come back later
                        Timber.d(" Other response code %s", serverResponse.getRespCode());
                        // This branch takes any other non-2xx code, such as 429.
                        removeBlockedForSending();
                        more = false;
                        result = Result.failure();
                    }
                } else {
                    more = false;
                }
                Timber.d("end of the loop");
            }
            Timber.d("end of the big loop");
        }
        // result is still null when the loops stopped without setting it, as when no token is
        // stored.
        if (result == null) {
            result = Result.success();
        }

        return result;

    }

    /* returns an array of the row IDs of the given events
     */
    private long[] getRowIds(List<MenthalEvent> sourceList) {
        // The IDs keep the order of sourceList.
        long[] rowIds = new long[sourceList.size()];
        int i = 0;
        for (MenthalEvent event : sourceList) {
            rowIds[i] = event.getId();
            i++;
        }
        return rowIds;
    }

    /**
     * Lifts the send block on all rows, not only those of this run. It is called from the 401,
     * 500, code 0 and other-code branches and from the too-few-rows exit.
     */
    private void removeBlockedForSending() {
        DbRxJavaManipulator.getInstance().removeAllBlocksObservable()
                .observeOn(Schedulers.io())
                .subscribe(aBoolean -> {
                }, e -> RxUtil.generalErrorHandler(e));
    }

    /**
     * Because the policy is KEEP, a periodic job already registered under the same name stays and
     * this request is dropped, so repeated calls do not reset the 30-minute schedule.
     */
    public static void setPeriodicWork() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(UploadWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(TAG_PERIODIC)
                .build();

        WorkManager.getInstance(MenthalApplication.getContext()).enqueueUniquePeriodicWork(
                uniqueWorkPeriodicName,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWorkRequest);
    }

    /**
     * Queues one upload 5 seconds out, once a network is connected. With KEEP, this call does
     * nothing while a one-time upload under the same name is still pending or running.
     */
    public static void triggerWork() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .addTag(TAG_ONCE)
                .build();

        WorkManager.getInstance(MenthalApplication.getContext()).enqueueUniqueWork(
                uniqueWorkOnceName,
                ExistingWorkPolicy.KEEP,
                oneTimeWorkRequest
        );
    }
}
