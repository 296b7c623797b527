/*
 * Shows a large hexagon that turns tip by tip while the stored scores of the last three days are
 * read from the database. It then fills three small hexagon images for those days and fills the
 * large one with today's score, which it computes from shared preferences. onResume resets the
 * rotation count and starts the query, the workers and the animation. The query result arrives on
 * the main thread in useData, which sets dataReceived, and the rotation loop in startAnimation
 * checks that flag after each turn. onPause disposes the query and frees the day bitmaps, so each
 * resume starts the sequence again.
 */
package open.menthal.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.interfaces.VoidProcedure;
import open.menthal.models.CachedEvent;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.MathStatisticsUtils;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;
import open.menthal.utils.ScoreUtils;
import open.menthal.view.HexagonView;
import open.menthal.view.helpers.AnimationHelper;
import open.menthal.view.helpers.HexagonHelper;
import open.menthal.view.helpers.SimpleAnimationListener;
import open.menthal.workers.HeartbeatWorker;
import open.menthal.workers.PreviousStatisticsWorker;
import open.menthal.workers.UploadWorker;

import org.joda.time.DateTime;

import timber.log.Timber;

public class MenthalScoreFragment extends Fragment {

    private HexagonView hexagonView;
    private Context mContext;
    /**
     * Counts the rotation steps across the whole sequence. It is static, so every instance of this
     * fragment shares one count; -1 means the next startAnimation call begins at 0.
     */
    private static int rotations = -1;
    /**
     * Set by useData and read by startAnimation after each turn. It is cleared before the
     * calculation animation, so the next resume waits for a new result.
     */
    boolean dataReceived = false;
    /**
     * Events for the three past days in sorted order. Only a non-empty query result replaces this
     * list, so an empty result keeps the previous one.
     */
    private List<CachedEvent> events = new ArrayList<>(3);
    private List<ImageView> pastDaysMenthalScoreIvs = new ArrayList<>(3);
    private List<TextView> pastDaysMenthalScoreTvs = new ArrayList<>(3);
    /**
     * Today's score from getScoreData, used as the fill of the large hexagon at the end of the
     * sequence.
     */
    private float todayScore = 0;
    TextView titleText;
    View titleLayout;
    private View scoreTable;
    /**
     * Holds a pixel value once it is read from the theme. startIndefiniteAnimation subtracts three
     * times this value from the screen height.
     */
    private int mActionBarSize = 48; // default to 48 as fallback
    /**
     * Holds the running query. clear() in onPause disposes it but leaves the container usable for
     * the next resume, which dispose() would not.
     */
    private CompositeDisposable compositeSubscription = new CompositeDisposable();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the application context, not the activity, for the fonts, preferences and strings
        // read later.
        mContext = context.getApplicationContext();
        getActionBarSize();
    }

    /**
     * Reads android.R.attr.actionBarSize from the activity theme as a pixel dimension. If the
     * activity is null, the NullPointerException is logged and the 48 fallback stays.
     */
    private void getActionBarSize(){
        try {
            TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});
            mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            // Styled attribute arrays must be recycled once the value has been read.
            styledAttributes.recycle();
        } catch (NullPointerException e){
            Timber.e(e); // using fallback
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Lets the fragment add the info menu item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(
                R.layout.fragment_menthal_score, container, false);
        titleText = rootView.findViewById(R.id.menthal_score_title);
        titleText.setTypeface(FontsUtils.LATO_LIGHT(mContext));
        scoreTable = rootView.findViewById(R.id.scoreTable);
        hexagonView = rootView.findViewById(R.id.hexagon);
        titleLayout = rootView.findViewById(R.id.ms_title);
        // List order is oldest day first. Index 0 is three days ago, so the indices match i in
        // startCalculationAnimation. A recreated view replaces the views of the earlier one.
        pastDaysMenthalScoreIvs.clear();
        pastDaysMenthalScoreTvs.clear();
        pastDaysMenthalScoreIvs.add((ImageView) rootView.findViewById(R.id.iv_three_days_ago));
        pastDaysMenthalScoreIvs.add((ImageView) rootView.findViewById(R.id.iv_two_days_ago));
        pastDaysMenthalScoreIvs.add((ImageView) rootView.findViewById(R.id.iv_one_days_ago));
        pastDaysMenthalScoreTvs.add((TextView) rootView.findViewById(R.id.tv_three_days_ago));
        pastDaysMenthalScoreTvs.add((TextView) rootView.findViewById(R.id.tv_two_days_ago));
        pastDaysMenthalScoreTvs.add((TextView) rootView.findViewById(R.id.tv_one_day_ago));
        for (TextView tv : pastDaysMenthalScoreTvs) {
            tv.setTypeface(FontsUtils.LATO_LIGHT(mContext));
        }
        // Fades the whole root view in from transparent over one second.
        makeViewVisible(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the past-days table until startCalculationAnimation fades it in.
        scoreTable.setVisibility(View.INVISIBLE);
        // Reset before makeRequest and startIndefiniteAnimation, so the rotation loop counts from
        // 0 on every resume.
        rotations = -1;
        makeRequest();
        triggerJobs();
        startIndefiniteAnimation();
        MenthalApplication.recordMenthalUsage(getClass().getCanonicalName());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (compositeSubscription.size() > 0)
            compositeSubscription.clear();

        // Stops any animation still running on the hexagon.
        hexagonView.clearAnimation();
        // Bitmaps from the previous run are taken off their views and freed, so a paused view
        // that is still shown draws none of them. startCalculationAnimation sets new ones on the
        // next resume.
        recycleBitmaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void makeRequest() {
        Calendar c = Calendar.getInstance();
        // Truncates the current local time to midnight. until is the start of today and from is
        // three days earlier, so today's events fall outside the window. For example, on a resume
        // in the afternoon of the 15th, the window runs from the 12th at 00:00 to the 15th at
        // 00:00.
        Calendar d = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        long until = d.getTimeInMillis();
        d.add(Calendar.DAY_OF_MONTH, -3);
        long from = d.getTimeInMillis();
        Timber.d("make request");
        // Asks for events of type 1099 in that window. Results go to useData on the main thread,
        // and errors go to RxUtil.generalErrorHandler.
        Disposable eventsSubscription =  DbRxJavaManipulator.getInstance().getCachedEventsWithTimeConstraintObservable(10, new String[]{String.valueOf(1099)}, from, until)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::useData, e-> RxUtil.generalErrorHandler(e));
        compositeSubscription.add(eventsSubscription);
    }

    /**
     * Sizes the hexagon from the screen height minus three action bar heights, then starts the
     * rotation loop. For example, a 1920 px screen with a 168 px bar gives 1416 px, an 849 px
     * square hexagon and 424.8 px text.
     */
    public void startIndefiniteAnimation(){

        int heightInPixels = getResources().getDisplayMetrics().heightPixels;
        int realHeightInPixels = heightInPixels - mActionBarSize * 3;
        hexagonView.setRealHeight(realHeightInPixels);
        hexagonView.setWidth((int)(realHeightInPixels*0.6f));
        hexagonView.setHeight((int)(realHeightInPixels*0.6f));
        hexagonView.setTextSize(realHeightInPixels*0.3f);
        hexagonView.setTypeface(FontsUtils.LATO_THIN(mContext));
        hexagonView.setSymbolTypeface(FontsUtils.SYMBOL_FONT(mContext));
        startAnimation();
    }

    /**
     * Runs one step of the waiting loop. Each rotateToNextTip callback calls this method again, so
     * the hexagon keeps turning and the title cycles its dots. The loop ends when useData has set
     * dataReceived or the count reaches 5, whichever comes first, and then hands over to
     * startCalculationAnimation.
     */
    private void startAnimation(){
        // The count goes up before the activity check, so a call after detach still advances it.
        ++rotations;
        // Once the fragment has no activity, no further turn is started, so the loop stops here.
        if(getActivity() == null)
            return;
        if(dataReceived || rotations >= 5) {
            if(rotations == 5) {
                titleText.setText("Analyzing " + getDots(rotations));
                dataReceived = false;
                startCalculationAnimation();
            } else {
                titleText.setText("Analyzing " + getDots(rotations));
                dataReceived = false;
                startCalculationAnimation();
            }
        } else {
            // getDots turns the count into one, two or three dots; at count 2 the title reads
            // "Analyzing ...".
            titleText.setText("Analyzing " + getDots(rotations));
            hexagonView.rotateToNextTip(new VoidProcedure() {
                @Override
                public void apply() {
                    startAnimation();
                }
            });
        }

    }

    /**
     * Takes each past-day bitmap off its view before recycling it, so no view is left drawing a
     * recycled bitmap. Drawables that are not a BitmapDrawable are left alone, and any exception
     * is logged rather than thrown.
     */
    private void recycleBitmaps(){
        try {
            for (int i=0; i<3; ++i) {
                Drawable d = pastDaysMenthalScoreIvs.get(i).getDrawable();
                if (d instanceof BitmapDrawable) {
                    pastDaysMenthalScoreIvs.get(i).setImageDrawable(null);
                    ((BitmapDrawable) d).getBitmap().recycle();
                }
            }
        } catch (Exception e){
            Timber.e(e);
        }
    }

    /**
     * Fills the three past-day hexagons, then turns the large hexagon two more tips while changing
     * its symbol. At the end it fades the title to "SCORE", shows the score table and fills the
     * large hexagon with todayScore.
     */
    public void startCalculationAnimation(){
        // A single iterator walks the events across all three days, so each event can be used for
        // at most one day.
        ListIterator<CachedEvent> iterator = this.events.listIterator();
        for (int i=0; i<3; ++i){
            // This holds the short weekday name of the day 3-i days back.
            String dayName = new DateTime().minusDays(3-i).toString("EE");
            // match events to the past days by weekday name
            Float score = 0f;
            // Takes the next event. If its weekday differs from this day, the iterator steps back
            // so the same event is tried against the following day. For example, with events only
            // for two days ago and one day ago, i=0 finds no match and keeps score 0, i=1 matches
            // the first event and i=2 matches the second.
            if (iterator.hasNext()) {
                CachedEvent cachedEvent = iterator.next();
                if (dayName.equals((new DateTime(cachedEvent.getTime()).toString("EE")))) {
                    // The stored value is parsed as a float and scaled by 100 before it is drawn.
                    score = Float.parseFloat(cachedEvent.getValue());
                }
                else if (iterator.hasPrevious())
                    iterator.previous();
            }
            ImageView imageView = pastDaysMenthalScoreIvs.get(i);
            pastDaysMenthalScoreTvs.get(i).setText(dayName);
            try {
                float density = getResources().getDisplayMetrics().density;
                // Converts 64 dp to pixels with rounding. At density 2.0 this gives 128.5, which
                // is truncated to 128 px.
                int px = (int)(64*density + 0.5f);
                imageView.setImageBitmap(new HexagonHelper().makeHexagonBitmap(mContext, score * 100, px, px));
            } catch (Exception e){
                // When the bitmap fails, the view is left unchanged and the error is only logged.
                Timber.e("Exception in setImageBitmap: %s", e.getMessage());
            }
        }
        scoreTable.invalidate();
        // Advances the count so the dots keep cycling during the two closing turns.
        ++rotations;
        hexagonView.setSymbolText("\"");
        hexagonView.rotateToNextTip(new VoidProcedure() {
            @Override
            public void apply() {
                hexagonView.setSymbolText(",");
                titleText.setText("Analyzing " + getDots(rotations));
                hexagonView.rotateToNextTip(new VoidProcedure() {
                    @Override
                    public void apply() {
                        // Reset so that any later loop starts from 0.
                        rotations = -1;
                        Animation disappearAnimation = AnimationHelper.fadeOut(500, 0);
                        disappearAnimation.setAnimationListener(new SimpleAnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                super.onAnimationStart(animation);
                                // The title text switches when the fade-out starts. The title
                                // layout is then faded back in with the brain icon shown.
                                titleText.setText("SCORE");
                                TextView brainIcon = titleLayout.findViewById(R.id.brain);
                                brainIcon.setTypeface(FontsUtils.SYMBOL_FONT(getActivity()));
                                brainIcon.setVisibility(View.VISIBLE);
                                titleLayout.startAnimation(AnimationHelper.fadeIn(0, 500, 500));
                            }
                        });
                        titleLayout.startAnimation(disappearAnimation);
                        // The score table fade-in and the large hexagon fill run alongside the
                        // title fade.
                        makeViewVisible(scoreTable);
                        hexagonView.animateFill(todayScore, 500);

                    }
                });
            }
        });
    }

    /**
     * Receives the query result on the main thread. A null or empty result keeps the earlier
     * events. In every case today's score is recomputed and dataReceived is set, and the rotation
     * loop picks this up at the end of its current turn.
     */
    private void useData(List<CachedEvent> data){
        Timber.d("useData");
        if(data != null && data.size() > 0) {
            // startCalculationAnimation walks this list once from its start, so the events must
            // come in the same order as the days, oldest first.
            Collections.sort(data);
            events = data;
        }
        getScoreData();
        dataReceived = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.info_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The info item is consumed by opening the description dialog; all other items go to the
        // superclass.
        if(id == R.id.action_info){
            createInfoDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a cancelable dialog with the score title and description. The OK listener is empty
     * because AlertDialog buttons dismiss the dialog themselves.
     */
    private void createInfoDialog(){
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(mContext.getString(R.string.menthal_score_info_title))
                .setMessage(mContext.getString(R.string.menthal_score_description))
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Starts the view fully transparent, makes it visible and fades it in over 1000 ms. A null
     * view is only logged.
     */
    private void makeViewVisible(View viewDescribed){
        try {
            viewDescribed.setAlpha(0f);
            viewDescribed.setVisibility(View.VISIBLE);
            viewDescribed.animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .setListener(null);
        } catch (NullPointerException e){
            Timber.e(e);
        }
    }

    /**
     * Maps the count modulo 3 to a three-character dot string padded with spaces. 0 gives one dot,
     * 1 gives two and 2 gives three; negative remainders fall to the default.
     */
    private String getDots(int rotations){
        switch (rotations % 3){
            case 1: return ".. ";
            case 2: return "...";
            default: return ".  ";
        }
    }

    /**
     * Reads today's counters from preferences, where each key is today's prefix plus an event
     * code, and computes todayScore. The two length values are kept only when positive, then
     * outliers are removed and the average is rounded up. For example, lengths 3 and 6 average to
     * 4.5 and give 5 if both survive; with no positive length the duration stays 0.
     */
    private void getScoreData(){
        SharedPreferences prefs = mContext.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        int callsOut = prefs.getInt(PreferencesNames.getTodayPreference() + "1005", 0);
        int durationsLength1 = prefs.getInt(PreferencesNames.getTodayPreference() + "132" + "length", 0);
        int durationsLength2 = prefs.getInt(PreferencesNames.getTodayPreference() + "133" + "length", 0);

        ArrayList<Integer> durationsLength = new ArrayList<>();
        if (durationsLength1>0) durationsLength.add(durationsLength1);
        if (durationsLength2>0) durationsLength.add(durationsLength2);

        // Screen unlocks are passed to the score as 0.
        int savedScreenUnlocks = 0, durationSize = 0;
        if(durationsLength.size()>0) {
            durationSize = (int) Math.ceil(MathStatisticsUtils.average(MathStatisticsUtils.removeOutliersPercentage(durationsLength)));
        }

        Timber.d("got score data: %s", durationSize);
        todayScore = ScoreUtils.calculateScore(durationSize, savedScreenUnlocks, 0, callsOut);
    }

    /**
     * Each resume calls triggerWork on the upload, previous-statistics and heartbeat workers.
     */
    private void triggerJobs(){
        UploadWorker.triggerWork();
        PreviousStatisticsWorker.triggerWork();
        HeartbeatWorker.triggerWork();
    }
}
