/*
 * Shows the quiz outcome from the question items passed in its arguments: it counts answered and
 * correctly answered items and picks a rated message from the correct share. It also draws a
 * two-slice pie chart of correct versus wrong answers, with the percentage in the centre. onCreate
 * reads the arguments; onCreateView inflates a portrait or landscape layout, stops the parent
 * player's speech, then calls initData, which needs chart and resultText bound first.
 */
package com.bravolor.mainmodel.helper.training;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class QuizResult extends Fragment implements View.OnClickListener {

    public static final String TAG = "quiz_preview";

    PieChart chart;
    TextView resultText;
    // db
    DatabaseHelper databaseHelper;
    // items
    ArrayList<QuestionItem> questionItems;

    /**
     * The items are passed as they stand; their answered and correct flags drive the whole
     * summary.
     */
    public static QuizResult newInstance (ArrayList<QuestionItem> questionItems, int currentIndex) {
        QuizResult quizResult = new QuizResult();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("question_items", questionItems);
        bundle.putInt("current_index", currentIndex);
        quizResult.setArguments(bundle);
        return quizResult;
    }

    /**
     * With no items, the views are left as inflated.
     */
    private void initData () {
        if (questionItems == null)
            return;

        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        // The two counters are independent: an item counts as correct by its own flag, whether or
        // not it is marked answered.
        int correct = 0, answered = 0;
        for (QuestionItem questionItem : this.questionItems) {
            if (questionItem.isAnswered())
                answered++;
            if (questionItem.isCorrectAnswered())
                correct++;
        }
        // Example: 9 correct of 12 answered gives 0.75, below 0.76 but at least 0.46, so the
        // average message is chosen. With nothing answered, 0/0 is NaN, every comparison is false,
        // and the poor-result message is chosen.
        float percentage = correct / (float) answered;
        String message = percentage >= 0.96f ? getString(R.string.flashcard_finished) + "<br><br><font color=\"#5BA845\">"+ getString(R.string.flascard_excellent_result) + "</font>" :
                (percentage >= 0.86f ? getString(R.string.flashcard_finished) + "<br><font color=\"#5BA845\">" + getString(R.string.flashcard_very_good_result) + "</font>" :
                        (percentage >= 0.76f ? getString(R.string.flashcard_finished) + "<br><br><font color=\"#5BA845\">" + getString(R.string.flashcard_good_result) + "</font>" :
                                (percentage >= 0.46 ? getString(R.string.flashcard_finished) + "<br><br><font color=\"#5BA845\">" + getString(R.string.flashcard_average_result) + "</font>" : getString(R.string.flashcard_finished) + "<br><br><font color=\"#5BA845\">" + getString(R.string.flashcard_poor_result) + "</font>")));
        resultText.setText(Html.fromHtml(message));
        // The message is set before this check, so a quiz with no answers still shows text while
        // the chart is hidden.
        if (answered == 0) {
            chart.setVisibility(View.GONE);
            return;
        }
        // Scaled to a percentage and formatted with at most two decimals; for example, 2 of 3
        // gives "66.67%".
        percentage *= 100;
        DecimalFormat format=new DecimalFormat("#.##");
        String resultPerc = format.format(percentage);
        chart.setCenterText(Html.fromHtml(resultPerc + "%"));
        // Two slices: correct answers, then wrong ones computed as answered minus correct, with
        // entry data 0 and 1.
        pieEntries.add(new PieEntry(correct, getString(R.string.quiz_correct_answer), 0));
        pieEntries.add(new PieEntry(answered - correct, getString(R.string.quiz_wrong_answer), 1));
        PieDataSet pieDataSet = new PieDataSet(pieEntries, "");

        pieDataSet.setDrawIcons(false);

        pieDataSet.setSliceSpace(3f);
        pieDataSet.setIconsOffset(new MPPointF(0, 40));
        pieDataSet.setSelectionShift(5f);

        // Colors are applied to the slices in order, so the first color marks the correct slice
        // and the second the wrong one.
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(getContext(), R.color.primary_color_9));
        colors.add(ContextCompat.getColor(getContext(), R.color.primary_color_10));
        colors.add(Helper.getColorFromAttr(getContext(), R.attr.colorAccent));

        pieDataSet.setColors(colors);

        PieData pieData = new PieData(pieDataSet);
        // Slice values are drawn with zero decimals, as whole answer counts.
        pieData.setValueFormatter(new DefaultValueFormatter(0));
        pieData.setValueTextSize(15f);
        pieData.setValueTextColor(Color.WHITE);
        chart.setDrawEntryLabels(false);
        chart.setCenterTextSize(16f);
        chart.setData(pieData);

        chart.getDescription().setEnabled(false);


        chart.invalidate();
        // The chart is redrawn, then animated on both axes for 2000 ms each.
        chart.animateXY(2000, 2000);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.questionItems = getArguments().getParcelableArrayList("question_items");
            // get current index
            int currentIndex = getArguments().getInt("current_index");
        }
        this.databaseHelper = DatabaseHelper.newInstance(getContext(), null);

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A rotation value of 1 selects the landscape layout.
        View view;
        // landscape layout
        if (Configuration.getRotation(getContext()) == 1)
            view = inflater.inflate(R.layout.quiz_result_land, null);
        else
            view = inflater.inflate(R.layout.quiz_result, null);

        chart = view.findViewById(R.id.chart);
        // Bound before initData, which writes to both views. When nested, the parent fragment is
        // cast to QuizPlayer to stop its speech.
        resultText = view.findViewById(R.id.result_text_view);

        // stop speechEngine
        if (getParentFragment() != null)
            ((QuizPlayer)getParentFragment()).stopSpeakEngine();

        // init flashcard data
        initData();
        return view;
    }
}
