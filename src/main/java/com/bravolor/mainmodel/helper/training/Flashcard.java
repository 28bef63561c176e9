/*
 * A fragment that shows one side of a dictionary entry as a flashcard and hands clicks and speech
 * to its parent fragment, which must be a Player. onCreate loads the entry by id, turns its stored
 * body into HTML and keeps it in the item's description. onCreateView then shows either the title
 * (front) or the description (back), and shows the listen button only if text-to-speech supports
 * the language that side is spoken in. The listenTitle flag, kept across recreation, makes sure
 * the front title is spoken automatically at most once.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

public class Flashcard extends Fragment implements View.OnClickListener{

    public static final String TAG = "flashcard_fragment";

    private int itemId;
    private boolean showBack;
    /**
     * True until the title has been spoken once; it is written to the saved state so a recreated
     * card does not repeat it.
     */
    private  boolean listenTitle = true;

    TextView titleTextView, descriptionTextView;
    View mainLayout, mainLayoutSecond, listenButton;

    private DatabaseHelper db;
    private DictItem dictItem;

    private void listen() {
        if (dictItem == null)
            return;
        // Whichever side is visible is the one read aloud.
        TextView textView = titleTextView.getVisibility() == View.VISIBLE ? titleTextView : descriptionTextView;
        String text = textView.getText().toString();
        // the back side is spoken in the other language
        int lang = titleTextView.getVisibility() == View.VISIBLE ? dictItem.lang : (dictItem.lang == 0 ? 1 : 0);
        // Speech is delegated to the parent; a card with no parent fragment stays silent. Example:
        // a back side of an item with lang 0 is spoken with lang 1.
        if (getParentFragment() != null)
            ((Player)getParentFragment()).listen(text, lang);
    }

    private void listenTitle() {
        if (getParentFragment() == null)
            return;
        ((Player)getParentFragment()).stopSpeakEngine();
        if (dictItem == null || !listenTitle || titleTextView.getVisibility() != View.VISIBLE)
            return;
        ((Player)getParentFragment()).listen(titleTextView.getText().toString(), dictItem.lang);
        // Cleared only after speaking, so a front-side card whose view is rebuilt stays quiet.
        listenTitle = false;
    }

    /**
     * Leaves listen_title out, so onCreate falls back to true.
     */
    public static Flashcard newInstance(int itemId, boolean showBack) {
        Flashcard fragment = new Flashcard();
        Bundle args = new Bundle();
        args.putInt("id", itemId);
        args.putBoolean("show_back", showBack);
        fragment.setArguments(args);
        return fragment;
    }

    public static Flashcard newInstance(int itemId, boolean showBack, boolean listenTitle) {
        Flashcard fragment = new Flashcard();
        Bundle args = new Bundle();
        args.putInt("id", itemId);
        args.putBoolean("show_back", showBack);
        args.putBoolean("listen_title", listenTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("listen_title", listenTitle);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == mainLayout.getId() || view.getId() == mainLayoutSecond.getId()) {
            if (getParentFragment() != null)
                ((Player)getParentFragment()).onCardClicked();
        } else if (view.getId() == listenButton.getId()){
            listen();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            itemId = getArguments().getInt("id");
            showBack = getArguments().getBoolean("show_back");
            listenTitle = getArguments().getBoolean("listen_title", true);
        }
        if (savedInstanceState != null) {
            // The saved value wins over the argument, so a title already spoken is not spoken
            // again after recreation.
            listenTitle = savedInstanceState.getBoolean("listen_title", listenTitle);
        }
        db = DatabaseHelper.newInstance(getContext(), null);
        dictItem = db.getItem(itemId, false, false);

        if (dictItem != null) {
            String body = "";
            // Bodies are decompressed only when the compressor resource is on and the item was
            // neither edited nor added; other bodies are read as raw bytes. If decompression
            // throws, the body stays empty.
            if (getActivity().getResources().getBoolean(R.bool.compressor_support) && !dictItem.isEdited && !dictItem.isAdded) {
                try {
                    body = Helper.decompress(dictItem.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                body = new String(dictItem.body);
            }
            DslConverter converter = new DslConverter(getActivity());
            // A blank body skips conversion, leaving the description blank.
            if (!body.trim().isEmpty()) {
                body = converter.convertBody(dictItem.title, body);
            }
            dictItem.description = body;
        }

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.flash_card, null);
        titleTextView = rootView.findViewById(R.id.title_text_view);
        descriptionTextView = rootView.findViewById(R.id.description_text_view);
        mainLayout = rootView.findViewById(R.id.main_layout);
        mainLayoutSecond = rootView.findViewById(R.id.main_layout_1);
        listenButton = rootView.findViewById(R.id.listen_button);

        mainLayout.setOnClickListener(this);
        mainLayoutSecond.setOnClickListener(this);
        listenButton.setOnClickListener(this);

        if (dictItem != null) {
            titleTextView.setVisibility(showBack ? View.GONE : View.VISIBLE);
            descriptionTextView.setVisibility(showBack ?  View.VISIBLE : View.GONE);
            if (showBack) {
                String content = "";
                // With category mode on, the category title is prefixed in italics, followed by
                // two line breaks.
                if (Configuration.isCategoryModeEnabled(getContext()).booleanValue() && dictItem.categoryItem != null)
                    content += "<i>" + dictItem.categoryItem.title + "</i><br><br>";
                content += dictItem.description;

                descriptionTextView.setText(Html.fromHtml(content));
                // Back-side speech uses the other language of the item, matching listen().
                if (dictItem.lang == 0) {
                    // Example: a lang 0 item's back side needs second-language speech support,
                    // since listen() speaks it with lang 1.
                    listenButton.setVisibility(Configuration.isTtsSupportSecondLang(getActivity()) ? View.VISIBLE : View.GONE);
                } else {
                    listenButton.setVisibility(Configuration.isTtsSupportFirstLang(getActivity()) ? View.VISIBLE : View.GONE);
                }
            } else {
                titleTextView.setText(Html.fromHtml(dictItem.title));
                // Without two-language support, the front always depends on first-language speech
                // support.
                if (Configuration.isTwoLanguageSupport(getActivity())) {
                    if (dictItem.lang == 0) {
                        listenButton.setVisibility(Configuration.isTtsSupportFirstLang(getActivity()) ? View.VISIBLE : View.GONE);
                    } else {
                        listenButton.setVisibility(Configuration.isTtsSupportSecondLang(getActivity()) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    listenButton.setVisibility(Configuration.isTtsSupportFirstLang(getActivity()) ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            // A missing item shows fallback text; listen() then returns early because dictItem is
            // null.
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.GONE);
            titleTextView.setText("Item not found.");
        }

        // Runs after the visibilities are set, because listenTitle() checks that the title is
        // visible.
        listenTitle();

        return rootView;
    }
}
