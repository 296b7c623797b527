/*
 * Validates and submits a twenty-question form made of radio groups whose buttons carry numeric
 * tags, plus one free-text age field. submitQuestionnaire checks the questions in order and stops
 * at the first unanswered one, scrolling its heading into view and showing a toast with its
 * number. When every answer is present, the answers are stored as one event through writeToFile,
 * which also starts EventQueueIntentService to send queued events. computeBigFive then turns ten
 * of the answers into five scores, and writeBigFive saves them to shared preferences. Nothing is
 * stored unless all twenty questions pass.
 */
package open.menthal.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.database.DbRxJavaManipulator;
import open.menthal.services.EventQueueIntentService;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.RxUtil;

import timber.log.Timber;

public class QuestionnaireViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);
        // actionBar comes from BaseActivity; its height is also subtracted when scrolling to an
        // unanswered question.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.questionnaire);
    }

    /**
     * The clicked view is used only to reach the root content view for the scroll calculation.
     * Answers are appended to answers in question order: indices 0 to 10 from the first group, 11
     * to 16 from the second, 17 the age, 18 gender and 19 main device. Both the stored event and
     * computeBigFive rely on this order.
     */
    public void submitQuestionnaire(View view) {

        // Each radio group here must line up with the heading at the same index in resTextView,
        // which is the view scrolled to when that group has no answer.
        int[] resQuestionsBigFive = {R.id.radioGroupQ1, R.id.radioGroupQ2, R.id.radioGroupQ3, R.id.radioGroupQ4,
                R.id.radioGroupQ5, R.id.radioGroupQ6, R.id.radioGroupQ7, R.id.radioGroupQ8, R.id.radioGroupQ9,
                R.id.radioGroupQ10, R.id.radioGroupQ11};
        int[] resQuestionsMHC = {R.id.radioGroupQ12, R.id.radioGroupQ13, R.id.radioGroupQ14, R.id.radioGroupQ15,
                R.id.radioGroupQ16, R.id.radioGroupQ17};
        // There are twenty headings, one per question; the three single questions at the end use
        // indices 17, 18 and 19.
        int[] resTextView = {R.id.questionnaire_q1, R.id.questionnaire_q2, R.id.questionnaire_q3, R.id.questionnaire_q4,
                R.id.questionnaire_q5, R.id.questionnaire_q6, R.id.questionnaire_q7, R.id.questionnaire_q8,
                R.id.questionnaire_q9, R.id.questionnaire_q10, R.id.questionnaire_q11, R.id.questionnaire_q12,
                R.id.questionnaire_q13, R.id.questionnaire_q14, R.id.questionnaire_q15, R.id.questionnaire_q16,
                R.id.questionnaire_q17, R.id.questionnaire_q18, R.id.questionnaire_q19, R.id.questionnaire_q20};

        List<Integer> answers = new ArrayList<>();
        ArrayList<String> eventArray = new ArrayList<>();

        int id;

        final ScrollView mainScrollView = findViewById(R.id.questionnaireScrollView);

        // Each checked button's tag must hold an integer string; Integer.valueOf throws
        // NumberFormatException otherwise, and this loop does not catch it.
        for (int i = 0; i < resQuestionsBigFive.length; i++) {
            RadioGroup rbsgroup = findViewById(resQuestionsBigFive[i]);
            id = rbsgroup.getCheckedRadioButtonId();

            // getCheckedRadioButtonId returns -1 when no button in the group is checked.
            if (id != -1) {
                RadioButton rBtn = findViewById(id);
                answers.add(Integer.valueOf(rBtn.getTag().toString()));
                Timber.d("getTag: " + rBtn.getTag().toString() +
                        " loop index: " + i);
            } else {
                // Scroll view to unanswered question.
                try {
                    final View activityRootView = view.getRootView().findViewById(android.R.id.content);

                    TextView unAnsweredQuestion = findViewById(resTextView[i]);
                    int[] coordinates = new int[2];
                    unAnsweredQuestion.getLocationInWindow(coordinates);
                    int[] activityCoordinates = new int[2];
                    activityRootView.getLocationInWindow(activityCoordinates);
                    // The heading's window y minus the content root's window y minus the action
                    // bar height is the distance to scroll. For example, a heading at 1400,
                    // content at 80 and a bar of 168 give a relative scroll of 1152 pixels down
                    // from the current position.
                    final int y = (coordinates[1] - activityCoordinates[1] - actionBar.getHeight());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainScrollView.smoothScrollBy(0, y);
                        }
                    });
                } catch (NullPointerException e) {
                    // A missing view only costs the scroll; the toast below still tells the user
                    // which question is open.
                    Timber.e("NullPointerException " + e.getMessage());
                }

                // The number shown is one-based, so loop index 0 reports question 1.
                Toast.makeText(QuestionnaireViewActivity.this, getString(R.string.questionnaire_error_not_filled, (i + 1)),
                        Toast.LENGTH_SHORT).show();
                // Returning here discards answers and eventArray, so partial answers are never
                // stored.
                return;
            }
        }

        for(int i=0; i < resQuestionsMHC.length; i++) {
            RadioGroup rbsgroup = findViewById(resQuestionsMHC[i]);
            id = rbsgroup.getCheckedRadioButtonId();

            if (id != -1) {
                RadioButton rBtn = findViewById(id);
                answers.add(Integer.valueOf(rBtn.getTag().toString()));
                Timber.i("getTag: " + rBtn.getTag().toString() +
                        " loop index: " + i);
            } else {
                try {
                    final View activityRootView = view.getRootView().findViewById(android.R.id.content);

                    // The second group continues at heading index i + 11, right after the eleven
                    // headings of the first group.
                    TextView unAnsweredQuestion = findViewById(resTextView[i + 11]);
                    int[] coordinates = new int[2];
                    unAnsweredQuestion.getLocationInWindow(coordinates);
                    int[] activityCoordinates = new int[2];
                    activityRootView.getLocationInWindow(activityCoordinates);
                    final int y = (coordinates[1] - activityCoordinates[1] - actionBar.getHeight());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainScrollView.smoothScrollBy(0, y);
                        }
                    });
                } catch (NullPointerException e) {
                    Timber.e("NullPointerException " + e.getMessage());
                }

                // The question number shown is i + 12; for example, i = 2 reports question 14.
                Toast.makeText(QuestionnaireViewActivity.this, getString(R.string.questionnaire_error_not_filled, (i + 11 + 1)),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Age is free text, so emptiness is checked before parsing.
        EditText editAge = findViewById(R.id.editTextQ18);
        if (TextUtils.isEmpty(editAge.getText().toString())) {
            try {
                final View activityRootView = view.getRootView().findViewById(android.R.id.content);

                TextView unAnsweredQuestion = findViewById(resTextView[17]);
                int[] coordinates = new int[2];
                unAnsweredQuestion.getLocationInWindow(coordinates);
                int[] activityCoordinates = new int[2];
                activityRootView.getLocationInWindow(activityCoordinates);
                final int y = (coordinates[1] - activityCoordinates[1] - actionBar.getHeight());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainScrollView.smoothScrollBy(0, y);
                    }
                });
            } catch (NullPointerException e) {
                Timber.e("NullPointerException " + e.getMessage());
            }

            Toast.makeText(QuestionnaireViewActivity.this,
                    getString(R.string.questionnaire_error_not_filled, 18),
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            try
            {
                // Integer.valueOf accepts only an optional sign and decimal digits, so spaces or a
                // decimal point fall through to the catch below.
                answers.add(Integer.valueOf(editAge.getText().toString())); //converting string to integer
            }
            catch(NumberFormatException nfe)
            {
                // A fixed English suffix is appended to the localized message.
                Toast.makeText(QuestionnaireViewActivity.this, getString(R.string.questionnaire_error_not_filled, 18) + ". Value is not a number.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Gender is question 19; its check comes before the device check, so a missing gender is
        // reported first.
        RadioGroup rbgroupgender = findViewById(R.id.radioGroupQ19);
        id = rbgroupgender.getCheckedRadioButtonId();

        if (id != -1) {
            RadioButton rBtn = findViewById(id);
            answers.add(Integer.valueOf(rBtn.getTag().toString()));

            RadioGroup rbgroupdevice = findViewById(R.id.radioGroupQ20); //check for the main device before writing, otherwise the values would be written even if it is missing
            id = rbgroupdevice.getCheckedRadioButtonId();
            if (id != -1) {
                RadioButton rBtnDevice = findViewById(id);
                answers.add(Integer.valueOf(rBtnDevice.getTag().toString()));
                eventArray.add("1"); //first value in the event request is the ID of the questionnaire
                for (int i = 0; i < answers.size(); i++) {
                    Timber.d("answer " + i + " is: " + answers.get(i)); //write every answer in the eventArray
                    eventArray.add(answers.get(i).toString());
                }
                // 1200 is passed as the event's data type. The event holds 21 strings: the leading
                // "1", then the 20 answers in question order.
                writeToFile(1200, eventArray, "menthal/QuestionnaireViewActivity");

                //calculate personality
                computeBigFive(answers);

            } else {
                try {
                    final View activityRootView = view.getRootView().findViewById(android.R.id.content);

                    // Main device is question 20, so its heading index is 19; the gender failure
                    // path below uses index 18.
                    TextView unAnsweredQuestion = findViewById(resTextView[19]);
                    int[] coordinates = new int[2];
                    unAnsweredQuestion.getLocationInWindow(coordinates);
                    int[] activityCoordinates = new int[2];
                    activityRootView.getLocationInWindow(activityCoordinates);
                    final int y = (coordinates[1] - activityCoordinates[1] - actionBar.getHeight());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainScrollView.smoothScrollBy(0, y);
                        }
                    });
                } catch (NullPointerException e) {
                    Timber.e("NullPointerException " + e.getMessage());
                }

                Toast.makeText(QuestionnaireViewActivity.this, getString(R.string.questionnaire_error_not_filled, 20),
                        Toast.LENGTH_SHORT).show();
                return;
            }

        } else {
            try {
                final View activityRootView = view.getRootView().findViewById(android.R.id.content);

                TextView unAnsweredQuestion = findViewById(resTextView[18]);
                int[] coordinates = new int[2];
                unAnsweredQuestion.getLocationInWindow(coordinates);
                int[] activityCoordinates = new int[2];
                activityRootView.getLocationInWindow(activityCoordinates);
                final int y = (coordinates[1] - activityCoordinates[1] - actionBar.getHeight());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainScrollView.smoothScrollBy(0, y);
                    }
                });
            } catch (NullPointerException e) {
                Timber.e("NullPointerException " + e.getMessage());
            }

            Toast.makeText(QuestionnaireViewActivity.this, getString(R.string.questionnaire_error_not_filled, 19),
                    Toast.LENGTH_SHORT).show();
            return;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button goes back through onBackPressed, and other items fall through to
        // BaseActivity.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                super.onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores arrayValues as one event stamped with the current time in milliseconds, then asks
     * EventQueueIntentService to send queued events. The inserted id is ignored, and failures go
     * to RxUtil.generalErrorHandler, so an insert error does not prevent the service start.
     */
    private void writeToFile(int dataType, final ArrayList arrayValues, String senderName) {
        Timber.d(dataType + " " + arrayValues.toString());

        Context context = MenthalApplication.getContext().getApplicationContext();
        long calendarTime = Calendar.getInstance().getTimeInMillis();

        DbRxJavaManipulator.getInstance().createEventFromArrayListObservable(calendarTime, arrayValues, dataType)
                .observeOn(Schedulers.io())
                .subscribe(
                        insertedId -> {
                        },
                        t -> RxUtil.generalErrorHandler(t)
                );

        Intent intent = new Intent(context, EventQueueIntentService.class);
        // The extras are the command "send", a fixed sender string and priority 3;
        // EventQueueIntentService reads them.
        intent.putExtra("command", "send");
        intent.putExtra("sender", "menthal/QuestionnaireViewActivity");
        intent.putExtra("priority", 3);
        EventQueueIntentService.enqueueWork(context, intent);
    }

    /**
     * Each trait is the difference of two answers plus 6, read by position in answers, so the
     * first group's answers must sit at indices 0 to 9 in question order. For example, answers[5]
     * = 4 and answers[0] = 2 give extraversion 4 - 2 + 6 = 8, and equal answers give 6.
     */
    private void computeBigFive(List<Integer> answers) {
        //EXTRAVERSION = (answers[5] - answers[0]) + c
        int extraversion = answers.get(5) - answers.get(0) + 6;

        //NEUROTICISM = (answers[8] - answers[3]) + c
        int neuroticism = answers.get(8) - answers.get(3) + 6;

        //AGREEABLENESS = (answers[1] - answers[6]) + c
        int agreeableness = answers.get(1) - answers.get(6) + 6;

        //OPENNESS = (answers[9] - answers[4]) + c
        int openness = answers.get(9) - answers.get(4) + 6;

        //CONSCIENTIOUSNESS = (answers[7] - answers[2]) + c
        int conscientiousness = answers.get(7) - answers.get(2) + 6;

        // This order must match the indices writeBigFive reads: extraversion, neuroticism,
        // agreeableness, openness, conscientiousness.
        String[] bigfiveParameters = {String.valueOf(extraversion), String.valueOf(neuroticism), String.valueOf(agreeableness),
                String.valueOf(openness), String.valueOf(conscientiousness)};

        writeBigFive(bigfiveParameters);
    }

    /**
     * Scores are saved as strings in the personality preferences file, and a separate flag in the
     * main preferences file marks the questionnaire as done. Both use apply, so nothing here waits
     * for the disk write.
     */
    private void writeBigFive(String[] bigFiveParameters) {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences bigFivePref = context.getSharedPreferences(
                PreferencesNames.getPersonalityPreferences(), Context.MODE_PRIVATE);

        SharedPreferences.Editor bigFiveEditor = bigFivePref.edit();
        bigFiveEditor.putString(PreferencesNames.getPersonalityExtraversion(), bigFiveParameters[0]);
        bigFiveEditor.putString(PreferencesNames.getPersonalityNeuroticism(), bigFiveParameters[1]);
        bigFiveEditor.putString(PreferencesNames.getPersonalityAgreeableness(), bigFiveParameters[2]);
        bigFiveEditor.putString(PreferencesNames.getPersonalityOpenness(), bigFiveParameters[3]);
        bigFiveEditor.putString(PreferencesNames.getPersonalityConscientiousness(), bigFiveParameters[4]);
        bigFiveEditor.apply();

        // This flag is reached only after a full, valid submission, because every error path in
        // submitQuestionnaire returns before computeBigFive.
        sharedPref.edit().putBoolean(PreferencesNames.getQuestionnaireResults(), true).apply();
        Toast.makeText(QuestionnaireViewActivity.this, getString(R.string.questionnaire_complete),
                Toast.LENGTH_SHORT).show();
    }
}
