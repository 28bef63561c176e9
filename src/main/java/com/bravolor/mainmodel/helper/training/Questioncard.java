/*
 * Shows one quiz question as a fragment: it loads a dictionary item by id, decodes its body into a
 * description, and masks the item's title in that text. It then offers the title among titles of
 * randomly fetched items. onCreate prepares the data and onCreateView renders it. Taps on the
 * adapter's rows go through Listener back to the fragment, which reports to the parent QuizPlayer.
 * The answered flag is shared by all of these. It decides whether rows animate in or show result
 * colours, and it survives recreation through the saved state.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class Questioncard extends Fragment implements View.OnClickListener {
    private int itemId;
    private DictItem dictItem;
    private List<QuestionVariant> questionVariants;
    private List<DictItem> randomDictItems;
    private DatabaseHelper db;
    /**
     * Once true, further taps advance to the next question instead of scoring again; restored in
     * onCreate from arguments or saved state.
     */
    private boolean answered = false;

    public static final String TAG = "questioncard_fragment";

    TextView descriptionView;
    RecyclerView variantsRecyclerView;

    /**
     * Only "id" is stored, so "answered" read from these arguments falls back to false.
     */
    public static Questioncard newInstance(int id) {
        Questioncard fragment = new Questioncard();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            itemId = getArguments().getInt("id");
            answered = getArguments().getBoolean("answered");
        }
        if (savedInstanceState != null) {
            // A saved value overrides the argument, with the argument used as the default.
            answered = savedInstanceState.getBoolean("answered", answered);
        }

        db = DatabaseHelper.newInstance(getContext(), null);
        dictItem = db.getItem(itemId, false, false);
        // With two-language support, distractors are requested in the item's own language;
        // otherwise, or when the item is missing, -1 is passed.
        randomDictItems = db.getItemsRandom(4, Configuration.isTwoLanguageSupport(getContext()) ?
                (dictItem != null ? dictItem.lang : -1) : -1, null);

        if (dictItem != null) {
            String description;
            // Decompression applies only when the compressor_support flag is on and the item is
            // neither edited nor added; on failure the description becomes empty, which also skips
            // the DSL step.
            if (getActivity().getResources().getBoolean(R.bool.compressor_support) && !dictItem.isEdited && !dictItem.isAdded) {
                try {
                    description = Helper.decompress(dictItem.body);
                } catch (Exception e) {
                    description = "";
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                description = new String(dictItem.body);
            }


            //DSL parsing
            DslConverter dslConverter = new DslConverter(getActivity());
            // Blank bodies are not passed to the converter.
            if (!description.trim().isEmpty()) {
                description = dslConverter.convertBody(dictItem.title, description);
            }

            // Cached on the item so onCreateView can build the masked text without decoding again.
            dictItem.description = description;
        }

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        // A rotation setting of 1 selects the landscape layout.
        if(Configuration.getRotation(getContext()) == 1) {
            view = inflater.inflate(R.layout.question_card_land, null);
        }
        else {
            view = inflater.inflate(R.layout.question_card, null);
        }

        descriptionView = view.findViewById(R.id.description_text_view);
        variantsRecyclerView = view.findViewById(R.id.variants_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        variantsRecyclerView.setLayoutManager(layoutManager);

        if(dictItem != null) {
            // In category mode the category title is prefixed in italics, so it is also scanned by
            // the masking below.
            String description = (Configuration.isCategoryModeEnabled(getContext()) &&
                    dictItem.categoryItem != null ? "<i>" + dictItem.categoryItem.title + "</i><br><br>" : "")
                    + dictItem.description;

            // Hide occurrences of the title in the description
            try {
                description.indexOf("\u0301");

                // Line breaks, tabs and em spaces become plain spaces so that splitting on " "
                // yields words; "a href" and "font color" are joined with underscores first so
                // tags with attributes are not cut into separate tokens.
                description = description.replace("\t", " ");
                description = description.replace("\n\r", " ");
                description = description.replace("\n", " ");
                description = description.replace("<br>", " ");
                description = description.replace("\u2003", " ");
                description = description.replace("a href", "a_href");
                description = description.replace("font color", "font_color");
                description = description.replace("  ", " ");

                String[] words = description.split(" ");
                List<String> markedWords = new ArrayList<>();

                for (String wd : words) {
                    // Underscores are undone per token so the stored token matches the text
                    // exactly as the description still contains it, except for the joined tags.
                    wd = wd.replace("a_href", "a href");
                    wd = wd.replace("font_color", "font color");
                    // Each token is rendered through Html.fromHtml to drop tags, stripped of the
                    // combining acute accent and lowercased; for example "<b>Word</b>" becomes
                    // "word" and matches the title "Word".
                    String word = ("" + Html.fromHtml(wd)).replace("\u0301", "").toLowerCase();

                    if (word.equals(dictItem.title.toLowerCase())) {
                        markedWords.add(wd);
                    }
                }


                for(String wd: markedWords) {
                    // The lookarounds limit replacement to whole space-delimited tokens, and
                    // Pattern.quote makes regex characters in the token literal.
                    description = description.replaceAll("(?<=^| )" + Pattern.quote(wd) + "(?= |$)", "<font color='red'>●●●</font>");
                }

                // Non-greedy, so "[a] x [b]" loses both bracketed parts and keeps " x ".
                description = description.replaceAll("\\[.*?\\]", "");
            } catch (Exception ex) {

            }

            // Titles longer than four characters are also masked as case-sensitive substrings,
            // even inside longer words; shorter titles stay masked only as whole tokens, so "cat"
            // is not hidden inside "category".
            if(dictItem.title.length() > 4) {
                description = description.replace(dictItem.title, "<font color='red'>●●●</font>");
            }

            // Because breaks were turned into spaces above, the text is shown as a single run.
            descriptionView.setText(Html.fromHtml(description));


            questionVariants = new ArrayList<>();
            if(randomDictItems != null && randomDictItems.size() > 0) {
                for(DictItem dictItem: randomDictItems) {
                    // the word itself is the right choice, added below; never offer it twice
                    if(dictItem.id == itemId) continue;
                    questionVariants.add(new QuestionVariant(dictItem.id, dictItem.title));
                }
            }

            // nextInt(max + 1) gives 0..size inclusive; with three distractors the correct answer
            // lands at 0 to 3, and index equal to size simply appends.
            int min = 0, max = questionVariants.size();
            int randomId = new Random().nextInt((max - min) + 1) + min;

            if(Configuration.isRunningTest()) {
                // Fixed position 3 keeps runs repeatable but needs at least three distractors for
                // the insert to stay in range.
                randomId = 3;
            }

            questionVariants.add(randomId, new QuestionVariant(dictItem.id, dictItem.title, true));

            // The callbacks read the live answered field, so the adapter sees the change made by
            // the first tap.
            QuestionVariantAdapter adapter = new QuestionVariantAdapter(questionVariants, getContext(), new Listener() {
                @Override
                public boolean isAnswered() {
                    return answered;
                }

                @Override
                public boolean isSupportTTS() {
                    // The listen button shows only when TTS is enabled overall and for the item's
                    // language, 0 or 1; any other language value gives false.
                    return (getActivity() != null && Configuration.isTtsSupport(getActivity()) &&
                            (dictItem.lang == 0 && Configuration.isTtsSupportFirstLang(getActivity()) ||
                                    dictItem.lang == 1 && Configuration.isTtsSupportSecondLang(getActivity())));
                }

                @Override
                public void onVariantClicked(int index) {
                    Questioncard.this.onVariantClicked(index);
                }

                @Override
                public void onListenButtonClicked(int index) {
                    Questioncard.this.onListenButtonClicked(index);
                }
            });

            variantsRecyclerView.setAdapter(adapter);
        } else {
            // Without an item only the description is hidden; the list gets no adapter and stays
            // empty.
            descriptionView.setVisibility(View.GONE);
        }

        return view;
    }

    private void onNextBtnClicked() {
        if(getParentFragment() != null) {
            ((QuizPlayer) getParentFragment()).goToNextQuestion();
        }
    }


    /**
     * A tap after answering advances only when auto-next is off.
     */
    private void onVariantClicked(int index) {
        if(answered) {
            if(getParentFragment() != null && !((QuizPlayer)getParentFragment()).isAutoNextQuestionEnabled()) {
                ((QuizPlayer)getParentFragment()).goToNextQuestion();
            }
            return;
        }

        // Set before reporting, so a second tap can never score twice.
        answered = true;

        if(questionVariants != null && questionVariants.size() > 0) {

            if(index > -1 && index < questionVariants.size()) {
                if(getParentFragment() != null) {
                    ((QuizPlayer) getParentFragment()).onQuestionAnswered(questionVariants.get(index).isCorrect);
                }
            }
        }

        // The hint toast appears once; the flag is stored through Configuration.
        if(getParentFragment() != null && !((QuizPlayer)getParentFragment()).isAutoNextQuestionEnabled() &&
                !Configuration.isShowedQuizNextQuestionHint(getContext())) {
            Toast.makeText(getContext(), getString(R.string.quiz_next_question_hint), Toast.LENGTH_LONG).show();
            Configuration.setShowedQuizNextQuestionHint(getContext());
        }
    }

    /**
     * Speaks the tapped variant's text in the question item's language through the parent
     * QuizPlayer.
     */
    private void onListenButtonClicked(int index) {
        if(questionVariants != null && questionVariants.size() > 0) {

            if(index > -1 && index < questionVariants.size()) {
                if(getParentFragment() != null) {
                    ((QuizPlayer) getParentFragment()).listen(questionVariants.get(index).text, dictItem.lang);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }



    /**
     * isChosen marks the tapped row so a wrong choice can be coloured red on rebind.
     */
    static class QuestionVariant {
        String text;
        boolean isCorrect;
        boolean isChosen;

        public QuestionVariant(int genuineDictItemId, String text){
            this.text = text;

            isCorrect = false;
            isChosen = false;
        }

        public QuestionVariant(int genuineDictItemId, String text, boolean isCorrect){
            this.text = text;

            this.isCorrect = isCorrect;
            isChosen = false;
        }
    }

    static class QuestionVariantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<QuestionVariant> variants;
        Context context;
        String[] indexLabels;
        Listener listener;

        public QuestionVariantAdapter(List<QuestionVariant> variants, Context context, Listener listener) {
            this.variants = variants;
            this.context = context;

            // Labels are looked up by position, so alpha_list needs at least as many entries as
            // there are variants.
            indexLabels = context.getResources().getStringArray(R.array.alpha_list);

            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return variants.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final QuestionVariant variant = variants.get(position);

            final ItemHolder viewHolder = (ItemHolder) holder;

            viewHolder.text.setText(variant.text);
            viewHolder.indexText.setText(indexLabels[position]);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read before the listener call, because that call sets answered; only the
                    // first answering tap then rebinds every row into result colours.
                    boolean isAnswered = listener.isAnswered();

                    if(listener != null) {
                        listener.onVariantClicked(viewHolder.getAdapterPosition());
                    }

                    // Set after the fragment has recorded the answer, so the rebind triggered just
                    // below paints this row.
                    variant.isChosen = true;

                    if(!isAnswered) {
                        notifyDataSetChanged();
                    }
                }
            });

            // Visibility is re-evaluated on each bind, so a change in TTS settings applies at the
            // next rebind.
            viewHolder.listenBtn.setVisibility(listener != null && listener.isSupportTTS() ? View.VISIBLE : View.GONE);

            viewHolder.listenBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null) {
                        listener.onListenButtonClicked(viewHolder.getAdapterPosition());
                    }
                }
            });

            // Unanswered rows slide in from 500 px to the right, staggered by position; row 2
            // starts after 300 ms, and each slide lasts 200 ms.
            if(!listener.isAnswered()) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(viewHolder.itemView, "translationX", 500, 0);
                animator.setStartDelay(100 * position + 100);
                animator.setDuration(200);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Views are created invisible, so they become visible only when their own
                        // slide begins.
                        viewHolder.itemView.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            }

            else {
                // Answered rows appear at once: the correct one turns green and blinks, with alpha
                // reversing between 0.5 and 1 twice, and a wrongly chosen one turns red.
                viewHolder.itemView.setVisibility(View.VISIBLE);
                if(variant.isCorrect) {
                    viewHolder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.holo_green_light));
                    Animation anim = new AlphaAnimation(0.5f, 1.0f);
                    anim.setDuration(50);
                    anim.setStartOffset(50);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(2);

                    viewHolder.itemView.startAnimation(anim);
                } else if(variant.isChosen) {
                    viewHolder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_light));
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.quiz_variant_item, parent, false);

            // Kept hidden until either the slide-in starts or an answered bind shows it.
            view.setVisibility(View.INVISIBLE);

            return new ItemHolder(view);
        }
    }


    private static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView indexText;
        public TextView text;
        public View listenBtn;

        public ItemHolder(View view) {
            super(view);

            indexText = view.findViewById(R.id.variant_index_text);
            text = view.findViewById(R.id.variant_text);
            listenBtn = view.findViewById(R.id.variant_listen_text);
        }
    }

    interface Listener {
        boolean isAnswered();
        boolean isSupportTTS();
        void onVariantClicked(int index);
        void onListenButtonClicked(int index);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can restore it after the fragment is recreated.
        outState.putBoolean("answered", answered);
    }
}
