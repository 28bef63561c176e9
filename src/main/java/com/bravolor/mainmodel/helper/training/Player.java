/*
 * Runs a flashcard training session as a fragment that swaps child card fragments in a container
 * and ends on a results screen. The item list comes from fragment arguments, the saved state or a
 * database query chosen by the set's type and source. Each button handler moves currentIndex,
 * marks the current FlashcardItem, then calls openCard, updateButtonPanel and updateProgressBar in
 * that order, because the panels read the finished flag that openCard sets. It also forwards text
 * to a shared SpeechEngine when the configuration supports text to speech, and reports session
 * events to analytics.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public class Player extends FragmentConnection implements View.OnClickListener, SpeechProcessListener
{
    private enum ANIMATION_TYPE
    {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }

    public static final String TAG = "flashcard_player";

    /**
     * Position in flashcardItems of the card on screen; it may equal the list size once every card
     * has been answered, which is what routes openCard to the result screen.
     */
    private int currentIndex = 0;
    private boolean finished = false;
    /**
     * Set only when openCard switches to the result screen and cleared by updateButtonPanel, so
     * the short lock on the try-again buttons runs once per finish and not again on later panel
     * refreshes.
     */
    private boolean justFinished = false;
    FrameLayout cardContainer;

    View unopenedButtonsPanel;
    View openedButtonsPanel;
    View finishedButtonsPanel;

    View openButton;
    View nextButton;
    View positiveButton;
    View negativeButton;

    View tryAgainButton;
    View tryOthersButton;

    ImageView showWordButton;

    Set trainingSet;
    DatabaseHelper databaseHelper;

    TextView setTitleView;

    /**
     * Removes this fragment through the parent fragment manager; any exception from the
     * transaction, such as a missing manager, is swallowed so closing never crashes.
     */
    private void dismiss()
    {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }catch (Exception ignored) {}
    }

    /**
     * Ending early from the back dialog: speech is stopped first, and because finished is set
     * before openCard runs, openCard always takes its result branch no matter what the index is.
     */
    private void finishTraining()
    {
        if(speechEngine != null && speechEngine.isSpeaking())
        {
            speechEngine.stop();
        }

        finished = true;
        // Opens the results with the item count reached so far, since openCard passes currentIndex
        // to the result screen.
        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, false);
        updateButtonPanel();
        // The finish event is logged only when a list was loaded.
        if(flashcardItems != null)
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.FINISH, getContext());
    }

    /**
     * Fills flashcardItems from the database only when it is still null, so a list passed in
     * through arguments, as the try-again path does, is reused and not queried again.
     */
    private void loadFlashcardItems()
    {
        if(flashcardItems != null) return;

        List<Integer> ids = null;

        // Items are queried only for type 1, and only the source value picks the query. Type 2 and
        // any other type leave ids null, so flashcardItems stays null.
        if(trainingSet.getType() == 2)
        {
            // sets of type 2 load no items here
        }else if(trainingSet.getType() == 1)
        {
            if(trainingSet.getSource() == -1)
            {
                ids = databaseHelper.getFavoriteItemsId(trainingSet.count, trainingSet.order);
            }
            else if(trainingSet.getSource() == -3)
            {
                // The casts rely on the source value matching the Set subclass: -3 must be a
                // HistorySet, -2 a BookmarkSet, and any other value a RandomSet.
                Set.HistorySet temp = (Set.HistorySet) trainingSet;
                ids = databaseHelper.getHistoryItemsId(temp.count, temp.timeInterval, temp.order);
            }
            else if(trainingSet.getSource() == -2)
            {
                Set.BookmarkSet temp = (Set.BookmarkSet) trainingSet;
                ids = databaseHelper.getBookmarkItemsId(temp.bookmarks, temp.count, temp.order);
            }else
            {
                Set.RandomSet set = (Set.RandomSet) trainingSet;
                ids = databaseHelper.getItemsIdRandom(set.count, set.language, set.categories);
            }
        }

        // Each id becomes a fresh FlashcardItem; a query that returns an empty list gives an empty
        // but non-null list.
        if(ids != null)
        {
            flashcardItems = new ArrayList<>();
            for(int id : ids)
            {
                flashcardItems.add(new FlashcardItem(id));
            }
        }
    }

    private void loadFlashcardItemsFromBundle(Bundle savedInstanceState)
    {
        if(savedInstanceState == null) return;

        // Replaces the list with the saved copy, which keeps each item's opened, shown and answer
        // state across recreation.
        flashcardItems = savedInstanceState.getParcelableArrayList("flashcard_items");
    }

    public static Player newInstance(Set set)
    {
        Player player = new Player();
        Bundle bundle = new Bundle();
        bundle.putParcelable("set", set);
        player.setArguments(bundle);
        return player;
    }

    /**
     * Passing an existing list makes loadFlashcardItems skip the database, so the new player
     * replays exactly those items.
     */
    public static Player newInstance(Set set, ArrayList<FlashcardItem> flashcardItems)
    {
        Player player = new Player();
        Bundle bundle = new Bundle();
        bundle.putParcelable("set", set);
        bundle.putParcelableArrayList("flashcard_items", flashcardItems);
        player.setArguments(bundle);
        return player;
    }

    /**
     * Shows an interstitial ad at once when a ComponentBox activity hosts the player; other hosts
     * get nothing.
     */
    private void onFinished()
    {
        if(getActivity() != null && getActivity() instanceof ComponentBox)
        {
            ComponentBox activity = (ComponentBox)getActivity();
            activity.showInterstitialAdImmediately();
        }
    }

    /**
     * Restarts the same set by replacing this player in the activity's dialog frame with a new one
     * built from the same trainingSet and the same item objects, each reset first.
     */
    private void onTryAgainButtonClicked()
    {
        dismiss();
        ComponentBox activity = (ComponentBox)getActivity();

        if(flashcardItems != null)
        {
            for (FlashcardItem flashcardItem : flashcardItems)
            {
                flashcardItem.reset();
            }
        }

        Player player = Player.newInstance(trainingSet, flashcardItems);
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_left);
            // The replacement reuses the activity's dialog frame id and tag, and a failed commit
            // is only printed.
            transaction.replace(activity.getDialogFrameLayout().getId(), player, activity.getDialogFrameLayoutTag()).commit();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.TRY_AGAIN, getContext());
    }

    private void onTryOthersButtonClicked()
    {
        dismiss();
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.TRY_OTHERS, getContext());
    }

    /**
     * Shows either the card at index or, once index is past the end or finished is already set,
     * the Result screen, and returns true only when a card was shown and the transaction
     * committed.
     */
    private boolean openCard(int index, ANIMATION_TYPE animationType, boolean autoSpeak)
    {
        Fragment fragment = null;
        boolean ret = true;

        if(index < flashcardItems.size() && !finished)
        {
            // Auto-speak happens only when the set enables automatic TTS and the caller asks for
            // it; flips pass false, so turning a card does not speak again.
            boolean autoListen = trainingSet.isAutomaticallyTTSEnabled() && autoSpeak;

            FlashcardItem item = flashcardItems.get(index);
            item.setShowed(true);

            // The item's back flag is read relative to showFirst: with showFirst 1 a false flag
            // shows the front, while with any other showFirst value the same false flag shows the
            // back.
            fragment = Flashcard.newInstance(item.getId(), trainingSet.showFirst == 1 ?
                    item.isShowBack() : !item.isShowBack(), autoListen);
            justFinished = false;
        }
        else
        {
            // Reaching the results marks the session finished, flags justFinished for the button
            // panel, and triggers onFinished.
            fragment = Result.newInstance(flashcardItems, currentIndex);
            finished = true;
            justFinished = true;

            onFinished();
            ret = false;
        }

        try{
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // NO_ANIMATION sets no custom animations. The flip case sets four animators so the
            // reverse pair also covers pop transitions.
            if(animationType == ANIMATION_TYPE.FLIP_ANIMATION)
            {
                transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out);
            }else if(animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT)
            {
                transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_left);
            }else if(animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN)
            {
                transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_down);
            }else if(animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP)
            {
                transaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right, R.anim.flashcard_fragment_exit_to_up);
            }

            // The fixed tag means every card or result replaces the one before in the same
            // container.
            transaction.replace(cardContainer.getId(), fragment, "flashcard_fragment").commit();

            return ret;
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows exactly one of the three button panels. When finished, the result panel is shown.
     * Otherwise the panel depends on whether the current card has been opened, and nothing changes
     * if there is no current item.
     */
    private void updateButtonPanel()
    {
        if(finished)
        {
            unopenedButtonsPanel.setVisibility(View.GONE);
            openedButtonsPanel.setVisibility(View.GONE);
            finishedButtonsPanel.setVisibility(View.VISIBLE);

            if(justFinished)
            {
                tryAgainButton.setEnabled(false);
                tryOthersButton.setEnabled(false);
                // Disables both result buttons for about two seconds. The try-again label shows
                // the remaining whole seconds plus one, so with 1500 ms left it reads "(2)". The
                // original label comes back and both buttons are enabled in onFinish.
                CountDownTimer t = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            if (tryAgainButton != null)
                                ((Button) tryAgainButton).setText(getString(R.string.flashcard_try_again) + " (" + (millisUntilFinished / 1000 + 1) + ")");
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onFinish() {
                        try {
                            if (tryAgainButton != null)
                                ((Button) tryAgainButton).setText(R.string.flashcard_try_again);

                            if (tryAgainButton != null)
                                tryAgainButton.setEnabled(true);

                            if (tryOthersButton != null)
                                tryOthersButton.setEnabled(true);
                        } catch (Exception ignored) {}
                    }
                };
                t.start();
                justFinished = false;
            }
        }
        else
        {
            FlashcardItem item = getCurrentFlashcardItem();
            if(item == null) return;

            finishedButtonsPanel.setVisibility(View.GONE);

            unopenedButtonsPanel.setVisibility(item.isOpened() ? View.GONE : View.VISIBLE);
            openedButtonsPanel.setVisibility(item.isOpened() ? View.VISIBLE : View.GONE);
        }
    }

    TextView progressCountView;
    View progressBarView;

    @SuppressLint("SetTextI18n")
    private void updateProgressBar()
    {
        // The count is capped by Math.min, so with 10 items and currentIndex 10 after the last
        // answer it reads 10/10, and with currentIndex 3 it reads 4/10.
        progressCountView.setText(Math.min(currentIndex + 1, flashcardItems.size())  + "/" + flashcardItems.size());

        float weight = ((LinearLayout.LayoutParams)progressBarView.getLayoutParams()).weight;
        // The bar is a LinearLayout weight animated over 300 ms from its current value to the
        // finished fraction, for example from 0.3 to 0.4 when moving to the fourth of ten cards.
        float targetWeight = (currentIndex + 1) / (float)flashcardItems.size();

        ValueAnimator va = ValueAnimator.ofFloat(weight, targetWeight);
        int mDuration = 300; //in millis
        va.setDuration(mDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            ((LinearLayout.LayoutParams)progressBarView.getLayoutParams()).weight = (Float)animation.getAnimatedValue();
            progressBarView.requestLayout();
            }
        });
        va.start();
    }

    /**
     * Returns null instead of throwing when the index is past the end or the list is null, because
     * any exception from get is swallowed. Callers use that null to ignore button presses after
     * the session ends.
     */
    public FlashcardItem getCurrentFlashcardItem()
    {
        FlashcardItem item = null;

        try {
            item = flashcardItems.get(currentIndex);
        }catch (Exception ignored) {}

        return item;
    }

    @Override
    public int getFragmentId()
    {
        return 0;
    }

    SpeechEngine speechEngine;

    /**
     * Speaks text in the first language when index is 0 and in the second language for any other
     * index. It returns quietly when no engine exists, when the configuration or the engine does
     * not support that language, or when the text is blank. Any speech still playing is stopped
     * before new text starts.
     */
    public void listen(String text, int index)
    {
        SpeechEngine.Lang lang = index == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG;
        if(speechEngine == null) return;

        if(lang == SpeechEngine.Lang.FIRST_LANG)
        {
            if(!Configuration.isTtsSupportFirstLang(getActivity()) || !speechEngine.isFirstLangAvailable(getContext()))
            {
                return;
            }
        }
        else if(lang == SpeechEngine.Lang.SECOND_LANG)
        {
            if(!Configuration.isTtsSupportSecondLang(getActivity()) || !speechEngine.isSecondLangAvailable(getContext()))
            {
                return;
            }
        }

        if(speechEngine == null) return;

        if(speechEngine.isSpeaking())
        {
            speechEngine.stop();
        }

        if(text.trim().isEmpty()) return;

        speechEngine.speak(lang, text, getActivity());
    }

    @Override
    public void onAvailable(boolean available, String lang) {

    }

    /**
     * During tests it closes at once; after the results it closes directly; mid-session it asks
     * for confirmation, and "yes" shows the results instead of closing. Every path returns false.
     */
    @Override
    public boolean onBackPressed()
    {
        if(Configuration.isRunningTest())
        {
            dismiss();
            return false;
        }

        if(finished)
            dismiss();
        else
        {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.flashcard_quit_message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            finishTraining();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }

        return false;
    }

    /**
     * Turns the current card over by toggling its back state and re-showing it with a flip. The
     * item counts as opened only when openCard really showed a card, not the result screen.
     */
    public void onCardClicked()
    {
        FlashcardItem item = getCurrentFlashcardItem();
        if(item == null) return;
        item.backStateChanged();

        if(openCard(currentIndex, ANIMATION_TYPE.FLIP_ANIMATION, false))
        {
            item.setOpened(true);
        }
        updateButtonPanel();
    }

    /**
     * Routes every registered button to its handler by comparing view ids, so each button in the
     * layout needs a distinct id.
     */
    @Override
    public void onClick(View v)
    {
        if(v.getId() == openButton.getId()) onOpenButtonClicked();
        else if(v.getId() == nextButton.getId()) onNextButtonClicked();
        else if(v.getId() == positiveButton.getId()) onPositiveButtonClicked();
        else if(v.getId() == negativeButton.getId()) onNegativeButtonClicked();
        else if(v.getId() == showWordButton.getId()) onShowWordButtonClicked();
        else if(v.getId() == tryAgainButton.getId()) onTryAgainButtonClicked();
        else if(v.getId() == tryOthersButton.getId()) onTryOthersButtonClicked();
    }

    @Override
    public void onCompleted(String lang) {

    }

    /**
     * Arguments are read first and saved state then restores the index and finished flag. On a
     * fresh start the list comes from the database, unless arguments already supplied it. On
     * recreation it comes from the bundle.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        if(getArguments() != null)
        {
            trainingSet = getArguments().getParcelable("set");
            flashcardItems = getArguments().getParcelableArrayList("flashcard_items");
        }

        if(savedInstanceState != null)
        {
            currentIndex = savedInstanceState.getInt("current_index", 0);
            finished = savedInstanceState.getBoolean("finished", false);
        }

        databaseHelper = DatabaseHelper.newInstance(getContext(), null);

        if(savedInstanceState == null)
            loadFlashcardItems();
        else
            loadFlashcardItemsFromBundle(savedInstanceState);

        // The superclass onCreate runs only after the fields and item list are set up.
        super.onCreate(savedInstanceState);

        if(Configuration.isTtsSupport(getActivity())){
            speechEngine = SpeechEngine.getInstance(Configuration.getTtsFirstLang(getActivity()),
                    Configuration.getTtsSecondLang(getActivity()), this);

            // Resetting the shared SpeechHelperButton status to STOP puts speech controls in a
            // stopped state when a player opens.
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }
    }

    @SuppressLint("WrongViewCast")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = null;

        // rotation 1 selects the landscape layout
        if(Configuration.getRotation(getContext()) == 1)
            view = inflater.inflate(R.layout.flash_card_player_land, null);
        else
            view = inflater.inflate(R.layout.flash_card_player, null);

        setTitleView = view.findViewById(R.id.set_title);
        unopenedButtonsPanel = view.findViewById(R.id.buttons_panel_1);
        openedButtonsPanel = view.findViewById(R.id.buttons_panel_2);
        finishedButtonsPanel = view.findViewById(R.id.buttons_panel_3);

        openButton = view.findViewById(R.id.open_button);
        nextButton = view.findViewById(R.id.next_button);
        positiveButton = view.findViewById(R.id.positive_button);
        negativeButton = view.findViewById(R.id.negative_button);
        showWordButton = view.findViewById(R.id.show_word_button);

        tryAgainButton = view.findViewById(R.id.try_again_button);
        tryOthersButton = view.findViewById(R.id.try_others_button);

        progressCountView = view.findViewById(R.id.progress_count);
        progressBarView = view.findViewById(R.id.progress_loading_bar);

        openButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        showWordButton.setOnClickListener(this);

        tryAgainButton.setOnClickListener(this);
        tryOthersButton.setOnClickListener(this);

        cardContainer = view.findViewById(R.id.frame_layout);

        setTitleView.setText(trainingSet.getTitle());

        // The first card is opened only on a fresh start; on recreation the child fragment manager
        // restores the fragment already in the container.
        if(savedInstanceState == null)
            openCard(currentIndex, ANIMATION_TYPE.NO_ANIMATION, true);

        updateButtonPanel();
        updateProgressBar();

        if(speechEngine != null)
        {
            speechEngine.setProcessListener(this);
        }

        return view;
    }

    /**
     * Stops any speech so the shared engine does not keep talking after the player is gone.
     */
    @Override
    public void onDestroy()
    {
        if(speechEngine != null)
        {
            speechEngine.stop();
        }

        super.onDestroy();
    }

    /**
     * Routes the one-argument error callback into onCompleted, passing the message as the lang
     * argument.
     */
    @Override
    public void onError(String errorMsg)
    {
        onCompleted(errorMsg);
    }

    @Override
    public void onError(String errorMsg, int errorCode)
    {

    }

    /**
     * Reacts only to LANG_NOT_SUPPORTED. It compares the reported language with the part of the
     * configured second-language tag before the first dash, for example "es" from "es-ES", so it
     * can name which language failed in a short toast.
     */
    @Override
    public void onInit(int status, String lang) {
        if(status == TextToSpeech.LANG_NOT_SUPPORTED)
        {
            String langName;

            if(lang.equals(Configuration.getTtsSecondLang(getActivity()).split("-")[0]))
                langName = getActivity().getResources().getString(R.string.second_lang_desc);
            else
                langName = getActivity().getResources().getString(R.string.first_lang_desc);

            Toast.makeText(getContext(), getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, langName), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a negative answer, advances, and slides the next card or results in from the right
     * while the old card leaves downward. A null current item, as after the last card, makes it a
     * no-op.
     */
    public void onNegativeButtonClicked()
    {
        FlashcardItem item = getCurrentFlashcardItem();
        if(item == null) return;

        item.setNegative();
        currentIndex++;

        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN, true);
        updateButtonPanel();
        updateProgressBar();
    }

    /**
     * Advances without changing the item's answer state. Unlike the answer buttons it does not
     * check for a current item, so the index is incremented before openCard decides between the
     * next card and the results.
     */
    public void onNextButtonClicked()
    {
        currentIndex++;
        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT, true);
        updateButtonPanel();
        updateProgressBar();
    }

    public void onOpenButtonClicked()
    {
        onCardClicked();
    }

    /**
     * Records a positive answer, then advances like the negative button, but the old card leaves
     * upward.
     */
    public void onPositiveButtonClicked()
    {
        FlashcardItem item = getCurrentFlashcardItem();
        if(item == null) return;
        item.setPositive();
        currentIndex++;

        openCard(currentIndex, ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP, true);
        updateButtonPanel();
        updateProgressBar();
    }

    /**
     * The shared card list, read by the panels, the progress bar and the result screen. It is null
     * until it has been loaded, and it has no entries when a query returned none.
     */
    ArrayList<FlashcardItem> flashcardItems;

    /**
     * Saves the index, finished flag and item states so onCreate and loadFlashcardItemsFromBundle
     * can rebuild the session after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("current_index", currentIndex);
        outState.putBoolean("finished", finished);

        if(flashcardItems != null)
            outState.putParcelableArrayList("flashcard_items", flashcardItems);
    }

    /**
     * Asks the hosting ComponentBox to show the description for the current item's id; nothing
     * happens without an item or an activity.
     */
    public void onShowWordButtonClicked()
    {
        FlashcardItem item = getCurrentFlashcardItem();
        if(item == null) return;

        ComponentBox activity = (ComponentBox)getActivity();
        if(activity != null)
            activity.showDescription(item.getId());
    }

    @Override
    public void onSpeakingStart(String lang) {

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStart(String lang) {

    }

    /**
     * Lets callers stop current speech without knowing whether an engine was created.
     */
    public void stopSpeakEngine()
    {
        if(speechEngine == null) return;

        if(speechEngine.isSpeaking())
        {
            speechEngine.stop();
        }
    }
}
