/*
 * Runs a quiz as a fragment: it builds a list of question items from its arguments, from saved
 * state or from a database query chosen by the set's type and source. It then shows one
 * Questioncard child per item in cardContainer, and a QuizResult child once the index passes the
 * last item or the quiz is marked finished. currentIndex and finished drive openCard,
 * updateProgressBar and updateButtonPanel, which are called together after each move. Answers
 * arrive through onQuestionAnswered and goToNextQuestion. The try-again button replaces this
 * fragment with a new player over the same reset items, and the try-others button only removes it.
 * Speech goes through a SpeechEngine that is stopped on finish, on destroy and when the result
 * page's view is created.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechHelperButton;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

// quiz-player
public class QuizPlayer extends FragmentConnection implements View.OnClickListener, SpeechProcessListener {

    // player components
    FrameLayout cardContainer;

    // buttons panel 3
    View buttonsPanel, tryAgainButton, tryOthersButton;

    // progress bar components
    TextView progressCount;
    View progressBar;
    TextView setTitleView;

    DatabaseHelper databaseHelper;
    Set set;
    ArrayList<QuestionItem> questionItems;

    /**
     * Read from the set's variable bundle under "auto_next_question", defaulting to false; when
     * true, onQuestionAnswered moves to the next card by itself after one second.
     */
    Boolean autoNextQuestion;

    /**
     * Index of the item being shown; it can equal questionItems.size() once the result page is
     * open, so readers must range-check it.
     */
    private int currentIndex = 0;
    /**
     * Set when the result page opens or the user confirms quitting; it is saved and restored with
     * currentIndex.
     */
    private boolean finished = false;
    /**
     * True only from the moment the result page opens until updateButtonPanel starts its lock
     * timer, so that timer runs once per finish.
     */
    private boolean justFinished = false;
    /**
     * Chooses the transition pair that openCard sets on the child transaction; NO_ANIMATION sets
     * none.
     */
    private enum ANIMATION_TYPE{
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }

    public static final String TAG = "quiz_player";

    /**
     * Without an item list, onCreate falls back to loadQuestionItems and queries the database.
     */
    public static QuizPlayer newInstance (Set set) {
        QuizPlayer quizPlayer = new QuizPlayer();
        Bundle bundle = new Bundle();
        bundle.putParcelable("set", set);
        quizPlayer.setArguments(bundle);
        return quizPlayer;
    }
    /**
     * Passing items makes loadQuestionItems return early, so the player replays exactly these
     * questions; try-again uses this.
     */
    public static QuizPlayer newInstance (Set set, ArrayList<QuestionItem> questionItems) {
        QuizPlayer quizPlayer = new QuizPlayer();
        Bundle bundle = new Bundle();
        bundle.putParcelable("set", set);
        bundle.putParcelableArrayList("question_items", questionItems);
        quizPlayer.setArguments(bundle);
        return quizPlayer;
    }

    // SpeechSystem
    SpeechEngine speechEngine;

    /**
     * Removes this fragment through its fragment manager; any exception, such as a missing
     * manager, is swallowed so that callers carry on.
     */
    private void dismiss () {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Used when the user confirms quitting early: finished is set before openCard, so openCard
     * takes the result branch whatever the index, and the result page counts only the answers
     * given so far.
     */
    private void finishTraining () {
        if (speechEngine != null)
            if (speechEngine.isSpeaking())
                speechEngine.stop();

        finished = true;
        // update ui to finished state
        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        updateButtonPanel();
        // logging
        if (questionItems != null)
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ, AnalyticHelper.ACTION.FINISH, getContext());
    }

    /**
     * Items from the arguments win. For type 1 the source picks the query: -1 favorites, -3
     * history within a time interval, -2 bookmarks, any other value a random pick by language and
     * categories. The casts expect the set object to be the subclass matching its source. Type 2
     * and every other type leave itemsId null, so questionItems stays null.
     */
    private void loadQuestionItems () {
        if (this.questionItems != null)
            return;

        List<Integer> itemsId = null;
        if (set.getType() == 2);
        else if (set.getType() == 1) {
            if (set.getSource() == -1)
                itemsId = databaseHelper.getFavoriteItemsId(set.count, set.order);
            else if (set.getSource() == -3) {
                Set.HistorySet historySet = (Set.HistorySet) set;
                itemsId = databaseHelper.getHistoryItemsId(historySet.count, historySet.timeInterval, historySet.order);
            }  else if (set.getSource() == -2) {
                Set.BookmarkSet bookmarkSet = (Set.BookmarkSet) set;
                itemsId = databaseHelper.getBookmarkItemsId(bookmarkSet.bookmarks, bookmarkSet.count, bookmarkSet.order);
            }
            else {
                Set.RandomSet randomSet = (Set.RandomSet) set;
                itemsId = databaseHelper.getItemsIdRandom(randomSet.count, randomSet.language, randomSet.categories);
            }
        }

        // Each id gets a fresh, unanswered QuestionItem, in the order the query returned.
        if (itemsId != null) {
            this.questionItems = new ArrayList<>();
            for (Integer id : itemsId) {
                questionItems.add(new QuestionItem(id));
            }
        }
    }

    /**
     * Reads the "flashcard_items" key that onSaveInstanceState writes; if it is absent,
     * questionItems becomes null.
     */
    private void loadQuestionItemsFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        questionItems = savedInstanceState.getParcelableArrayList("flashcard_items");
    }

    // show interstitial ad when the quiz finishes
    private void onFinished () {
        // The interstitial is shown only when the host activity is a ComponentBox; openCard calls
        // this every time it opens the result page.
        if (getActivity() != null) {
            if (getActivity() instanceof ComponentBox)
                ((ComponentBox)getActivity()).showInterstitialAdImmediately();
        }
    }


    /**
     * Items are reset so the new player starts with none answered, and passing them in skips the
     * database so the same questions come back. The new player replaces the content of the
     * activity's dialog frame under that frame's tag.
     */
    private void onTryAgainButtonClicked () {
        dismiss();
        ComponentBox componentBox = (ComponentBox) getActivity();

        // reset questionItems
        if (questionItems != null)
            for (QuestionItem questionItem : questionItems)
                questionItem.reset();
        
        QuizPlayer quizPlayer = newInstance(set, questionItems);
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_left);
            transaction.replace(componentBox.getDialogFrameLayout().getId(), quizPlayer, componentBox.getDialogFrameLayoutTag())
                    .commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // logging
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ, AnalyticHelper.ACTION.TRY_AGAIN, getContext());
    }

    /**
     * Only removes the player; nothing replaces it here.
     */
    private void onTryOthersButtonClicked () {
        dismiss();
        // logging
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ, AnalyticHelper.ACTION.TRY_OTHERS, getContext());
    }

    /**
     * Returns true only when a question card was created and its commit did not throw; the result
     * branch always returns false. Example: with 5 items, i = 5 fails the size check and opens
     * QuizResult.
     */
    private boolean openCard (int i, ANIMATION_TYPE animationType) {
        Fragment fragment;
        boolean showFragment = false;

        // try to open questionCard
        if (i < questionItems.size() && !finished) {
            showFragment = true;
            fragment = Questioncard.newInstance(questionItems.get(i).getId());
            justFinished = false;
        }

        // try to show result page
        else {
            // The result page receives the currentIndex field, not the i argument.
            fragment = QuizResult.newInstance(questionItems, currentIndex);
            finished = true;
            justFinished = true;
            onFinished();
        }

        // then try to show fragment, if its possible
        try {
            // The child fragment manager keeps the card inside this fragment's own layout; cards
            // and the result page share the tag "questioncard_fragment".
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (animationType == ANIMATION_TYPE.FLIP_ANIMATION)
                transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
            else if (animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT)
                transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_left);
            else if (animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN)
                transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_down);
            else if (animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP)
                transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_up);

            transaction.replace(cardContainer.getId(), fragment, "questioncard_fragment").commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            showFragment = false;
        }

        return showFragment;
    }


    // disable tryAgain and tryOthers button for 2 seconds
    private void updateButtonPanel () {
        // The panel is made visible only after finishing; while questions remain, its visibility
        // is left as the layout set it.
        if (finished) {
            buttonsPanel.setVisibility(View.VISIBLE);
            if (justFinished) {
                tryAgainButton.setEnabled(false);
                tryOthersButton.setEnabled(false);
                // Two-second lock with one-second ticks. Each tick labels the try-again button
                // with the remaining whole seconds plus one; for example, 1500 ms left gives
                // 1500/1000+1 = 2, so the label ends in "(2)". The callbacks check the fields for
                // null and swallow exceptions.
                CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            if (tryAgainButton != null) {
                                ((Button) tryAgainButton)
                                        .setText(getString(R.string.flashcard_try_again) + " (" + (millisUntilFinished / 1000 + 1) + ")");
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // restore button text after finish
                    @Override
                    public void onFinish() {
                        try {
                            if (tryAgainButton != null)
                                ((Button) tryAgainButton).setText(R.string.flashcard_try_again);
                            if (tryAgainButton != null)
                                tryAgainButton.setEnabled(true);
                            if (tryOthersButton != null)
                                tryOthersButton.setEnabled(true);
                        } catch (Exception ex) {
                        }
                    }
                };
                countDownTimer.start();
                // Cleared so later calls, such as the one after a view rebuild, do not start the
                // lock again.
                justFinished = false;
            }
        }
        else {
            QuestionItem questionItem = getCurrentQuestionItem();
            if (questionItem == null)
                return;
        }
    }


    // update progressBar
    @SuppressLint("SetTextI18n")
    private void updateProgressBar () {
        // The count is clamped so that the finished state, where currentIndex equals the size,
        // still reads "10/10" rather than "11/10". The bar's layout weight animates over 300 ms
        // from its current value to (currentIndex+1)/size; for example, index 2 of 10 gives 0.3.
        // Layout is requested on every frame.
        int progress = Math.min(currentIndex + 1, questionItems.size());
        this.progressCount.setText(progress + "/" + questionItems.size());
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(((LinearLayout.LayoutParams) this.progressBar.getLayoutParams()).weight, (currentIndex + 1) / (float) questionItems.size());
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).weight =
                        (float) animation.getAnimatedValue();
                progressBar.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Returns null instead of throwing when the list is null or the index is past the last item.
     */
    public QuestionItem getCurrentQuestionItem () {
        QuestionItem questionItem = null;
        try {
            questionItem = questionItems.get(currentIndex);
        } catch (Exception ex) {

        }
        return questionItem;
    }


    @Override
    public int getFragmentId() {
        return 0;
    }

    // go to next question
    public void goToNextQuestion() {
        // The pre-increment advances the index before opening, so after the last question this
        // opens the result page.
        openCard(++currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        updateProgressBar();
        updateButtonPanel();
    }

    public boolean isAutoNextQuestionEnabled () {
        return autoNextQuestion;
    }

    /**
     * lang0 equal to 0 selects the first language and any other value the second. Nothing is
     * spoken if there is no engine, or if the configuration or the engine reports that language
     * unavailable. Current speech is stopped before the blank-text check, so blank text still
     * silences it.
     */
    public void listen(String text, int lang0) {
        SpeechEngine.Lang lang = lang0 == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG;
        if (speechEngine == null)
            return;
        // determining is tts supported for current language
        if (lang == SpeechEngine.Lang.FIRST_LANG && (!Configuration.isTtsSupportFirstLang(getActivity()) || !speechEngine.isFirstLangAvailable(getContext())))
            return;
        if (lang == SpeechEngine.Lang.SECOND_LANG && (!Configuration.isTtsSupportSecondLang(getActivity()) || !speechEngine.isSecondLangAvailable(getContext())))
            return;

        // if speechEngine not available
        if (speechEngine == null) {
            return;
        }

        if (speechEngine.isSpeaking())
            speechEngine.stop();

        if (text.trim().isEmpty())
            return;

        speechEngine.speak(lang, text, getActivity());
    }

    @Override
    public void onAvailable(boolean dataAvailable, String message) {

    }

    @Override
    public boolean onBackPressed() {
        // Under tests the player closes at once, with no confirmation.
        if (Configuration.isRunningTest()) {
            dismiss();
            return false;
        }

        // A finished quiz closes directly. Otherwise a dialog asks first, and "yes" calls
        // finishTraining, which opens the result page instead of closing. Every branch returns
        // false.
        if (finished)
            dismiss();
        else {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.flashcard_quit_message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // finish training, then dismiss dialog
                            finishTraining();
                            dialog.dismiss();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();

        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Matches by view id, so clicks from any other view are ignored.
        if (v.getId() == tryAgainButton.getId())
            onTryAgainButtonClicked();
        else if (v.getId() == tryOthersButton.getId())
            onTryOthersButtonClicked();

    }

    @Override
    public void onCompleted(String utteranceId) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The set argument is required here; "question_items" may be absent and then yields null.
        if (getArguments() != null) {
            this.set = getArguments().getParcelable("set");
            this.questionItems = getArguments().getParcelableArrayList("question_items");
            this.autoNextQuestion = set.getVariableBundle().getBoolean("auto_next_question", false);
        }

        // Restores the position so a recreated player resumes on the same card or result state.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("current_index", 0);
            finished = savedInstanceState.getBoolean("finished", false);
        }

        // Created before loadQuestionItems, whose queries use it.
        this.databaseHelper = DatabaseHelper.newInstance(getContext(), null);
        // On a fresh start items come from the arguments or the database; on recreation they come
        // only from the saved state.
        if (savedInstanceState == null)
            loadQuestionItems();
        else
            loadQuestionItemsFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);

        // init tts
        if (Configuration.isTtsSupport(getActivity())) {
            // The engine is created only when TTS is enabled in the configuration; otherwise it
            // stays null and listen does nothing.
            speechEngine = SpeechEngine.getInstance(Configuration.getTtsFirstLang(getActivity()), Configuration.getTtsSecondLang(getActivity()), this);
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }
    }

    @SuppressLint("WrongViewCast")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quiz_card_player, null);

        setTitleView = view.findViewById(R.id.set_title);

        // buttons panel 3 components
        buttonsPanel = view.findViewById(R.id.buttons_panel_3);
        tryAgainButton = view.findViewById(R.id.try_again_button);
        tryOthersButton = view.findViewById(R.id.try_others_button);

        // init progressbar components
        progressCount = view.findViewById(R.id.progress_count);
        progressBar = view.findViewById(R.id.progress_loading_bar);

        tryAgainButton.setOnClickListener(this);
        tryOthersButton.setOnClickListener(this);

        cardContainer = view.findViewById(R.id.frame_layout);

        // update title
        setTitleView.setText(set.getTitle());

        // show questionCard or result page
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the child fragment manager restores
            // whichever card or result fragment was showing.
            openCard(currentIndex, ANIMATION_TYPE.NO_ANIMATION);
        }


        // update ui
        updateButtonPanel();
        // Runs on every view creation, so a restored index redraws the count and animates the bar
        // from the layout's initial weight.
        updateProgressBar();

        if (speechEngine != null)
            speechEngine.setProcessListener(this);

        return view;
    }



    @Override
    public void onDestroy() {
        // stop speechSystem before fragment is destroyed
        if (speechEngine != null)
            speechEngine.stop();

        // Speech is stopped before the superclass tears the fragment down.
        super.onDestroy();
    }

    @Override
    public void onError(String utteranceId) {
        // Routes per-utterance errors to onCompleted, which currently does nothing.
        onCompleted(utteranceId);
    }

    @Override
    public void onError(String message, int warning) {

    }

    @Override
    public void onInit(int status, String lang) {
        // language not supported by tts
        if (status == -2) {
            // The language tag is compared by its part before the first "-", so "fr-FR" matches
            // "fr". A match names the second language in the toast, and anything else names the
            // first.
            String langDesc = lang.equals(Configuration.getTtsSecondLang(getActivity()).split("-")[0]) ? getActivity().getResources().getString(R.string.second_lang_desc) : getActivity().getResources().getString(R.string.first_lang_desc);
            String msg = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, langDesc);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the answer on the current item and ignores calls once the index is past the end.
     * Without auto-next the index stays put, and moving on is left to goToNextQuestion. With
     * auto-next the index increases immediately, but the card changes only when the one-second
     * timer ends.
     */
    public void onQuestionAnswered(boolean iscorrectAnswered) {
        QuestionItem questionItem = getCurrentQuestionItem();
        if (questionItem == null)
            return;

        questionItem.setAnswered(true);
        questionItem.setCorrectAnswered(iscorrectAnswered);

        // auto next
        if (isAutoNextQuestionEnabled()) {
            currentIndex++;
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Exceptions are swallowed, such as when the view has gone before the timer
                    // fires.
                    try {
                        // update flashcard
                        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
                        updateProgressBar();
                        updateButtonPanel();
                    } catch (Exception ex) {
                    }
                }
            }.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate and loadQuestionItemsFromBundle.
        super.onSaveInstanceState(outState);

        // save state
        outState.putInt("current_index", currentIndex);
        outState.putBoolean("finished", finished);
        if (questionItems != null)
            outState.putParcelableArrayList("flashcard_items", questionItems);
    }

    @Override
    public void onSpeakingStart(String utteranceId) {

    }

    @Override
    public void onStart(String utteranceId) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * QuizResult calls this on its parent when its view is created, so speech stops as soon as the
     * result page appears.
     */
    public void stopSpeakEngine() {
        if (speechEngine == null)
            return;

        if (speechEngine.isSpeaking())
            speechEngine.stop();
    }
}
