/*
 * Runs a quiz over a list of word questions, swapping a question card for the current index into a
 * child container, or a result card once the index passes the end or the quiz is finished.
 * onCreate reads the set and any prebuilt questions from the arguments, then either queries the
 * store by set type and category or restores the list from saved state. onCreateView binds the
 * views and shows the first card. currentIndex and finished drive showQuestion, updateButtons and
 * updateProgress, and both are saved across recreation; speech goes through an optional helper
 * created only when TTS is enabled.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.ValueAnimator;
import android.app.Activity;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BackupStore;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.model.ActionDispatcher;
import app.model.BaseFragment;

import app.speech.LanguageSide;
import app.speech.SpeechCallback;
import app.speech.SpeechState;

import analytics.Analytics;

import quiz.QuestionCardFragment;
import quiz.ResultFragment;

import java.util.ArrayList;
import java.util.List;

import res.AnimIds;
import res.FlipAnimations;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class QuizFragment extends BaseFragment implements View.OnClickListener, SpeechCallback {
	/**
	 * Supplies the title, options and query parameters; read from the arguments in onCreate.
	 */
	Set set;
	/**
	 * Index of the shown question; it can reach questions.size(), and showQuestion then shows the
	 * result card.
	 */
	private int currentIndex = 0;
	/**
	 * Once true, showQuestion picks the result card whatever index it is given.
	 */
	private boolean finished = false;
	/**
	 * True only right after the result card is committed; updateButtons clears it so its countdown
	 * runs once.
	 */
	private boolean resultShown = false;
	/**
	 * Stays null for set type 2, or when neither the store query nor the saved state supplies a
	 * list.
	 */
	ArrayList<QuestionItem> questions;
	BackupStore repository;
	Boolean autoNext;
	TextView titleView;
	FrameLayout fragmentContainer;
	View resultView;
	View tryAgainButton;
	View tryOthersButton;
	View progressBar;
	TextView progressText;
	LanguageSide speechHelper;

	private enum AnimationType {
		FLIP_ANIMATION,
		SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
		SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
		SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
		NO_ANIMATION,
	}
	
	/**
	 * Removes this fragment; any exception, including one from a missing fragment manager, is
	 * ignored.
	 */
	private void dismiss() {
		try {
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.remove(this);
			trans.commit();
		} catch (Exception e) {}
	}

	/**
	 * Forcing finished makes showQuestion commit the result card at the current index, and
	 * updateButtons then reveals the result panel and starts its countdown.
	 */
	private void finishQuiz() {
		if (speechHelper != null && speechHelper.isSpeaking()) {
			speechHelper.stop();
		}

		finished = true;
		showQuestion(currentIndex,
			AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT
		);
		updateButtons();

		if (questions != null) {
			Analytics.logEvent(
				Analytics.Screen.QUIZ,
				Analytics.Action.FINISH,
				getContext()
			);
		}
	}

	/**
	 * Keeps a list already given through the arguments. Only type 1 queries the store, picking the
	 * query by category: -1 all words, -3 history, -2 bookmarks, anything else random; other types
	 * leave wordIds null.
	 */
	private void loadQuestions() {
		if (questions != null) return;

		List<Integer> wordIds = null;
		if(set.getType() == 2)
			return;
		else if(set.getType() == 1) {
			// category -3: history, -2: bookmarks, others besides -1: random
			if(set.getCategoryId() == -1)
				wordIds = repository.getWordIds(set.limit, set.order);
			else if(set.getCategoryId() == -3)
				wordIds = repository.getHistoryWordIds(((Set.HistorySet) set).limit,
					((Set.HistorySet) set).period, ((Set.HistorySet) set).order
				);
			else if(set.getCategoryId() == -2)
				wordIds = repository.getBookmarkWordIds(((Set.BookmarkSet) set).folderId,
					((Set.BookmarkSet) set).limit, ((Set.BookmarkSet) set).order
				);
			else {
				// This local shadows the field, and the cast assumes every category other than -1,
				// -2 and -3 is a RandomSet.
				Set.RandomSet set = (Set.RandomSet) this.set;
				wordIds = repository.getRandomWordIds(set.limit, set.rangeStart, set.rangeEnd);
			}
		}
		
		if (wordIds != null) {
			questions = new ArrayList<>();
			for (int id : wordIds) {
				questions.add(new QuestionItem(id));
			}
		}
	}

	/**
	 * Reads the key written by onSaveInstanceState and replaces questions, even with null, so a
	 * list from the arguments is overwritten.
	 */
	private void restoreQuestions(Bundle savedInstanceState) {
		if (savedInstanceState == null) return;
		ArrayList<QuestionItem> data = savedInstanceState.getParcelableArrayList("flashcard_items");
		questions = data;
	}

	/**
	 * Without questions, onCreate builds them from the store through loadQuestions.
	 */
	public static QuizFragment newInstance(Set set) {
		QuizFragment f = new QuizFragment();
		Bundle args = new Bundle();
		args.putParcelable("set", set);
		f.setArguments(args);
		return f;
	}

	/**
	 * With prebuilt questions, loadQuestions returns early and the store is not queried.
	 */
	public static QuizFragment newInstance(Set set, ArrayList<QuestionItem> questions) {
		QuizFragment f = new QuizFragment();
		Bundle args = new Bundle();
		args.putParcelable("set", set);
		args.putParcelableArrayList("question_items", questions);
		f.setArguments(args);
		return f;
	}

	/**
	 * Only activities implementing ActionDispatcher are told that training finished.
	 */
	private void notifyFinished() {
		Activity activity = getActivity();

		if (activity != null && activity instanceof ActionDispatcher) {
			((ActionDispatcher)activity).onTrainingFinished();
		}
	}

	/**
	 * Resets each item in place and hands the same list to a new instance, so the same words are
	 * asked again in the activity's container under its fragment tag.
	 */
	private void tryAgain() {
		dismiss();
		ActionDispatcher main = (ActionDispatcher) getActivity();
		
		if (questions != null) {
			for (QuestionItem item: questions) {
				item.reset();
			}
		}

		QuizFragment frag = QuizFragment.newInstance(set, questions);
		try {
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.setCustomAnimations(AnimIds.slide_in_right,
				AnimIds.slide_out_left
			)
				.replace(main.getFragmentContainer().getId(),
				frag, main.getFragmentTag()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Analytics.logEvent(
			Analytics.Screen.QUIZ,
			Analytics.Action.TRY_AGAIN,
			getContext()
		);
	}

	private void tryOthers() {
		dismiss();
		Analytics.logEvent(
			Analytics.Screen.QUIZ,
			Analytics.Action.TRY_OTHERS,
			getContext()
		);
	}

	/**
	 * Returns true only when a question card was chosen and committed. Example: with 5 questions,
	 * index 5 commits the result card built from currentIndex, sets finished and notifies the
	 * activity. questions must not be null here.
	 */
	private boolean showQuestion(int index, AnimationType animationType) {

		boolean result = false;
		Fragment fragment;

		if (index < questions.size() && !finished) {
			result = true;

			fragment = QuestionCardFragment.newInstance(
				questions.get(index).getWordId()
			);
			resultShown = false;
		}
		else {
			fragment = ResultFragment.newInstance(
					questions, currentIndex);
			finished = true;
			resultShown = true;
			notifyFinished();
		}

		try {
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();

			// NO_ANIMATION and any unmatched type commit without custom animations.
			if (animationType == AnimationType.FLIP_ANIMATION) {
				trans.setCustomAnimations(FlipAnimations.flip_enter,
					FlipAnimations.flip_exit,
					FlipAnimations.flip_pop_enter, FlipAnimations.flip_pop_exit
				);
			}
			else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT) {
				trans.setCustomAnimations(AnimIds.slide_in_right,
					AnimIds.slide_out_left
				);
			}
			else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN) {
				trans.setCustomAnimations(AnimIds.slide_in_right,
					AnimIds.slide_out_down
				);
			}
			else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP) {
				trans.setCustomAnimations(AnimIds.slide_in_right,
					AnimIds.slide_out_up
				);
			}

			// Both card kinds use the same tag, so each replace swaps out the previous card.
			trans.replace(fragmentContainer.getId(),
				fragment, "questioncard_fragment").commit();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed commit reports false even when a question card was chosen.
			result = false;
		}
		return result;
	}

	/**
	 * When finished, shows the result panel; otherwise only calls currentQuestion and discards its
	 * result.
	 */
	private void updateButtons() {
		if (finished) {
			resultView.setVisibility(View.VISIBLE);

			if (resultShown) {
				tryAgainButton.setEnabled(false);
				tryOthersButton.setEnabled(false);

				// Keeps both buttons disabled for two seconds; the label counts down as
				// millisUntilFinished / 1000 + 1, so 1998 ms left shows (2) and 998 shows (1).
				new CountDownTimer(2000, 1000) {
					@Override
					public void onFinish() {
						try {
							if (tryAgainButton != null) {
								((Button)tryAgainButton).setText(StringIds.try_again);
							}

							if (tryAgainButton != null) {
								tryAgainButton.setEnabled(true);
							}

							if (tryOthersButton != null) {
								tryOthersButton.setEnabled(true);
							}
						}
						catch(Exception e) {}
					}

					@Override
					public void onTick(long millisUntilFinished) {
						try {
							if (tryAgainButton != null) {
								((Button)tryAgainButton).setText(
										getString(StringIds.try_again) +
											" (" + (millisUntilFinished / 1000 + 1) + ")");
							}
						}
						catch(Exception e) {}
					}
				}.start();

				// Cleared so later calls, such as from onCreateView, don't restart the countdown.
				resultShown = false;
			}
		}
		else {
			currentQuestion();
		}
	}

	/**
	 * The label is clamped to the size, but the bar weight is not: with 10 questions at index 2
	 * the label reads 3/10 and the weight animates from its current value to 0.3 over 300 ms.
	 */
	private void updateProgress() {
		int val = Math.min(currentIndex + 1,
			questions.size()
		);

		progressText.setText(val + "/" + questions.size());

		ValueAnimator anim = ValueAnimator.ofFloat(
			((LinearLayout.LayoutParams)progressBar.getLayoutParams()).weight,
			(float)(currentIndex + 1) / questions.size()
		);
		anim.setDuration(300);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				((LinearLayout.LayoutParams)progressBar.getLayoutParams()).weight =
						(float)animation.getAnimatedValue();
				progressBar.requestLayout();
			}
		});
		anim.start();
	}

	@Override
	public void showError(String msg) {

	}

	@Override
	public void onSpeechResult(boolean result, String msg) {
	}

	@Override
	public void onSpeechStart(String word) {
	}

	@Override
	public void onSpeechLanguage(String lang, int action) {

	}

	/**
	 * Handles only side -2. The language is compared with the second TTS setting's part before
	 * "-", so "en-US" matches "en" and names the second language; anything else names the first.
	 */
	@Override
	public void onLanguageUnavailable(int side, String language) {
		if (side == -2) {
			String lang;

			if (language.equals(AppSettings.getSecondTtsLanguage(getActivity()).split("-")[0])) {
				lang = AppSettings.getSecondLanguageTitle(getContext());
			}
			else {
				lang = AppSettings.getFirstLanguageTitle(getContext());
			}
			String msg = getActivity().getResources().getString(StringIds.tts_language_not_supported, lang);
			Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public int getMaxAttempts() {
		return 0;
	}

	@Override
	public void onSpeechText(String word) {

	}

	/**
	 * The test environment dismisses at once. Otherwise a finished quiz closes, while an
	 * unfinished one asks for confirmation, and yes moves to the result card instead of leaving.
	 * Always returns false.
	 */
	@Override
	public boolean onBackPressed() {
		if (AppSettings.isTestEnvironment()) {
			dismiss();
			return false;
		}

		if (finished) {
			dismiss();
		}
		else {
			new MaterialAlertDialogBuilder(getContext()).
					setMessage(StringIds.quit_quiz_confirmation).setCancelable(true).
					setPositiveButton(android.R.string.yes, new DialogInterface.
							OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishQuiz();
							dialog.dismiss();
						}
					}).setNegativeButton(android.R.string.no, null).show();
		}
		return false;
	}

	/**
	 * Returns null when questions is null or the index is out of range, as after the last answer
	 * when the index equals the size.
	 */
	public QuestionItem currentQuestion() {
		QuestionItem result = null;

		try {
			result = questions.get(currentIndex);
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Pre-increments so the card shown is the new index; stepping past the end shows the result
	 * card.
	 */
	public void nextQuestion() {
		showQuestion(++currentIndex, AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
		updateProgress();
		updateButtons();
	}

	public boolean isAutoNext() {
		return autoNext;
	}

	/**
	 * Lang 0 selects the first language and any other value the second. Returns silently when
	 * there is no helper, when TTS is off for that side or when that language is unavailable.
	 */
	public void speak(String word, int lang) {
		LanguageSide.SpeechLanguage language;

		if (lang == 0) {
			language = LanguageSide.SpeechLanguage.FIRST_LANG;
		} else {
			language = LanguageSide.SpeechLanguage.SECOND_LANG;
		}

		if (speechHelper == null) return;

		if (language == LanguageSide.SpeechLanguage.FIRST_LANG) {
			if (AppSettings.isFirstTtsEnabled(getActivity())) {
				if (!speechHelper.isFirstLanguageAvailable(getContext())) return;
			} else {
				return;
			}
		} else {
			if (AppSettings.isSecondTtsEnabled(getActivity())) {
				if (!speechHelper.isSecondLanguageAvailable(getContext())) return;
			} else {
				return;
			}
		}

		if (speechHelper == null) return;

		// Stopping comes before the blank check, so a blank word still cuts off current speech
		// without starting new speech.
		if (speechHelper.isSpeaking()) {
			speechHelper.stop();
		}

		if (word.trim().isEmpty()) return;
		speechHelper.speak(language, word, getActivity());
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by id against the two bound views.
		if (v.getId() == tryAgainButton.getId()) {
			tryAgain();
		} 
		else if (v.getId() == tryOthersButton.getId()) {
			tryOthers();
		}
	}

	/**
	 * The order matters: arguments and saved index come first, and repository must be set before
	 * loadQuestions queries it. A fresh start loads questions, while recreation restores them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			set = getArguments().getParcelable("set");
			questions = getArguments().getParcelableArrayList(
				"question_items"
			);
			autoNext = set.getOptions().getBoolean(
				"auto_next_question", false
			);
		}

		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt(
				"current_index", 0
			);
			finished = savedInstanceState.getBoolean("finished", false);
		}

		repository =
			BackupStore.getInstance(getContext(), null);

		if (savedInstanceState == null) {
			loadQuestions();
		}
		else {
			restoreQuestions(savedInstanceState);
		}

		super.onCreate(savedInstanceState);

		if (AppSettings.isTtsEnabled(getActivity())) {
			speechHelper = LanguageSide.create(
				AppSettings.getFirstTtsLanguage(getActivity()),
				AppSettings.getSecondTtsLanguage(getActivity()), this);
			// Creating a helper resets the shared speech status to STOP.
			SpeechState.status = SpeechState.Status.STOP;
		}
	}

	/**
	 * The first card is committed only on a fresh start, because the child fragment manager
	 * restores the previous card after recreation. updateButtons and updateProgress then reflect
	 * the index and finished state, whether fresh or restored.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						     Bundle savedInstanceState) {
		View convertView = inflater.inflate(LayoutIds.fragment_quiz, null);

		titleView = convertView.findViewById(ViewIds.title_text);
		resultView = convertView.findViewById(ViewIds.result_layout);
		tryAgainButton = convertView.findViewById(ViewIds.try_again_button);
		tryOthersButton = convertView.findViewById(ViewIds.try_others_button);
		progressText = convertView.findViewById(ViewIds.progress_text);
		progressBar = convertView.findViewById(ViewIds.progress_bar);

		tryAgainButton.setOnClickListener(this);
		tryOthersButton.setOnClickListener(this);

		fragmentContainer = convertView.findViewById(ViewIds.fragment_container);
		titleView.setText(set.getTitle());

		if (savedInstanceState == null) {
			showQuestion(currentIndex,
				AnimationType.NO_ANIMATION
			);
		}

		updateButtons();
		updateProgress();

		if(speechHelper != null) {
			// Reattaches this fragment as the helper's callback for the new view.
			speechHelper.setCallback(this);
		}

		return convertView;
    }

	/**
	 * Stops speech before teardown.
	 */
	@Override
	public void onDestroy() {
		if (speechHelper != null) {
			speechHelper.stop();
		}

		super.onDestroy();
	}

	@Override
	public void onError(String msg) {
		showError(msg);
	}

	/**
	 * Writes the keys that onCreate and restoreQuestions read back; the list is saved only when it
	 * exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_index", currentIndex);
		outState.putBoolean("finished", finished);

		if (questions != null) {
			outState.putParcelableArrayList("flashcard_items", questions);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Marks the current item. With auto-next, it moves to the next card after one second.
	 * Otherwise the index stays put until nextQuestion is called.
	 */
	public void answerCurrent(boolean correct) {
		QuestionItem item = currentQuestion();
		if (item == null) return;

		item.setAnswered(true);
		item.setCorrect(correct);

		if (isAutoNext()) {
			// The index moves before the delay, so an answer given within that second marks the
			// following item, or nothing once past the end.
			currentIndex++;
			new CountDownTimer(1000, 1000) {
				@Override
				public void onFinish() {
					// Any exception in the delayed step is ignored.
					try {
						showQuestion(currentIndex,
							AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT
						);
						updateProgress();
						updateButtons();
					}
					catch (Exception e) {}
				}

				@Override
				public void onTick(long millisUntilFinished) {}
			}.start();
		}
	}

	/**
	 * Stops only speech in progress; a null helper means TTS was off at creation.
	 */
	public void stopSpeech() {
		if (speechHelper == null) return;

		if (speechHelper.isSpeaking()) {
			speechHelper.stop();
		}
	}
}
