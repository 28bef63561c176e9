/*
 * Reads a list of dictionary items aloud, one after another, in a player dialog that uses a shared
 * speech engine. onCreate takes the item ids from the arguments and loads the items off the UI
 * thread, sorted back into the order of the ids, while onCreateDialog builds the player views.
 * Button clicks change the state held in isPlaying, isPaused and currentIndex. playNext advances
 * the index, updates the title and progress bar on the UI thread and asks the engine to speak the
 * item in its language. Each onCompleted callback calls playNext again after a pause set by the
 * speed, until the list runs out and onProcessFinished resets the player.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Playback state is kept in fields: currentIndex is the item last spoken or selected (-1 means
 * none), isPlaying stays true from start until stop or the end of the list, and isPaused only has
 * an effect while isPlaying is true.
 */
public class DialogTextToSpeech extends DialogFragment implements SpeechProcessListener, View.OnClickListener {

    // Static Fields
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    /**
     * Static, so it is shared by every instance. It is built when missing, with the languages read
     * at that time, and each onCreate only swaps the listener to the newest dialog.
     */
    private static SpeechEngine speechEngine;

    /**
     * Set to the loaded list size inside the background task, and used as the denominator of the
     * progress text and bar weight.
     */
    int itemCount;
    List<DictItem> items;
    /**
     * The order of these ids decides the speaking order, because the loaded items are sorted to
     * match it.
     */
    int[] itemIds;
    /**
     * Always incremented before use by playNext, so -1 makes the next play start at item 0.
     */
    int currentIndex;
    Speed speed;
    String firstLang;
    String secondLang;
    DatabaseHelper databaseHelper;

    // View Items
    View playButton;
    ImageView playButtonImage;
    View stopButton;
    View nextButton;
    View previousButton;
    View speedButton;
    TextView speedButtonText;
    TextView itemTitle;
    TextView loadingBarText;
    LinearLayout loadingBar;
    View loadingBarPlayIcon;
    ImageView closeButton;

    // Logical Temp Elements
    public String text = "";

    private boolean isPlaying;
    private boolean isPaused;
    private Listener listener;
    /**
     * These two flags make the unsupported-language toast appear at most once per language in a
     * run; stop and finish clear them.
     */
    private boolean isShowedErrorMessageFirstLang;
    private boolean isShowedErrorMessageSecondLang;
    private boolean isTwoLangSupport;
    /**
     * Pulses the alpha of the play icon while playback runs; it is started and ended together with
     * the play and pause states.
     */
    private ValueAnimator loadingBarPlayIconAnimator;

    @Override
    public void onError(String s) {

    }

    @Override
    public void onError(String s, int i) {

    }

    @Override
    public void onAvailable(boolean isAvaiable, String lang) {
    }

    @Override
    public void onSpeakingStart(String utteranceID) {

    }

    @Override
    public void onStart(String utteranceID) {

    }

    @Override
    public void onCompleted(String utteranceID) {
        // Playback advances only through this callback. While paused it does nothing, so the chain
        // stops here, and resume restarts it with playNext.
        if (isPlaying && !isPaused) {
            playNext(true, getSleepTime());
        }
    }

    public enum Speed {
        /**
         * Besides the label, speed picks the gap between items in getSleepTime: 1200 ms for LOW,
         * 600 ms for NORMAL, 50 ms for HIGH.
         */
        LOW /* 0.5x */, NORMAL, HIGH /* 2x */
    }

    @Override
    public void onInit(int status, String language) {
        // The reported language is compared with the part of secondLang before the first hyphen.
        // For example, secondLang "de-DE" with language "de" gives SECOND_LANG, and any other code
        // counts as FIRST_LANG.
        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            String firstLangShort = firstLang.split("-")[0];
            SpeechEngine.Lang lastLang  = language.equals(secondLang.split("-")[0])?SpeechEngine.Lang.SECOND_LANG:SpeechEngine.Lang.FIRST_LANG;
            // If that language fails the check, the item is skipped; the 100 is ignored because
            // sleep is false.
            if (!checkLanguageAvailable(lastLang)) {
                playNext(false, 100);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Start Varible
        currentIndex = -1;
        isPlaying = false;
        isPaused = false;
        isShowedErrorMessageFirstLang = false;
        isShowedErrorMessageSecondLang = false;
        // The database helper is kept in a field so the background task below can use it.
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        isTwoLangSupport = Configuration.isTwoLanguageSupport(getContext());
        firstLang = Configuration.getTtsFirstLang(getActivity());
        secondLang = Configuration.getTtsSecondLang(getActivity());

        if (speechEngine == null) {
            speechEngine = new SpeechEngine(firstLang, secondLang);
        }
        speechEngine.setProcessListener(this);

        // Get Params
        if (getArguments() != null) {
            // The ids come from newInstance, and their order is the order in which they will be
            // spoken.
            itemIds = getArguments().getIntArray(KEY_ID);
        }
        // Get Items
        GetItemsAsysn async = new GetItemsAsysn() {

            @Override
            protected String doInBackground(String... strings) {
                // Maps each id to its position in the request. If an id is requested twice, it
                // keeps its last position.
                HashMap<Integer,Integer> positions = new HashMap<>();
                for (int i = 0; i < itemIds.length; i++) {
                    positions.put(itemIds[i],i);
                }
                // The returned list is sorted in place below, so it must be a mutable list.
                items = databaseHelper.getItems(itemIds,false,false);

                // Keep the order of the requested ids
                Collections.sort(items, new Comparator<DictItem>() {
                    @Override
                    public int compare(DictItem first, DictItem second) {
                        // Compares by requested position. For example, ids {7, 3} give positions
                        // 7→0 and 3→1, so item 7 sorts before item 3.
                        if (positions.get(first.id) > positions.get(second.id)) {
                            return 1;
                        } else if (positions.get(first.id) < positions.get(second.id)) {
                            return -1;
                        } else {
                            return 0;
                        }

                    }
                });
                itemCount = items.size();
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // This runs on the UI thread and may finish before the views exist, hence the null
                // check; onCreateDialog sets the same text when loading finished first.
                if (loadingBarText != null)
                    loadingBarText.setText("0/" + items.size());
            }
        };
        async.execute("");

        if (getActivity() != null) {
            // The host activity must implement ComponentBox, or this cast throws.
            ComponentBox cb= (ComponentBox) getActivity();
            cb.hideDescriptionView(null);
        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TTS_PLAYER, AnalyticHelper.ACTION.LAUNCH,getContext());
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the Dialog built below takes the view as its content.
        View root = inflater.inflate(R.layout.dialog_texttospeech, null);

        // Set Views
        playButton = root.findViewById(R.id.play_button);
        playButtonImage = root.findViewById(R.id.play_button_image);
        stopButton = root.findViewById(R.id.stop_button);
        nextButton = root.findViewById(R.id.next_button);
        previousButton = root.findViewById(R.id.previous_button);
        speedButton = root.findViewById(R.id.speed_button);
        speedButtonText = root.findViewById(R.id.speed_button_text);
        itemTitle = root.findViewById(R.id.item_title);
        loadingBar = root.findViewById(R.id.loading_bar);
        loadingBarText = root.findViewById(R.id.loading_bar_text);
        loadingBarPlayIcon = root.findViewById(R.id.loading_bar_play_icon);
        closeButton = root.findViewById(R.id.close_btn);

        // Set Events
        closeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);

        // Speed comes from the saved setting, so each new dialog starts at the last chosen speed.
        speed = Configuration.getTtsSpeed(getContext());



        // Covers the case where the background load finished before the views were created.
        if (items != null) {
            loadingBarText.setText("0/" + items.size());
        }
        updateSpeed();

        // Play Icon Animation
        loadingBarPlayIconAnimator = ValueAnimator.ofFloat(0.4f, 0.8f, 0.4f);
        loadingBarPlayIconAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingBarPlayIconAnimator.setDuration(1000);
        loadingBarPlayIconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (loadingBarPlayIcon != null) {
                    float value = (float) animation.getAnimatedValue();
                    loadingBarPlayIcon.setAlpha(value);
                }
            }
        });

        loadingBarPlayIconAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Ending the animator sets the icon fully opaque, so it does not freeze at a faded
                // value when playback stops.
                if (loadingBarPlayIcon !=null) {
                    loadingBarPlayIcon.setAlpha(1f);
                }
            }
        });

        // Crate Dialog
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Touches outside the dialog do not dismiss it, which keeps playback running.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id, so each one needs a distinct id in the layout.
        if (view.getId() == closeButton.getId()) {
            onCloseButtonPressed();
        } else if (view.getId() == playButton.getId()) {
            onPlayButtonPressed();
        } else if (view.getId() == speedButton.getId()) {
            onChangeSpeedButtonPressed();
        } else if (view.getId() == stopButton.getId()) {
            onStopButtonPressed();
        } else if (view.getId() == previousButton.getId()) {
            onPreviousButtonPressed();
        } else if (view.getId() == nextButton.getId()) {
            onNextButtonPressed();
        }
    }

    /**
     * Moves the selection only and speaks nothing, stopping at the last index. While playing, the
     * next completion speaks the item after the new index. For example, if item 2 is speaking, a
     * press sets the index to 3 and the next item spoken is 4.
     */
    private void onNextButtonPressed() {
        if (items == null) {
            return;
        }
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        }
        if (isPlaying && !isPaused) {
            updateLoadingBar(true);
        } else {
            updateLoadingBar(false);
            // When not playing, the title shows the newly selected item right away.
            updateLoadingBarTitle();
        }
    }

    /**
     * The floor is -1, and there is no items check because nothing here reads the list. While
     * playing, the next completion speaks index + 1, so pressing this during item 4 sets the index
     * to 3 and item 4 is spoken again.
     */
    private void onPreviousButtonPressed() {
        if (currentIndex > -1) {
            currentIndex--;
        }
        if (isPlaying && !isPaused) {
            updateLoadingBar(true);
        } else {
            updateLoadingBar(false);
            updateLoadingBarTitle();
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TTS_PLAYER, AnalyticHelper.ACTION.PREVIOUS,getContext());
    }

    private void onStopButtonPressed() {
        stopLoadingBarPlayIconAnimation();
        // The icon only animates back to play if it was showing pause.
        if (isPlaying && !isPaused && playButtonImage != null) {
            playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
        }
        isPaused = false;
        isPlaying = false;
        isShowedErrorMessageFirstLang = false;
        isShowedErrorMessageSecondLang = false;
        if (speechEngine != null && speechEngine.isSpeaking()) {
            speechEngine.stop();
        }
        // Returning to -1 makes the next play start from the first item.
        currentIndex = -1;
        resetLoadingBar();
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TTS_PLAYER, AnalyticHelper.ACTION.STOP,getContext());
    }

    private void onChangeSpeedButtonPressed() {
        ComponentBox cb= (ComponentBox) getActivity();
        cb.hideDescriptionView(null);

        // Cycles LOW, NORMAL, HIGH and back to LOW, and saves the choice for later dialogs.
        if (speed == Speed.LOW) {
            speed = Speed.NORMAL;
        } else if (speed == Speed.NORMAL) {
            speed = Speed.HIGH;
        } else speed = Speed.LOW;
        Configuration.saveTtsSpeed(getActivity(), speed);
        updateSpeed();
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TTS_PLAYER, AnalyticHelper.ACTION.SPEED,getContext());
    }

    private void onPlayButtonPressed() {
        if (items == null) {
            return;
        }

        // Three states: not playing starts from the current index, paused resumes, and playing
        // pauses. Resume continues with the item after the one spoken when paused: it calls
        // playNext, or lets onCompleted advance if that utterance is still speaking.
        if (!isPlaying) {
            // Starting from a stopped state: icon pulse, play-to-pause icon animation, then
            // startProcess speaks the first item.
            startLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.play_to_pause_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
            startProcess();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TTS_PLAYER, AnalyticHelper.ACTION.PLAY,getContext());
        } else if (isPaused) {
            startLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.play_to_pause_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
            isPaused = false;
            // If the paused utterance is still speaking, its onCompleted advances now that
            // isPaused is false, so playNext is not called twice.
            if (speechEngine == null || !speechEngine.isSpeaking()) {
                playNext(false, getSleepTime());
            }
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TTS_PLAYER, AnalyticHelper.ACTION.RESUME,getContext());
        } else {
            stopLoadingBarPlayIconAnimation();
            playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
            ((Animatable) playButtonImage.getDrawable()).start();
            isPaused = true;
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TTS_PLAYER, AnalyticHelper.ACTION.PAUSE,getContext());
        }
    }

    private void stopLoadingBarPlayIconAnimation() {
        if (loadingBarPlayIconAnimator != null) {
            loadingBarPlayIconAnimator.end();
        }
    }

    private void onCloseButtonPressed() {
        getDialog().dismiss();
    }

    /**
     * Returns the pause in milliseconds inserted between one item ending and the next starting.
     */
    private long getSleepTime() {
        long sleepTime;
        if (speed == Speed.LOW) {
            sleepTime = 1200;
        } else if (speed == Speed.HIGH) {
            sleepTime = 50;
        } else {
            sleepTime = 600;
        }
        return sleepTime;
    }

    /**
     * Returns at once when paused or stopped. After the sleep the same check runs again, so a
     * pause or stop during the wait still takes effect.
     */
    private void playNext(boolean sleep, long sleepTime) {
        if (isPaused || !isPlaying)
            return;

        if (sleep) {
            try {
                // Blocks the calling thread for sleepTime milliseconds before moving on.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isPaused || !isPlaying)
                return;
        }
        currentIndex++;
        // Moving past the last item ends the run instead of reading out of range.
        if (currentIndex >= items.size()) {
            onProcessFinished();
        } else {
            DictItem item = items.get(currentIndex);
            SpeechEngine.Lang lang = getLang(item.lang);
            String text = item.title;
            // The view updates are posted to the UI thread because playNext also runs inside a
            // background task's doInBackground.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    itemTitle.setText(text);
                    updateLoadingBar(true);
                }
            });
            // An unavailable language moves on without speaking, because the task's playNext
            // increments the index again. If every remaining item is unavailable, this chain walks
            // to the end and finishes.
            if (!checkLanguageAvailable(lang)) {
                // Skip the item in the background
                new GetItemsAsysn() {

                    @Override
                    protected String doInBackground(String... strings) {
                        playNext(false, 100);
                        return null;
                    }
                }.execute("");
                return;
            }

            if (speechEngine != null) {
                speechEngine.speak(lang, text,getContext());
            }
        }
    }

    /**
     * Maps the item's language field: 0 is FIRST_LANG, and any other value is SECOND_LANG.
     */
    private SpeechEngine.Lang getLang(int lang) {
        SpeechEngine.Lang l = SpeechEngine.Lang.SECOND_LANG;
        if (lang == 0) {
            l = SpeechEngine.Lang.FIRST_LANG;
        }
        return l;
    }


    /**
     * Does nothing if the fragment has no activity any more. Otherwise the reset runs on the UI
     * thread, because this is reached from playNext on any thread.
     */
    private void onProcessFinished() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLoadingBarPlayIconAnimation();
                    if (isPlaying && !isPaused && playButtonImage != null) {
                        playButtonImage.setImageResource(R.drawable.pause_to_play_animation);
                        ((Animatable) playButtonImage.getDrawable()).start();
                    }
                    // The index and bar are reset only while still playing, so a stop that came
                    // first is not undone.
                    if (isPlaying) {
                        currentIndex = -1;
                        resetLoadingBar();
                    }
                    isPaused = false;
                    isPlaying = false;
                    isShowedErrorMessageFirstLang = false;
                    isShowedErrorMessageSecondLang = false;
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.messages_finished, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Clamps the index so that playNext, which increments first, lands on a valid item. With 5
     * items and the index at 4, it becomes 3 and item 4 is spoken; with 1 item it becomes -1 and
     * item 0 is spoken. An index below -1 becomes -1.
     */
    private void startProcess() {
        isPlaying = true;
        if (currentIndex >= items.size() - 1) {
            currentIndex = items.size() - 2;
        } else if (currentIndex < -1) {
            currentIndex = -1;
        }
        playNext(false, getSleepTime());
    }

    private void updateLoadingBarTitle() {
        if (itemTitle != null && items != null && currentIndex > -1 && currentIndex < items.size()) {
            DictItem item = items.get(currentIndex);
            itemTitle.setText(item.title);
        }
    }

    private void updateLoadingBar(final boolean isPlayingTitleUpdate) {
        // Shows one-based progress. For example, index 2 of 5 items reads "3/5".
        loadingBarText.setText(currentIndex + 1 + "/" + itemCount);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loadingBar.getLayoutParams();
        float currentValue = params.weight;
        // The bar's layout weight is the done fraction, so index 2 of 5 items gives 3 / 5 = 0.6.
        float newValue = (float) (currentIndex + 1) / (float) itemCount;
        // An unchanged weight skips the animation.
        if (currentValue == newValue) {
            return;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentValue, newValue);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames from an animation started by playback are ignored once playback stopped,
                // so they do not fight the reset to 0.
                if (isPlayingTitleUpdate && !isPlaying) {
                    return;
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loadingBar.getLayoutParams();
                params.weight = (Float) animation.getAnimatedValue();
                loadingBar.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Clears the title and text, then animates the bar weight from its current value back to 0
     * over 300 ms.
     */
    private void resetLoadingBar() {
        loadingBarText.setText("0/" + itemCount);
        itemTitle.setText("");

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loadingBar.getLayoutParams();
        float currentValue = params.weight;
        float newValue = 0;
        if (currentValue == newValue) {
            return;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentValue, newValue);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loadingBar.getLayoutParams();
                params.weight = (Float) animation.getAnimatedValue();
                loadingBar.getParent().requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Returns true only when the engine reports the language available and the configuration marks
     * it supported. Otherwise it toasts once per language and returns false. With no engine it
     * returns false without a toast.
     */
    private boolean checkLanguageAvailable(SpeechEngine.Lang lang) {
        boolean showError = false;
        String message = getString(R.string.tts_language_is_not_supported);
        if (lang == SpeechEngine.Lang.FIRST_LANG && speechEngine != null) {
            if (speechEngine.isFirstLangAvailable(getContext()) && Configuration.isTtsSupportFirstLang(getActivity())) {
                return true;
            }
            message = getString(R.string.activity_tts_not_supported_for_language, getString(R.string.first_lang_desc));
            showError = !isShowedErrorMessageFirstLang;
            isShowedErrorMessageFirstLang = true;
        } else if (lang == SpeechEngine.Lang.SECOND_LANG && speechEngine != null) {
            if (speechEngine.isSecondLangAvailable(getContext()) && Configuration.isTtsSupportSecondLang(getActivity())) {
                return true;
            }
            message = getString(R.string.activity_tts_not_supported_for_language, getString(R.string.second_lang_desc));
            showError = !isShowedErrorMessageSecondLang;
            isShowedErrorMessageSecondLang = true;
        }
        if (showError) {
            final String text = message;
            // Posted to the UI thread because this check also runs from the background skip task.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return false;
    }

    /**
     * Shows the label for the current speed.
     */
    private void updateSpeed() {
        if (speed == Speed.LOW) {
            speedButtonText.setText("0.5x");
        } else if (speed == Speed.HIGH) {
            speedButtonText.setText("2x");
        } else speedButtonText.setText("1x");
    }

    private void startLoadingBarPlayIconAnimation() {
        if (loadingBarPlayIconAnimator != null) {
            loadingBarPlayIconAnimator.start();
        }
    }

    @Override
    public void onDestroy() {
        // The engine is static, so the field is cleared and the next dialog builds a new one.
        if (speechEngine != null) {
            speechEngine.shutdown();
            speechEngine.stop();
            speechEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Animation pulseAnimation;
        // Each resume pops the close button from scale 0 to 1 about its centre: 200 ms long,
        // starting after 400 ms, with overshoot.
        pulseAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(200);
        pulseAnimation.setStartOffset(400);

        pulseAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);

        if (closeButton != null) {
            closeButton.startAnimation(pulseAnimation);
        }
    }

    interface Listener {
        void onAcceptedEvent();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Stores the ids in the fragment arguments, so they are read back in onCreate when the
     * fragment is recreated.
     */
    public static DialogTextToSpeech newInstance(int[] ids) {
        DialogTextToSpeech f = new DialogTextToSpeech();
        Bundle args = new Bundle();
        args.putIntArray(KEY_ID, ids);
        f.setArguments(args);
        return f;
    }
}
