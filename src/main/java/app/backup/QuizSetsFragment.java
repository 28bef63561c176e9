/*
 * Presents four preset quiz set cards and a new-set button, and each tap opens a SetManagerDialog
 * and logs analytics under the QUIZ screen. The preset cards hand a new FavoriteSet, BookmarkSet,
 * HistorySet or RandomSet to the dialog, while the button opens it with no set. The options menu
 * is inflated here, but its items go straight to the superclass handler.
 */
package app.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.SetManagerDialog;

import app.model.BaseFragment;

import analytics.Analytics;

import resources.LayoutIds;
import resources.MenuRes;
import resources.StringIds;
import resources.ViewIds;

public class QuizSetsFragment extends BaseFragment implements View.OnClickListener {

	/********************** override ************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the fragment is recreated, the action bar and options menu setup is skipped.
		if (isRecreated()) {
			return;
		}
		setHasActionBar(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.fragment_quiz_sets, container, false);
		// All five views share this fragment as their listener, so onClick tells them apart by
		// view id.
		view.findViewById(ViewIds.favoriteCardView).setOnClickListener(this);
		view.findViewById(ViewIds.bookmarkCardView).setOnClickListener(this);
		view.findViewById(ViewIds.historyCardView).setOnClickListener(this);
		view.findViewById(ViewIds.randomCardView).setOnClickListener(this);
		view.findViewById(ViewIds.newSetButton).setOnClickListener(this);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuRes.menu_quiz_set, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == ViewIds.favoriteCardView) {
			showSetDialog(new Set.FavoriteSet());
			Analytics.logEvent(Analytics.Screen.QUIZ, Analytics.Action.FAVORITE, getContext());
		} else if (view.getId() == ViewIds.bookmarkCardView) {
			showSetDialog(new Set.BookmarkSet());
			Analytics.logEvent(Analytics.Screen.QUIZ, Analytics.Action.BOOKMARK, getContext());
		} else if (view.getId() == ViewIds.historyCardView) {
			showSetDialog(new Set.HistorySet());
			Analytics.logEvent(Analytics.Screen.QUIZ, Analytics.Action.HISTORY, getContext());
		} else if (view.getId() == ViewIds.randomCardView) {
			showSetDialog(new Set.RandomSet());
			Analytics.logEvent(Analytics.Screen.QUIZ, Analytics.Action.RANDOM, getContext());
		} else if (view.getId() == ViewIds.newSetButton) {
			showNewSetDialog();
			Analytics.logEvent(Analytics.Screen.QUIZ, Analytics.Action.NEW, getContext());
		}
		// This OPEN event is logged after every click in addition to the card-specific event
		// above, so one tap produces two events.
		Analytics.logEvent(Analytics.Screen.QUIZ, Analytics.Action.OPEN, getContext());
	}

	/********************** override ************************/
	@Override
	public int getPageId() {
		return PAGE_ID;
	}

	@Override
	public String getTitle() {
		return getString(StringIds.page_title_quiz_sets);
	}

	/********************** private **************************/
	private static final int PAGE_ID = 12;

	private void showSetDialog(Set set) {
		try {
			// Arguments 1 and 2 go to the factory together with the chosen set;
			// TrainingSetsFragment uses 1 and 1. Any exception from creating or showing the dialog
			// is caught and dropped, so a failed show leaves the screen unchanged and logs
			// nothing.
			SetManagerDialog.newInstance(1, 2, set).show(getFragmentManager(), "set_manager");
		} catch (Exception e) {
		}
	}

	private void showNewSetDialog() {
		try {
			// Opens the dialog with arguments 2 and 2 and no set, with the same silent catch.
			SetManagerDialog.newInstance(2, 2).show(getFragmentManager(), "set_manager");
		} catch (Exception e) {
		}
	}
}
