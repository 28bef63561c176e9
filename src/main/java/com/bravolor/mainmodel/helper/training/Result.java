/*
 * Shows the end-of-session summary for a flashcard run. onCreate reads the item list from the
 * fragment arguments. onCreateView inflates the layout, stops speech in the parent Player and then
 * calls initData. initData counts shown and not-known items, picks a rating message from the known
 * ratio and fills a two-slice pie chart. initData reads resultTextView and pieChart, so it has to
 * run after those views are looked up.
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

public class Result extends Fragment implements View.OnClickListener {
    public final static String TAG = "flashcard_preview";
    TextView resultTextView;
    DatabaseHelper databaseHelper;
    ArrayList<FlashcardItem> flashcardItems;
    PieChart pieChart;

    private void initData() {
        // With no items in the arguments, the text view and chart keep whatever the layout gives
        // them.
        if (flashcardItems == null) return;
        int numberOfShowedWords = 0, numberOfDontKnowWords = 0, numberOfKnowWords;
        ArrayList<PieEntry> entries = new ArrayList<>();
        for (FlashcardItem flashcardItem : flashcardItems) {
            // An item counts as not known only if it was opened and not marked positive, while
            // shown items are counted on their own, so known = shown - not known; for example 10
            // shown with 2 opened and negative gives 8 known.
            if (!flashcardItem.isPositive() && flashcardItem.isOpened())
                numberOfDontKnowWords++;
            if (flashcardItem.isShowed())
                numberOfShowedWords++;
        }
        numberOfKnowWords = numberOfShowedWords - numberOfDontKnowWords;
        // When no item was shown this is 0/0, a NaN, which fails every >= test below and lands in
        // the poor branch.
        float percentage = (float) ((float) numberOfKnowWords / (float) numberOfShowedWords);
        String text;
        // Thresholds are tested from highest down and the first match wins, so 0.9 fails 0.96 and
        // takes the very good message; every branch uses the same green, and only the string
        // differs.
        if (percentage >= 0.96f) { //excellent
            text = getString(R.string.flashcard_finished) + "<br>" + "<font color=\"#5BA845\">" +
                    getString(R.string.flascard_excellent_result) + "</font>";
        } else if (percentage >= 0.86f) { //very good
            text = getString(R.string.flashcard_finished) + "<br>" + "<font color=\"#5BA845\">" +
                    getString(R.string.flashcard_very_good_result) + "</font>";
        } else if (percentage >= 0.76f) { //good
            text = getString(R.string.flashcard_finished) + "<br>" + "<font color=\"#5BA845\">" +
                    getString(R.string.flashcard_good_result) + "</font>";
        } else if (percentage >= 0.46) { //average
            text = getString(R.string.flashcard_finished) + "<br>" + "<font color=\"#5BA845\">" +
                    getString(R.string.flashcard_average_result) + "</font>";
        } else { //poor
            text = getString(R.string.flashcard_finished) + "<br>" + "<font color=\"#5BA845\">" +
                    getString(R.string.flashcard_poor_result) + "</font>";
        }
        // Html.fromHtml is what turns the <br> and font tags into a line break and coloured text.
        resultTextView.setText(Html.fromHtml(text));

        // The pattern keeps at most two decimals and drops trailing zeros, so 0.8 becomes "80" and
        // 0.83333 becomes "83.33".
        String formattedPercentage = new DecimalFormat("#.##").format(percentage * 100);
        pieChart.setCenterText(Html.fromHtml(formattedPercentage + "%"));
        // The known slice is added first and the not-known slice second, so they take the first
        // and second colours of the list built below, in that order.
        entries.add(new PieEntry(numberOfKnowWords, getString(R.string.flashcard_knew_it), 0));
        entries.add(new PieEntry(numberOfDontKnowWords, getString(R.string.flashcard_didn_t_know), 1));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(getContext(), R.color.primary_color_9));
        colors.add(ContextCompat.getColor(getContext(), R.color.primary_color_10));
        colors.add(Helper.getColorFromAttr(getContext(), R.attr.colorAccent));

        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        // A zero-digit formatter prints the slice values as whole counts.
        data.setValueFormatter(new DefaultValueFormatter(0));
        data.setValueTextSize(15f);
        data.setValueTextColor(Color.WHITE);

        pieChart.setDrawEntryLabels(false);
        pieChart.setCenterTextSize(16);
        pieChart.setData(data);
        pieChart.getDescription().setEnabled(false);
        pieChart.invalidate();
        // Both axes animate over 2000 ms once the data is set.
        pieChart.animateXY(2000, 2000);
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public static Result newInstance(ArrayList<FlashcardItem> items, int itemIndex) {
        Result fragment = new Result();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("flashcard_items", items);
        bundle.putInt("current_index", itemIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            flashcardItems = getArguments().getParcelableArrayList("flashcard_items");
            int currentIndex = getArguments().getInt("current_index");
        }
        databaseHelper = DatabaseHelper.newInstance(getContext(), null);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flashcard_player_2, container, false);
        pieChart = view.findViewById(R.id.chart);
        resultTextView = view.findViewById(R.id.result_text_view);
        // Any parent fragment is assumed to be a Player; its speech is stopped when the result
        // page appears.
        if (getParentFragment() != null) {
            ((Player) getParentFragment()).stopSpeakEngine();
        }
        // Runs only after both views are found, because initData writes to them.
        initData();
        return view;
    }
}
