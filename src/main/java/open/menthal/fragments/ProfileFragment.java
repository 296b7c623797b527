/*
 * Shows a personality profile as a five-axis spider web chart with a labelled score for each
 * trait, read from the personality preferences file. onCreateView picks the intro text from the
 * questionnaire flag, finds the views and opens the preferences. Each onResume then rebuilds the
 * chart from the stored scores and cross-fades from the progress bar to the content. A stored
 * score of "0" counts as missing data and reveals the no-data text. Because initSpiderWebChart
 * uses the fields set in onCreateView, any lookup that failed there leaves them null for onResume.
 */
package open.menthal.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import open.menthal.MenthalApplication;
import open.menthal.R;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.PreferencesNames;
import open.menthal.utils.TitleValueEntity;
import open.menthal.view.SpiderWebChart;

import timber.log.Timber;

public class ProfileFragment extends Fragment {
    TextView tvArrowToMenu;
    TextView tvA;
    TextView tvE;
    TextView tvC;
    TextView tvN;
    TextView tvO;

    /**
     * Personality preferences file; each trait score is stored in it as a string.
     */
    SharedPreferences prefs;

    ViewGroup actualFeedback;
    SpiderWebChart spiderwebchart;

    TextView tvNoData;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        try {
            // The flag comes from the main preferences file, not the personality file, and reads
            // as false when it has never been written.
            Boolean questionnaireDone = getActivity().getApplicationContext().getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE).getBoolean(PreferencesNames.getQuestionnaireFinished(), false);
            tvNoData = view.findViewById(R.id.textViewNoData);

            if (questionnaireDone == false) {
                tvNoData.setText(getActivity().getResources().getString(R.string.no_personality_data));
            } else
                tvNoData.setText(getActivity().getApplicationContext().getString(R.string.questionnaire_analyzed));

            tvArrowToMenu = view.findViewById(R.id.arrow_to_menu);
            tvArrowToMenu.setTypeface(FontsUtils.SYMBOL_FONT(getActivity()));

            actualFeedback = view.findViewById(R.id.rest_personality);

            tvA= view.findViewById(R.id.tvAgreeablenessTitle);
            tvE = view.findViewById(R.id.tvExtraversionTitle);
            tvC = view.findViewById(R.id.tvConscientiousnessTitle);
            tvN = view.findViewById(R.id.tvNeuroticismTitle);
            tvO = view.findViewById(R.id.tvOpennessTitle);

            // If an earlier lookup throws a NullPointerException, prefs stays null and
            // initSpiderWebChart will fail in onResume.
            prefs = getActivity().getSharedPreferences(PreferencesNames.getPersonalityPreferences(), Context.MODE_PRIVATE);
        } catch (NullPointerException npe) {
            Timber.e("Exception " + npe.getMessage());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MenthalApplication.recordMenthalUsage(this.getClass().getCanonicalName());

        // Runs on every resume; each title is set from its plain text, so it carries one " x/10"
        // suffix, e.g. "Openness 7/10".
        initSpiderWebChart();
        View spinner = getView().findViewById(R.id.progressBar);
        showContentOrLoadingIndicator(getView().findViewById(R.id.data_layout), spinner);
    }

    /**
     * Init spider web chart
     */
    private void initSpiderWebChart() {
        spiderwebchart = getView().findViewById(R.id.spiderwebchart);


        // The chart takes a list of series; only one series, holding the five traits, is ever
        // added.
        List<List<TitleValueEntity>> dataArray = new ArrayList<List<TitleValueEntity>>();

        List<TitleValueEntity> data = new ArrayList<TitleValueEntity>();

        // "0" is both the default for a missing key and the value treated as no data, so an absent
        // score and a stored zero look the same here.
        String extraversion = prefs.getString(PreferencesNames.getPersonalityExtraversion(), "0");
        if (extraversion.equals("0")){
            tvNoData.setVisibility(View.VISIBLE);
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            boolean hasMenuKey = config.hasPermanentMenuKey();
            // The arrow is shown only on devices without a permanent menu key, and only when
            // extraversion is missing.
            if(!hasMenuKey) {
                tvArrowToMenu.setVisibility(View.VISIBLE);
            }
        }


        // Float.valueOf needs a numeric string, e.g. "7" gives 7.0; the axes are added in the
        // order extraversion, agreeableness, conscientiousness, openness, neuroticism.
        data.add(new TitleValueEntity(getString(R.string.tvExtraversionTitleShort), Float.valueOf(extraversion)));
        tvE.setText(getString(R.string.tvExtraversionTitle) + getNumber(extraversion));

        String agreeableness = prefs.getString(PreferencesNames.getPersonalityAgreeableness(), "0");
        if (agreeableness.equals("0")){
            tvNoData.setVisibility(View.VISIBLE);
        }
        data.add(new TitleValueEntity(getString(R.string.tvAgreeablenessTitleShort), Float.valueOf(agreeableness)));
        tvA.setText(getString(R.string.tvAgreeablenessTitle) + getNumber(agreeableness));

        String conscientiousness = prefs.getString(PreferencesNames.getPersonalityConscientiousness(), "0");
        if (conscientiousness.equals("0")){
            tvNoData.setVisibility(View.VISIBLE);
            // Only a missing conscientiousness score also hides the rest_personality group.
            actualFeedback.setVisibility(View.GONE);
        }
        data.add(new TitleValueEntity(getString(R.string.tvConscientiousnessTitleShort),Float.valueOf(conscientiousness)));
        tvC.setText(getString(R.string.tvConscientiousnessTitle) + getNumber(conscientiousness));

        String openness = prefs.getString(PreferencesNames.getPersonalityOpenness(), "0");
        if (openness.equals("0")){
            tvNoData.setVisibility(View.VISIBLE);
        }
        data.add(new TitleValueEntity(getString(R.string.tvOpennessTitleShort),Float.valueOf(openness)));
        tvO.setText(getString(R.string.tvOpennessTitle) + getNumber(openness));

        String neuroticism = prefs.getString(PreferencesNames.getPersonalityNeuroticism(), "0");
        if (neuroticism.equals("0")){
            tvNoData.setVisibility(View.VISIBLE);
        }
        data.add(new TitleValueEntity(getString(R.string.tvNeuroticismTitleShort), Float.valueOf(neuroticism)));
        tvN.setText(getString(R.string.tvNeuroticismTitle) + getNumber(neuroticism));

        dataArray.add(data);
        spiderwebchart.setData(dataArray);
        spiderwebchart.setLatitudeNum(5);
    }

    public String getNumber(String value) {
        // Builds the score suffix, e.g. "3.5" gives " 3.5/10".
        return " " + value + "/10";
    }

    private void showContentOrLoadingIndicator(View content, final View loadingIndicator) {

        // The same long animation duration is used for both fades, so content and progress bar
        // finish together.
        int animationTime = getResources().getInteger(android.R.integer.config_longAnimTime);

        try {
            // Alpha is zeroed before the view is made visible, so it never appears at full opacity
            // before the fade starts.
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            content.animate().alpha(1f).setDuration(animationTime).setListener(null);

            loadingIndicator.animate().alpha(0f).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Setting GONE at the end removes the faded indicator from layout instead of
                    // leaving an invisible view in place.
                    loadingIndicator.setVisibility(View.GONE);
                }
            });


        } catch (NullPointerException ex) {
            Timber.e(ex.getMessage());
        }
    }

}
