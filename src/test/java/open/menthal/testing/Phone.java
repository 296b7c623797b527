package open.menthal.testing;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import open.menthal.communication.security.MurmurasSSLClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import studyserver.StudyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone around the app under Robolectric: it launches the activities the app starts,
 * runs the work the app hands to the job scheduler, lets time pass, and reads and taps the
 * screen. A settled phone has finished the app's queued database work. One study-server stand-in
 * serves the whole run.
 */
public class Phone {

    private static StudyServer server;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * A phone with a fresh app process: the app's singletons of an earlier test are dropped.
     */
    public Phone() {
        // As on a phone's runtime; Retrofit then hands its callbacks to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        startServer();
        forget("open.menthal.database.DbRxJavaManipulator", "mInstance", "mDbEventsAdapter", "mScheduler");
        forget("open.menthal.database.EventsDbAdapter", "instance");
        forget("open.menthal.utils.MurmurasPrefManager", "instance");
        forget("open.menthal.utils.TodayDataChecker", "instance");
        forget("open.menthal.utils.CryptoUtils", "mInstance");
        forget("open.menthal.utils.EventQueue", "instance");
        forget("open.menthal.trackers.TrackerRunner", "instance");
        forget("org.greenrobot.eventbus.EventBus", "defaultInstance");
        RxJavaPlugins.reset();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        synchronized (RecordingJobScheduler.ENQUEUED) {
            RecordingJobScheduler.ENQUEUED.clear();
        }
    }

    public static synchronized StudyServer server() {
        startServer();
        return server;
    }

    private static synchronized void startServer() {
        if (server == null) {
            server = new StudyServer(8765, 3_600_000L);
            try {
                server.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Taps the app's icon: sends the manifest's launcher intent and starts what it resolves to.
     */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo resolved = app().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(launcher);
    }

    public Activity start(Intent intent) {
        show(intent);
        settle();
        return screen();
    }

    /**
     * The activity on screen: the newest one that is not finishing.
     */
    public Activity screen() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Lets the given time pass on the phone's clock, then lets everything due run out.
     */
    public void waitFor(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    /**
     * Runs what is due until nothing is left: the main thread's messages, the work enqueued for the
     * app's job services, the app's HTTP calls, the activities it started and those it finished.
     */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean progressed = runEnqueuedWork();
            awaitDatabase();
            progressed |= awaitHttp();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    progressed |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                show(started);
                progressed = true;
            }
            progressed |= closeFinished();
            if (!progressed && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /**
     * Takes the finished activities off the screen, as the system does, and resumes the one that is
     * then on top.
     */
    private boolean closeFinished() {
        boolean closed = activities.removeIf(controller -> {
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                return false;
            }
            if (!activity.isDestroyed()) {
                if (activity.isResumed()) {
                    controller.pause();
                }
                controller.stop().destroy();
            }
            return true;
        });
        if (closed && screen() != null && !screen().isResumed()) {
            activities.get(activities.size() - 1).resume();
        }
        return closed;
    }

    private void show(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : activities) {
                    if (!controller.get().isDestroyed()) {
                        controller.pause().stop().destroy();
                    }
                }
                activities.clear();
            } else if (screen() != null) {
                activities.get(activities.size() - 1).pause();
            }
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            // an activity of another app, e.g. the system settings: nothing to show here
        }
    }

    /**
     * Runs each piece of work enqueued for a JobIntentService in a fresh instance of the service,
     * as the job scheduler does.
     */
    private boolean runEnqueuedWork() {
        boolean ran = false;
        while (true) {
            Object[] next;
            synchronized (RecordingJobScheduler.ENQUEUED) {
                next = RecordingJobScheduler.ENQUEUED.poll();
            }
            if (next == null) {
                return ran;
            }
            ran = true;
            JobInfo job = (JobInfo) next[0];
            Intent work = ((JobWorkItem) next[1]).getIntent();
            try {
                Class<?> type = Class.forName(job.getService().getClassName());
                @SuppressWarnings("unchecked")
                Object service = Robolectric.buildService((Class<android.app.Service>) type).create().get();
                Method onHandleWork = type.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The database runs its work one task after another on one thread: once a task queued now
     * has run, everything queued before it has too.
     */
    private static void awaitDatabase() {
        try {
            Field field = Class.forName("open.menthal.database.DbRxJavaManipulator").getDeclaredField("mScheduler");
            field.setAccessible(true);
            io.reactivex.Scheduler scheduler = (io.reactivex.Scheduler) field.get(null);
            if (scheduler != null) {
                java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
                scheduler.scheduleDirect(done::countDown);
                done.await();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean awaitHttp() {
        okhttp3.Dispatcher dispatcher = MurmurasSSLClient.getInstance(app()).getMurmurasOkHttpClient().dispatcher();
        boolean waited = false;
        long deadline = System.currentTimeMillis() + 20_000;
        while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            waited = true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return waited;
    }

    /**
     * The texts shown on the screen, and in a dialog shown over it.
     */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        collectTexts(screen().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Taps the shown view, in a dialog first, then on the screen, whose text is the given one; a
     * list row is tapped as its row.
     */
    public void tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        if (dialog != null && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) {
            view = find(screen().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new IllegalArgumentException("Nothing shows \"" + text + "\" on " + screen());
        }
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /**
     * Types the text into the field with the given id name, replacing what it held.
     */
    public void type(String idName, String text) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        ((TextView) screen().findViewById(id)).setText(text);
        settle();
    }

    /**
     * Picks the options menu item with the given title.
     */
    public void menu(String title) {
        android.view.Menu menu = shadowOf(screen()).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen().onOptionsItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("No menu item \"" + title + "\" on " + screen());
    }

    /**
     * Taps the action bar's Up.
     */
    public void up() {
        screen().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        settle();
    }

    public void back() {
        screen().onBackPressed();
        settle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void forget(String className, String... fields) {
        for (String field : fields) {
            set(className, field, null);
        }
    }

    private static void set(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the screen's navigation drawer as its home button does, taps the entry with the given
     * text (scrolling the drawer's list to its end when the entry lies below) and lets the drawer
     * slide shut. Robolectric draws no frames, so the drawer's slides are run here frame by frame.
     */
    public void drawer(String text) {
        ViewGroup layout = screen().findViewById(app().getResources().getIdentifier("drawer_layout", "id", app().getPackageName()));
        screen().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        slide(layout);
        if (find(layout, text) == null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof android.widget.AbsListView) {
                    android.widget.AbsListView list = (android.widget.AbsListView) layout.getChildAt(i);
                    list.setSelection(list.getCount() - 1);
                }
            }
            settle();
        }
        tap(text);
        slide(layout);
    }

    private void slide(View layout) {
        for (int frame = 0; frame < 100; frame++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
        settle();
    }
}
