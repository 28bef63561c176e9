/*
 * Shows the detail page for one stored item. onCreate reads the item id from the arguments, and
 * onCreateView loads the item and its note from DataManager, inflates either a text layout or, for
 * one application package, a web layout, and starts a background task that turns the stored
 * content into linked, styled text. A horizontal toolbar and an overflow popup, both built from
 * MenuItemModel lists, send commands through onItemAction, which dispatches to favorites,
 * bookmarks, notes, sharing, copying, text size, navigation, editing and speech. Text selection
 * opens a custom action mode offering add, share, search and speak on the selected range.
 * Callbacks from dialogs, the speech engine and the dispatcher update the shared currentItem,
 * pendingEntry and menuItems state and forward events onward, while highlightedText doubles as the
 * load marker: null means the content still has to be built.
 */
package app.backup;

import app.alarm.ui.BookmarkDialog;
import app.alarm.ui.EditItemDialog;
import app.alarm.ui.HistoryDialog;
import app.alarm.ui.NoteEditDialog;
import app.alarm.ui.ToolbarDialog;
import app.alarm.ui.WordFilterDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;

import app.model.AppEvents;
import app.model.BaseFragment;
import app.model.BaseItem;
import app.model.HistoryItem;
import app.model.ItemAdapter;
import app.model.MenuBuilder;
import app.model.MenuItemModel;
import app.model.NoteItem;
import app.model.PanelManager;
import app.model.ResultGroup;
import app.model.SelectedItemHolder;
import app.model.StatsTracker;
import app.model.TimedItem;

import app.speech.LanguageSide;
import app.speech.SpeechCallback;
import app.speech.SpeechEngine;
import app.speech.SpeechState;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAdsLayout;
import com.bravolor.mainmodel.custom.JellyBeanSpanFixTextView;
import com.bravolor.mainmodel.helper.FavoriteHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.DataManager;
import com.bravolor.mainmodel.helper.DescriptionState;
import com.bravolor.mainmodel.helper.Prefs;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.sephiroth.android.library.xtooltip.c_2;
import it.sephiroth.android.library.xtooltip.h_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.TextProcessor;
import app.util.LoadTask;
import app.util.HtmlTagHandler;

import app.flags.IconLoader;

import app.res.ArrayIds;
import app.res.AnimIds;
import app.res.ColorIds;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.StringIds;
import app.res.ViewIds;

/**
 * The fragment is its own click, long-click, dialog, speech, helper and toolbar listener, so every
 * callback below reads and writes the same fields. The lint suppressions cover the API-level
 * branches and the touch listeners, which return false instead of calling performClick.
 */
@SuppressLint({"NewApi", "ClickableViewAccessibility"})
public class DescriptionFragment extends BaseFragment
        implements View.OnClickListener, View.OnLongClickListener, EditItemDialog.ItemCallback,
                   Helper.HelperCallback, SpeechCallback, NoteEditDialog.Listener,
                   ItemAdapter.ItemActionListener {
    // Last touch-down and touch-up positions inside contentText, recorded by the touch listener
    // set in onCreateView; searchWord anchors its result popup at upPoint, falling back to
    // downPoint and then to the origin.
    private Point downPoint,upPoint;
    // Bundle key under which newInstance stores the item id; onCreate reads it back, so the id
    // survives the fragment being recreated by the system.
    private static String ARG_ITEM_ID="item_id";
    // Always written as true by onSaveInstanceState and read into restoredState by onCreate when a
    // saved state exists.
    private static String KEY_ANIM_FINISHED="key_anim_finished";

    // Constant page tag passed as the source in every AppEvents object this fragment dispatches
    // and in openItemFromPage.
    @Override
    public int getPageType() {
        return 4;
    }

    // Overflow popup built lazily by showOptionsMenu and then reused; the toolbar manager
    // callbacks set it back to null so the next open rebuilds it with the new split between
    // toolbar and overflow items.
    PopupMenu popupMenu=null;
    // Created once by copyToClipboard and reused; it removes itself after the first clipboard
    // change it sees, so one copy produces one toast.
    ClipboardManager.OnPrimaryClipChangedListener clipListener=null;
    @Override
    public void onSpeechStart(String paramString) {

    }

    // A failed utterance is handled exactly like a finished one, so the toolbar language items are
    // reset in both cases.
    @Override
    public void onError(String paramString) {
        onCompleted(paramString);
    }

    // Only present in the web layout; in the text layout the lookup returns null and each use
    // below checks for that.
    WebView webView;
    @Override
    public void onSpeechEnd(String paramString) {

    }
    // Shared engine instance from SpeechEngine.Companion.getInstance; stays null when Prefs
    // reports no speech support, and every entry point that can run without support checks for
    // null first.
    SpeechEngine speechEngine;
    // Processed content of the current item. While it is null onCreateView starts the loading
    // task; once set, a rebuilt view reuses it. The navigation, link and search paths null it
    // before asking the dispatcher to open another item, and closeAndReturn nulls it so the
    // rebuilt view reloads.
    SpannableString highlightedText;
    boolean restoredState;
    AppAdsLayout adsLayout;
    ImageView iconImage, infoIcon;
    TextView titleText, subtitleText;
    // Id of the item shown, taken from the arguments in onCreate; also forms the per-item
    // preference key for the saved scroll offset.
    private int itemId;
    // A toolbar item that has a tooltip not yet seen shows only the tooltip on its first tap,
    // marks it seen and returns, so the command itself runs on the next tap. Calls from the
    // overflow popup pass a null anchor and therefore skip the tooltip.
    @Override
    public void onItemAction(@NonNull MenuItemModel menuItem, @Nullable View viewAnchor) {

        //tooltip
        if(menuItem.hasTooltip() && !menuItem.isTooltipShown(getActivity()) && viewAnchor!=null) {
            showTooltip(viewAnchor, menuItem.getTooltipText());
            menuItem.setTooltipShown(getActivity());
            return;
        }

        // Single routing table for both the toolbar and the overflow popup; ids without a branch
        // here, such as 11, do nothing.
        if (menuItem.id ==1) {
            toggleFavorite();
        } else if(menuItem.id == 2){
            showBookmarkDialog();
        } else if(menuItem.id == 4){
            shareText();
        }
        else if(menuItem.id == 3){
            showNoteManager();
        }
        else if(menuItem.id == 6){
            showRandomWord();
        }
        else if(menuItem.id == 8){
            loadNextItem();
        }
        else if(menuItem.id == 9){
            loadPreviousItem();
        }
        else if(menuItem.id == 12){
            increaseTextSize();
        }
        else if(menuItem.id == 13){
            decreaseTextSize();
        }
        else if(menuItem.id == 5){
            speakItemTitle();
        }
        else if(menuItem.id == 7){
            speakText();
        }
        else if(menuItem.id == 10){
            showEditDialog();
        }
        else if(menuItem.id == 15){
            showToolbarManager();
        }
        else if(menuItem.id == 14){
            showHistoryManager();
        }
        else if(menuItem.id == 16){
            copyToClipboard();
        }

    }
    // Scroll container of the content text; its vertical offset is saved per item on finger lift
    // and restored after the content is shown.
    NestedScrollView contentScroll;
    LinearLayout rightNavLayout, leftNavLayout;
    LinearLayout slideLayout,snackbarContainer;
    RecyclerView recyclerView;
    ItemAdapter adapter;
    // Null while the item lookup in onCreateView has not succeeded; onCreateView then returns the
    // bare layout without wiring the toolbar, so most toolbar commands assume it is set.
    @Nullable
    BaseItem currentItem;
    // Prepared in onCreate only when history is enabled and the last description source preference
    // is not 2; filled from currentItem and dispatched as HistoryRecorded on the first view
    // creation only.
    @Nullable
    HistoryItem viewHistory;
    // Note attached to the current item, loaded in onCreateView and replaced or cleared by the
    // note callbacks; it drives the note strips and the panel item's note flag.
    @Nullable
    NoteItem pendingEntry;
    TextView headerText;
    JellyBeanSpanFixTextView contentText;
    TextView leftNavText,rightNavText, moreText;
    ImageView menuButton;
    ImageView playButton,closeButton,languageIcon;
    // Same list object the adapter was built with; showToolbarManager refills it in place with
    // clear and addAll so the adapter sees the change without being recreated.
    List<MenuItemModel> menuItems;

    // Toolbar entries found in menuItems by lookupFragment in refreshLayout; each stays null when
    // its entry is missing from the toolbar or has a different class, and users check for null.
    FavoriteHelper favoriteHelper;
    StatsTracker statsHelper;
    PanelManager panelManager;
    SelectedItemHolder firstLangItem;
    SelectedItemHolder secondLangItem;
    FirebaseCrashlytics crashlytics;
    DataManager dataManager;
    // True from onCreate until the end of the first onCreateView. It gates history recording and
    // the slide-up of slideLayout, and while it is true the horizontal enter animation is not
    // played.
    boolean animateEnter;
    // Set by closeAndReturn so the rebuilt view skips the horizontal enter animation and the play
    // button rotation jumps straight to its end angle; onCreateView resets it afterwards.
    boolean skipEnterAnimation;
    View anchorView;
    // Movement method contentText had before link handling was installed; the selection action
    // mode puts it back so text stays selectable, and onDestroyActionMode reinstalls link
    // handling.
    MovementMethod savedMovementMethod;
    ScrollView scrollView;
    // Callback of the latest searchWord call, passed again to lookupWords for each retry with a
    // shorter word.
    SearchCallback searchCallback;


    // On finger lift the current scroll offset is stored under a key built from the item id, e.g.
    // item 42 gives "item_42_scroll_view_y_value", the same key restoreScroll reads. Returning
    // false leaves the touch unconsumed, so scrolling itself is unaffected.
    private boolean saveScrollPosition(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(getContext()!=null)
                Prefs.setIntPreference(getContext(),String.format("item_%s_scroll_view_y_value", itemId), contentScroll.getScrollY());
        }
        return false;
    }

    // Marks the second-language toolbar item active and the first inactive, redraws both rows,
    // then speaks the whole content text in the language opposite to the item's own: languageIndex
    // 0 speaks the second language, any other value the first. The second item's row view is
    // passed on as the anchor for the language popup used when text is selected.
    private void speakText() {
        View view=null;
        if(adapter!=null){
            if(firstLangItem!=null) {
                firstLangItem.setActive(false);
                int firstIndex = menuItems.indexOf(firstLangItem);
                if (firstIndex > -1) {
                    adapter.notifyItemChanged(firstIndex);
                }
            }
            if(secondLangItem!=null) {
                secondLangItem.setActive(true);
                int secondIndex = menuItems.indexOf(secondLangItem);
                if (secondIndex > -1) {
                    adapter.notifyItemChanged(secondIndex);
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(secondIndex);
                    view = vh.itemView;
                }
            }
        }

        speakWithMenu(contentText.getText().toString(),
                currentItem.languageIndex==0? LanguageSide.SpeechLanguage.SECOND_LANG:LanguageSide.SpeechLanguage.FIRST_LANG,view);
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.TTS,getContext());
    }

    // Mirror of speakText for the title: the first-language item becomes active and its row view
    // is the popup anchor, and the title is spoken in the item's own language, first for
    // languageIndex 0 and second otherwise.
    private void speakItemTitle(){
        View view=null;
        if(adapter!=null){
            if(firstLangItem!=null) {
                firstLangItem.setActive(true);
                int firstIndex = menuItems.indexOf(firstLangItem);
                if (firstIndex > -1) {
                    adapter.notifyItemChanged(firstIndex);
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(firstIndex);
                    view = vh.itemView;
                }
            }

            if(secondLangItem!=null) {
                secondLangItem.setActive(false);
                int secondIndex = menuItems.indexOf(secondLangItem);
                if (secondIndex > -1) {
                    adapter.notifyItemChanged(secondIndex);
                }
            }
        }
        speakWithMenu(currentItem.title,
                currentItem.languageIndex==0? LanguageSide.SpeechLanguage.FIRST_LANG:LanguageSide.SpeechLanguage.SECOND_LANG,view);
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.TTS,getContext());
    }

    // Works as a toggle: while the engine is speaking a press stops it. Otherwise, with no
    // selection the given text is spoken in primaryLanguage; with a selection only the selected
    // range is spoken and the text argument is ignored. Monolingual setups and calls without an
    // anchor speak the selection in the first language, and bilingual setups with an anchor ask
    // through a popup which language to use.
    private void speakWithMenu(String text, LanguageSide.SpeechLanguage primaryLanguage, @Nullable View view){

        if(speechEngine!=null && speechEngine.isSpeaking()){
            speechEngine.stop();
            updateSpeakState(2);
        } else {
            if(contentText.getSelectionStart()==contentText.getSelectionEnd()){
                speakWithLanguage(null,primaryLanguage,text);
            } else {
                if(Prefs.isMonolingual(getActivity()))
                    speakWithLanguage(null, LanguageSide.SpeechLanguage.FIRST_LANG,contentText.getText().toString().substring(contentText.getSelectionStart(),contentText.getSelectionEnd()));
                else{

                    if(view==null)
                        speakWithLanguage(null, LanguageSide.SpeechLanguage.FIRST_LANG,contentText.getText().toString().substring(contentText.getSelectionStart(),contentText.getSelectionEnd()));
                    else {
                        // A new local popup is built on every press, separate from the cached
                        // options popup field; its first two entries get the language titles and
                        // flags from Prefs in place of the resource values.
                        PopupMenu popupMenu;
                        popupMenu = new PopupMenu(getActivity(), view);
                        popupMenu.getMenuInflater().inflate(MenuRes.speakLanguages, popupMenu.getMenu());
                        if(popupMenu.getMenu().getItem(0)!=null){
                            popupMenu.getMenu().getItem(0).setTitle(Prefs.getFirstLanguageTitle(getContext()));
                            popupMenu.getMenu().getItem(0).setIcon(IconLoader.getFlagDrawable(getContext(), Prefs.getFirstLanguageCountryCode(getContext())));
                        }

                        if(popupMenu.getMenu().getItem(1)!=null){
                            popupMenu.getMenu().getItem(1).setTitle(Prefs.getSecondLanguageTitle(getContext()));
                            popupMenu.getMenu().getItem(1).setIcon(IconLoader.getFlagDrawable(getContext(), Prefs.getSecondLanguageCountryCode(getContext())));
                        }

                        Helper.showMenuIcons(popupMenu);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The selection is read again when an entry is tapped, so the
                                // range spoken is the one current at that moment.
                                String text2 = contentText.getText().toString().substring(contentText.getSelectionStart(), contentText.getSelectionEnd());
                                if (item.getItemId() == ViewIds.speakFirstLanguage) {
                                    speakWithLanguage(null, LanguageSide.SpeechLanguage.FIRST_LANG, text2);
                                    popupMenu.dismiss();
                                } else {
                                    speakWithLanguage(null, LanguageSide.SpeechLanguage.SECOND_LANG, text2);
                                    popupMenu.dismiss();
                                }
                                Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.TTS, getContext());
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                }

            }

        }

    }

    // Checks run in this order: detached fragment, then language support, then the stop toggle,
    // then blank text. A language that Prefs marks unsupported, or that the engine reports
    // unavailable, produces a snackbar naming that language and resets the toolbar items; because
    // of the short-circuit, the engine is only asked when Prefs reports support.
    private void speakWithLanguage(View v, LanguageSide.SpeechLanguage speechLanguage, String text) {
        if (getActivity() == null || getActivity().getResources() == null) {
            return;
        }

        if (speechLanguage == LanguageSide.SpeechLanguage.FIRST_LANG && (!Prefs.isTtsFirstLangSupported(getActivity()) ||!speechEngine.isLanguageAvailable(Prefs.getFirstTtsLanguage(getActivity())))) {
            String language = Prefs.getFirstLanguageTitle(getContext());
            String s = getActivity().getResources().getString(StringIds.ttsLanguageMissing, language);
            Helper.showSnackbar(snackbarContainer,s, null);
            updateSpeakState(3);
            return;
        }
        if (speechLanguage == LanguageSide.SpeechLanguage.SECOND_LANG && (!Prefs.isTtsSecondLangSupported(getActivity()) ||!speechEngine.isLanguageAvailable(Prefs.getSecondTtsLanguage(getActivity())))) {
            String language = Prefs.getSecondLanguageTitle(getContext());
            String s = getActivity().getResources().getString(StringIds.ttsLanguageMissing, language);
            Helper.showSnackbar(snackbarContainer,s, null);
            updateSpeakState(4);
            return;
        }
        // A second request while an utterance is playing stops it instead of queueing new speech.
        if (speechEngine.isSpeaking()) {
            if (speechEngine != null)
                speechEngine.stop();
            updateSpeakState(5);
            return;
        }
        // Blank or whitespace-only text returns here without touching the toolbar state.
        if(text.trim().isEmpty())
            return;
        Log.v("tracer","tracer: speak: "+speechLanguage+" : "+ text );
        // The engine receives the TTS language code stored in Prefs for the chosen side.
        speechEngine.speak(getContext(), text, speechLanguage == LanguageSide.SpeechLanguage.FIRST_LANG? Prefs.getFirstTtsLanguage(getActivity()) : Prefs.getSecondTtsLanguage(getActivity()));
    }

    // The id travels in the argument bundle rather than a field so it is still available when the
    // system recreates the fragment.
    public static DescriptionFragment newInstance(int itemId) {
        DescriptionFragment dialog = new DescriptionFragment();
        Bundle args = new Bundle();
        args.putInt(DescriptionFragment.ARG_ITEM_ID, itemId);
        dialog.setArguments(args);
        return dialog;
    }


    // DescriptionState.navigate runs on a thread-pool worker and yields the id of the next item; a
    // value below 1 means there is none and shows a toast. Otherwise the item is opened only while
    // highlightedText is set, that is, after the current content has finished loading, and the
    // field is cleared first so the next page loads its own text.
    private void loadNextItem(){
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.NEXT,getContext());
        new LoadTask() {

            // Written by doInBackground and read by onPostExecute; AsyncTask makes the worker's
            // write visible on the main thread.
            int count;

            @Override
            protected String doInBackground(String... params) {
                count= DescriptionState.navigate(getContext(),currentItem.id, WordFilterDialog.WordStep.TYPE_NEXT);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if(count<1){
                    if(getContext()!=null){
                        Toast.makeText(getContext(), StringIds.noNextItem,Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if(highlightedText!=null){
                    highlightedText=null;
                    if(dispatcher!=null)
                        dispatcher.openItem(count);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    // Same flow as loadNextItem in the other direction; the new page is opened with a slide
    // entering from the left.
    private void loadPreviousItem(){
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.PREVIOUS,getContext());
        new LoadTask() {

            int count;

            @Override
            protected String doInBackground(String... params) {
                count=DescriptionState.navigate(getContext(),currentItem.id, WordFilterDialog.WordStep.TYPE_PREVIOUS);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if(count<1){
                    if(getContext()!=null){
                        Toast.makeText(getContext(), StringIds.noPreviousItem,Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if(highlightedText!=null){
                    highlightedText=null;
                    if(dispatcher!=null)
                        dispatcher.openItemWithDirection(count, MainActivity.SlideDirection.ENTER_FROM_LEFT);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    // Info dialog for the ad area; confirming reloads the ad layout when it exists.
    private void showAdsDialog(){

        MaterialAlertDialogBuilder mVoiceDialog = new MaterialAlertDialogBuilder(getContext());
        mVoiceDialog.setMessage(StringIds.adsInfoMessage);
        mVoiceDialog.setCancelable(true);
        mVoiceDialog.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(adsLayout!=null)
                            adsLayout.reload();
                    }
                });
        mVoiceDialog.show();
    }

    // Clears the displayed text and highlightedText, then detaches and re-attaches this same
    // fragment, which destroys and rebuilds its view through onCreateView while fields such as
    // itemId stay. Because highlightedText is null the rebuilt view reads the item again from
    // DataManager, and skipEnterAnimation keeps the rebuild from sliding in. Used after edits,
    // restores and removals.
    private void closeAndReturn(){

        //Hide text
        contentText.setText("");
        highlightedText=null;
        skipEnterAnimation = true;
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .detach(this)
                .attach(this).commit();
    }


    // Builds the page in this order: item and note lookup, layout choice, view lookups, an early
    // return when there is no item, history, notes, text styling, toolbar, content loading,
    // animation and selection handling. menuItems must be loaded before refreshLayout because
    // lookupFragment searches it.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Get Current Item
        try {
            // Only Error is caught, not Exception; a swallowed Error leaves the field with
            // whatever it held before, which is null on the first creation.
            currentItem = dataManager.getItem(itemId, true, true);
        }
        catch (Error ignore){}
        try {
            pendingEntry = dataManager.getNote(itemId);
        }
        catch (Error ignore){}
        View v;
        // One specific application package gets the web layout, whose content is JSON and whose
        // body is shown in webView; every other package uses the text layout.
        if(getActivity() != null && getActivity().getApplicationContext()!=null && getActivity().getApplicationContext().getPackageName().equals("example.lexicon.cities")){
            v = inflater.inflate(LayoutIds.descriptionWebFragment,
                    container, false);
        } else {
            v = inflater.inflate(LayoutIds.descriptionFragment,
                    container, false);
        }


        recyclerView = v.findViewById(ViewIds.toolbarRecycler);
        anchorView= v.findViewById(ViewIds.popupAnchor);
        closeButton= v.findViewById(ViewIds.closeButton);
        playButton= v.findViewById(ViewIds.playButton);
        menuButton= v.findViewById(ViewIds.menuButton);
        languageIcon= v.findViewById(ViewIds.languageIcon);
        headerText= v.findViewById(ViewIds.headerText);
        contentText= v.findViewById(ViewIds.contentText);
        scrollView= v.findViewById(ViewIds.scrollView);
        contentScroll=v.findViewById(ViewIds.contentScroll);
        moreText= v.findViewById(ViewIds.moreText);

        // Method reference to saveScrollPosition, so the offset is saved whenever a touch on the
        // scroll view ends.
        contentScroll.setOnTouchListener(this::saveScrollPosition);


        webView= v.findViewById(ViewIds.webView);
        // Script execution is switched off; the web view only renders the static HTML produced by
        // the loading task.
        if(webView!=null)
            webView.getSettings().setJavaScriptEnabled (false);

        slideLayout=v.findViewById(ViewIds.slideLayout);
        snackbarContainer=v.findViewById(ViewIds.snackbarContainer);

        secondEntryButton=v.findViewById(ViewIds.secondEntryButton);
        secondEntryText=v.findViewById(ViewIds.secondEntryText);

        leftNavLayout=v.findViewById(ViewIds.leftNavLayout);
        rightNavLayout=v.findViewById(ViewIds.rightNavLayout);
        leftNavText=v.findViewById(ViewIds.leftNavText);
        rightNavText=v.findViewById(ViewIds.rightNavText);
        adsLayout =  v.findViewById(ViewIds.adsLayout);
        iconImage =  v.findViewById(ViewIds.adsIcon);
        titleText =  v.findViewById(ViewIds.adsTitle);
        subtitleText =  v.findViewById(ViewIds.adsSubtitle);
        infoIcon =  v.findViewById(ViewIds.adsInfo);

        adsLayout.setOnClickListener(this);
        infoIcon.setOnClickListener(this);

        // Without an item only the ad click handlers are wired; the toolbar, text and animations
        // are skipped.
        if(currentItem==null)
            return v;

        // History is recorded only on the first creation of this instance, since animateEnter is
        // false afterwards, so detach and re-attach rebuilds do not add duplicate entries.
        if(viewHistory!=null){
            if(animateEnter) {
                viewHistory.copyFrom(currentItem);
                if(dispatcher!=null)
                    dispatcher.dispatchEvent(new AppEvents.HistoryRecorded(-1, viewHistory));
            }
        }

        leftNavLayout.setOnLongClickListener(this);
        rightNavLayout.setOnLongClickListener(this);

        // The ad layout starts hidden. The first updateNotesVisibility call comes before
        // refreshLayout has resolved panelManager, so on a fresh instance only the note strips are
        // set here.
        adsLayout.setVisibility(View.GONE);
        updateNotesVisibility();

        // The category button appears only when the preference is on and the item has a category,
        // and its label is the category title.
        if(Prefs.isSecondEntryEnabled(getActivity()) && currentItem!=null && currentItem.category!=null) {
            secondEntryButton.setVisibility(View.VISIBLE);
            secondEntryButton.setOnClickListener(this);
            secondEntryText.setText(currentItem.category.title);
        } else {
            secondEntryButton.setVisibility(View.GONE);
        }


        // API 23 and above uses the single-argument setTextAppearance; older versions need the
        // context overload.
        if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
            if(contentText!=null)
                contentText.setTextAppearance(Prefs.getTextAppearance(getActivity()));
        } else {
            if(contentText!=null)
                contentText.setTextAppearance(getActivity(), Prefs.getTextAppearance(getActivity()));

        }

        // A saved text size is stored in pixels and overrides the appearance's size only when
        // positive; zero or negative values leave the appearance size in place.
        if(Prefs.getDescriptionTextSize(getActivity())>0) {
            if (contentText != null)
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Prefs.getDescriptionTextSize(getActivity()));

        }




        //Show language icon
        if(Prefs.isTwoLanguageSupported(getActivity())){
            // The flag follows the item's languageIndex: 0 shows the first language flag, 1 the
            // second, and any other value leaves the image unset. Failures while loading the flag
            // are ignored.
            languageIcon.setVisibility(View.VISIBLE);
            if(currentItem!=null) {
                int languageIndex = currentItem.languageIndex;
                try {
                    if (languageIndex == 0) {
                        languageIcon.setImageDrawable(IconLoader.getFlagDrawable(getContext(), Prefs.getFirstLanguageCountryCode(getContext())));
                    } else if (languageIndex == 1) {
                        languageIcon.setImageDrawable(IconLoader.getFlagDrawable(getContext(), Prefs.getSecondLanguageCountryCode(getContext())));
                    }
                } catch (Exception ignored){}

            }
        }

        // All three header buttons are routed through onClick, which tells them apart by view id.
        closeButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);



        //Prepare recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        // The toolbar is a single horizontal row.
        recyclerView.setLayoutManager(layoutManager);

        //Bind
        menuItems=MenuBuilder.loadItems(getActivity());
        adapter=new ItemAdapter(getContext(),this,menuItems);
        recyclerView.setAdapter(adapter);

        // Static holders shared by every instance: the activity is used by TextProcessor on the
        // worker thread, and the text view by the selection actions' bounds checks. The most
        // recent onCreateView overwrites both.
        DescriptionStatics.sharedActivity=getActivity();
        DescriptionStatics.sharedTextView=contentText;

        refreshLayout();

        // Restores the play button's turned state when the panel is already expanded as the view
        // is rebuilt.
        if(dispatcher.isPanelExpanded()){
            rotateIconOn();
        }
        if(contentText!=null) {
            // The original movement method is saved before link handling replaces it, so the
            // selection action mode can switch back to it.
            savedMovementMethod=contentText.getMovementMethod();
        }
        if(contentText!=null)
            contentText.setMovementMethod(LinkMovementMethod.getInstance());


        //Prepare fragment variables
        if(currentItem!=null) {

            // The title is rendered from HTML and kept invisible until its line count is known.
            headerText.setText(Html.fromHtml(currentItem.title,null,new HtmlTagHandler()));
            headerText.setVisibility(View.INVISIBLE);
            // Posted so it runs after layout, when getLineCount is valid. The header is clamped to
            // two lines; if it needed more and the preference is on, the full title also appears
            // in moreText. For a title wrapping to four lines, two show in the header and all four
            // in moreText.
            headerText.post(new Runnable() {
                @Override
                public void run() {
                    if(headerText==null || moreText==null || getActivity()==null)
                        return;
                    int numberOfLines = headerText.getLineCount();
                    headerText.setVisibility(View.VISIBLE);
                    headerText.setMaxLines(2);
                    if(numberOfLines>2 && Prefs.getShowAdditionalTitle(getContext())){
                        moreText.setVisibility(View.VISIBLE);
                        moreText.setText(Html.fromHtml(currentItem.title,null,new HtmlTagHandler()));
                    }
                }
            });
            // Loading task: decode and process the content on a worker thread, build the link
            // spans, then hand the result to the main thread for display and scroll restore. It is
            // started only when no processed text is cached.
            AsyncTask<String, Integer, Void> r1 = new AsyncTask<String, Integer, Void>() {

                // Runs on the main thread; a failure while setting the text is reported to
                // Crashlytics instead of crashing the page.
                private void showText(){

                    try {
                        contentText.setText(highlightedText);
                    } catch (Exception  e) {
                        crashlytics.recordException(e);
                        e.printStackTrace();

                    }
                }

                // Reads the offset saved under the per-item key; 0 or a missing value keeps the
                // page at the top.
                private void restoreScroll(){
                    int scrollValue = Prefs.getIntSetting(getContext(), String.format("item_%s_scroll_view_y_value", itemId), 0);
                    if(scrollValue>0){
                        contentScroll.p(View.FOCUS_UP);
                        contentScroll.scrollTo(0,scrollValue);
                    }

                }

                // The restore is queued on contentText so it runs behind the text update made by
                // showText, rather than against the previous text height.
                private void postRestore(){
                    try{

                        contentText.post(() -> {
                            restoreScroll();

                        });
                    }catch (Exception  e) {
                        e.printStackTrace();

                    }
                }

                // Loads the HTML string with a null base URL, so relative links in it have no
                // origin to resolve against.
                private void loadHtml(String html){
                    try {
                        if(webView!=null)
                            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8",null);

                    } catch (Exception  e) {
                        crashlytics.recordException(e);
                        e.printStackTrace();

                    }
                }


                @Override
                protected Void doInBackground(String... eventTexts) {

                    // The fragment may have been detached before the worker started; the task then
                    // cancels itself and does no work.
                    if(getActivity() == null){
                        this.cancel(true);
                        return null;
                    }

                    String htmlCode;
                    // Helper.decompress is applied only when Prefs enables it and both the item's
                    // compressed and encrypted flags are false; otherwise the content is turned
                    // into a String directly. A decompression failure is reported and leaves the
                    // text empty.
                    if(Prefs.isCompressorSupported(getActivity()) && !currentItem.compressed && !currentItem.encrypted){
                        try {
                            htmlCode = Helper.decompress(currentItem.content);
                        } catch (Exception e){
                            e.printStackTrace();
                            crashlytics.recordException(e);
                            htmlCode = "";
                        }
                    } else {
                        htmlCode = new String(currentItem.content);
                    }

                    String processedText = htmlCode;


                    // TextProcessor receives the title and the HTML; empty content is not
                    // processed, and any exception leaves the unprocessed HTML in place.
                    try {

                        TextProcessor procesor = new TextProcessor(DescriptionStatics.sharedActivity);
                        if(!processedText.trim().isEmpty())
                            processedText=procesor.process(currentItem.title, processedText);

                    } catch (Exception ignore){

                    }

                    // Web variant: the processed text is parsed as JSON. Its "description" field
                    // is HTML for the web view and "share_description" is plain text kept as the
                    // item's description and as highlightedText. The task returns early, so
                    // htmlContent is not set; a JSON error leaves highlightedText null.
                    if(getActivity()!=null && getActivity().getApplicationContext() != null && getActivity().getApplicationContext().getPackageName().equals("example.lexicon.cities")){

                        try {
                            JSONObject jsonObject = new JSONObject(processedText);
                            final String htmlText = jsonObject.getString("description");
                            currentItem.description=jsonObject.getString("share_description");
                            highlightedText = new SpannableString(currentItem.description);

                            getActivity().runOnUiThread(()->{
                                loadHtml(htmlText);

                            });
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        return null;
                    }
                    // Processed HTML is kept on the item before it is turned into spans.
                    currentItem.htmlContent=processedText;
                    if(getActivity()==null )
                        return null;
                    // Links are coloured with the theme's link colour, falling back to blue when
                    // the lookup fails. buildLinkedText gets this fragment as the HelperCallback,
                    // which is how taps reach onLinkClicked, and the plain text of the result
                    // becomes the description used by share and copy.
                    Spanned preSpan = Html.fromHtml(processedText,null,new HtmlTagHandler());
                    int highlightedColor= Color.BLUE;
                    try {
                        highlightedColor= Helper.getThemeColor(getActivity(),ColorIds.linkColor);
                    }
                    catch (Exception ignore){}
                    highlightedText= Helper.buildLinkedText(contentText,preSpan,highlightedColor,DescriptionFragment.this);
                    currentItem.description=highlightedText.toString();

                    if(getActivity()==null )
                        return null;
                    // Views may only be touched on the main thread, so the text is shown and the
                    // scroll restore queued there, in that order.
                    getActivity().runOnUiThread(()->{
                        showText();

                    });

                    getActivity().runOnUiThread(()->{
                        postRestore();

                    });
                    return null;
                }
            };
            // With cached text the task is not run; the description is only filled from the cache
            // when it is still empty.
            if(highlightedText==null) {
                r1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if(currentItem.description==null || currentItem.description.isEmpty())
                    currentItem.description=highlightedText.toString();

            }

        }

        //Animate enter
        if(!animateEnter && !skipEnterAnimation) {
            // Played on view rebuilds other than the first creation and closeAndReturn: the page
            // slides in 400 px from the left while fading in over 200 ms. Both flags are then
            // reset so later rebuilds animate.
            AnimatorSet translate = new AnimatorSet();
            ObjectAnimator yAnim=ObjectAnimator.ofFloat(v, "translationX", -400,0);
            ObjectAnimator yAnim2=ObjectAnimator.ofFloat(v, "alpha", 0f,1f);
            translate.play(yAnim).with(yAnim2);
            translate.setDuration(200).start();
        }
        skipEnterAnimation = false;
        animateEnter = false;

        // Replaces the system text selection toolbar with SelectionCallback's menu.
        actionCallback = new SelectionCallback();
        if(contentText!=null)
            contentText.setCustomSelectionActionModeCallback(actionCallback);
        // Records touch positions for searchWord's popup anchor and, on finger lift, hides the
        // dispatcher's overlay if shown. Returning false keeps selection and link handling
        // working.
        if(contentText!=null)
            contentText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        upPoint = new Point(x, y);
                        stopPlaybackIfNeeded();
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        downPoint = new Point(x, y);
                    }
                    return false;
                }
            });


        Log.v("tracerengine:","tracerengine: onCreateView:"+(speechEngine ==null));
        // The engine's callbacks are pointed at this fragment again on every view creation.
        if(speechEngine !=null)
            speechEngine.setCallback(this);
        return v;
    }

    // Kept so onRefreshedTitle can end an open selection mode.
    SelectionCallback actionCallback;

    // Hides the dispatcher's overlay only when it reports it is shown.
    private void stopPlaybackIfNeeded(){
        if(dispatcher!=null && dispatcher.isOverlayShown())
            dispatcher.hideOverlay();

    }

    // Contextual menu for selected text. While the mode is open, the original movement method is
    // active and the dispatcher is told a selection is in progress; closing the mode undoes both.
    private class SelectionCallback implements ActionMode.Callback {

        /**
         * Mode passed to the latest onCreateActionMode; finishActionMode ends it when present.
         */
        ActionMode actionMode;

        public void finishActionMode(){
            if(actionMode!=null)
                actionMode.finish();
        }

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Keeps only select-all and copy from the system entries, then adds this page's own
            // actions. The speak entries are trimmed by configuration: without TTS both are
            // removed, monolingual setups keep the single speak entry, and bilingual setups keep
            // the per-language entries. Add word is removed when Prefs does not support it.
            actionMode=mode;
            if(dispatcher!=null)
                dispatcher.setSelectionActive(true);

            List<Integer> whiteList=new ArrayList<Integer>();
            whiteList.add(android.R.id.selectAll);

            whiteList.add(android.R.id.copy);


            // Ids are collected first and removed in a second pass, because removing while walking
            // the menu by index would shift later entries past the loop counter.
            List<Integer> actionIds=new ArrayList<>();
            for(int i=0;i<menu.size();i++){
                actionIds.add(menu.getItem(i).getItemId());
            }
            for(int i=0;i< actionIds.size();i++){
                if(!whiteList.contains(actionIds.get(i)))
                    menu.removeItem(actionIds.get(i));
            }

            // The selection needs the original movement method; link handling comes back in
            // onDestroyActionMode.
            if(contentText!=null && savedMovementMethod!=null)
                contentText.setMovementMethod(savedMovementMethod);
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuRes.textSelection, menu);


            // The per-language entries take the language titles from Prefs, which assumes the
            // inflated menu contains both ids.
            menu.findItem(ViewIds.actionSpeakFirst).setTitle(Prefs.getFirstLanguageTitle(getContext()));
            menu.findItem(ViewIds.actionSpeakSecond).setTitle(Prefs.getSecondLanguageTitle(getContext()));



            if(!Prefs.isTtsSupported(getActivity())){
                menu.removeItem(ViewIds.actionSpeak);
                menu.removeItem(ViewIds.actionSpeakLanguages);
            } else {
                if(Prefs.isMonolingual(getActivity()))
                    menu.removeItem(ViewIds.actionSpeakLanguages);
                else
                    menu.removeItem(ViewIds.actionSpeak);

            }

            if(!Prefs.isAddWordSupported(getContext())){
                menu.removeItem(ViewIds.actionAddWord);
            }

            return true;
        }

        /**
         * Returning false tells the framework the menu was left unchanged.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection bounds are read once and used by every action below.
            int start = contentText.getSelectionStart();
            int end = contentText.getSelectionEnd();

            // The selection must be non-empty and end within the shared text, then an add dialog
            // opens pre-filled with the selected substring. When the word already exists the user
            // is told so and, if editing is supported, can jump to an edit dialog for the existing
            // item; a newly added item is opened from this page.
            if (item.getItemId()==ViewIds.actionAddWord) {
                //Add word
                if(DescriptionStatics.sharedTextView!=null && DescriptionStatics.sharedTextView.getText().length()>0 && end>start && DescriptionStatics.sharedTextView.getText().length()>=end){
                    EditItemDialog addDialog = EditItemDialog.newInstance(-1,DescriptionStatics.sharedTextView.getText().toString().substring(start,end),-1, EditItemDialog.Mode.ADD);
                    addDialog.setItemListener(new EditItemDialog.ItemListener() {

                        @Override
                        public void onItemExists(BaseItem existing) {
                            MaterialAlertDialogBuilder mVoiceDialog = new MaterialAlertDialogBuilder(getActivity());
                            mVoiceDialog.setMessage(StringIds.wordAlreadyExists);
                            if(Prefs.isEditWordSupported(getContext())) {
                                mVoiceDialog.setPositiveButton(
                                        StringIds.editWord,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The add dialog, shown under the tag
                                                // "show_add_manager", is closed before the edit
                                                // dialog opens with this fragment as its item
                                                // callback, so the result arrives in onItemEdited or
                                                // onItemUpdated.
                                                DialogFragment addDialogFragment =
                                                        (DialogFragment) getFragmentManager().j0("show_add_manager");
                                                if(addDialogFragment!=null)
                                                    addDialogFragment.dismiss();
                                                EditItemDialog editDialog = EditItemDialog.newInstance(existing.id, null, -1, EditItemDialog.Mode.UPDATE);
                                                editDialog.setItemCallback(DescriptionFragment.this);
                                                if (getActivity() != null && !getActivity().isFinishing()) {
                                                    try {
                                                        editDialog.show(getFragmentManager(), "edit_dialog");
                                                    }catch (Exception  e) {
                                                        crashlytics.recordException(e);

                                                    }
                                                }
                                            }
                                        });
                                mVoiceDialog.setNegativeButton(
                                        android.R.string.no,
                                        null);
                            }
                            else {
                                mVoiceDialog.setPositiveButton(
                                        android.R.string.ok,
                                        null);
                            }
                            mVoiceDialog.create().show();
                        }

                        @Override
                        public void onItemAdded(BaseItem existing) {
                            if(dispatcher!=null)
                                dispatcher.openItemFromPage(existing.id,getPageType());
                        }
                    });

                    // Showing the dialog can throw once state is saved; such failures are ignored
                    // and the add is still logged.
                    try {
                        addDialog.show(getFragmentManager(),"show_add_manager");
                    }catch (Exception  e) {}
                    Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.ADD,getContext());
                }
                return true;
            } else if (item.getItemId()==ViewIds.actionShare) {
                // description holds the text shown in contentText, so the selection bounds index
                // into it. The mode is then closed.
                Helper.share(currentItem.description, start, end, getActivity());
                Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.SHARE_TEXT,getContext());
                mode.finish();
                return true;
            }
             else if (item.getItemId()==ViewIds.actionSearch) {
                // Search runs only with a valid, non-empty range; the mode stays open afterwards.
                if(DescriptionStatics.sharedActivity!=null) {
                    if(DescriptionStatics.sharedTextView!=null && DescriptionStatics.sharedTextView.getText().length()>0 && end>start && DescriptionStatics.sharedTextView.getText().length()>=end) {
                        searchWord(DescriptionStatics.sharedTextView.getText().toString().substring(start, end),item);
                        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.SEARCH,getContext());
                    }
                }
                return true;
            } else if (item.getItemId()==ViewIds.actionSpeak) {//Selection
                // The single speak entry exists only in monolingual setups and always uses the
                // first language.
                Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.TTS_FROM_TLBR,getContext());
                String selectedText=contentText.getText().toString().substring(start,end);
                speakWithLanguage(null, LanguageSide.SpeechLanguage.FIRST_LANG,selectedText);


                return true;
            }
            else if (item.getItemId()==ViewIds.actionSpeakFirst) {//First Lang
                Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.TTS_FROM_TLBR,getContext());
                String selectedText=contentText.getText().toString().substring(start,end);
                speakWithLanguage(null, LanguageSide.SpeechLanguage.FIRST_LANG,selectedText);


                return true;
            }
            else if (item.getItemId()==ViewIds.actionSpeakSecond) {//Second Lang
                Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.TTS_FROM_TLBR,getContext());
                String selectedText=contentText.getText().toString().substring(start,end);
                speakWithLanguage(null, LanguageSide.SpeechLanguage.SECOND_LANG,selectedText);


                return true;
            }
            else {
                // Returning false lets the system handle entries it added, such as copy and
                // select-all.
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Link taps work again once the selection ends, and the dispatcher's selection flag
            // and overlay are cleared.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            if(dispatcher!=null) {
                dispatcher.setSelectionActive(false);
                dispatcher.hideOverlay();
            }
        }
    }


    // Fades the page out while moving it 400 px to the right over 200 ms; the caller's listener
    // receives the animation set's events, including its end.
    public void animateExit(final Animator.AnimatorListener listener){

        final AnimatorSet set = new AnimatorSet();
        ObjectAnimator alfaAnim=ObjectAnimator.ofFloat(getView(), "alpha", 1f,0f);
        set.setDuration(200);
        set.addListener(listener);
        final ObjectAnimator translateX=ObjectAnimator.ofFloat(getView(), "translationX", 0f,400f);
        set.play(alfaAnim).with(translateX);
        set.start();


    }

    // Runs before onCreateView and sets the flags it relies on: animateEnter true for the first
    // creation, skipEnterAnimation false, itemId from the arguments and, when history applies, a
    // prepared history record.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        crashlytics = FirebaseCrashlytics.getInstance();

        animateEnter =true;
        skipEnterAnimation =false;

        // DataManager is a shared instance obtained with the activity; onCreateView uses it for
        // the item and note lookups.
        dataManager = DataManager.getInstance(getActivity(),null);

        restoredState = false;
        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean(KEY_ANIM_FINISHED);
        }

        if (getArguments() != null) {
            itemId =getArguments().getInt(ARG_ITEM_ID);
            if(Prefs.isHistoryStatus(getContext())){
                // The history record keeps the last view time, cast to int, in its flags and the
                // current time in whole seconds as its timestamp; e.g. 1700000000123 ms becomes
                // 1700000000, which fits in an int.
                if(Prefs.getLastDescriptionSource(getContext())!=2) {
                    int viewTime = (int) dataManager.getLastViewTime(itemId);
                    viewHistory = new HistoryItem();
                    viewHistory.flags = viewTime;
                    viewHistory.timestamp = (int) (System.currentTimeMillis() / 1000);
                }
            }

        }

        // The engine is obtained only when Prefs reports TTS support; the shared speech status is
        // reset to STOP.
        if(Prefs.isTtsSupported(getActivity())) {
            Prefs.getFirstTtsLanguage(getActivity());
            Prefs.getSecondTtsLanguage(getActivity());
            speechEngine = SpeechEngine.Companion.getInstance();

            SpeechState.status = SpeechState.Status.STOP;
        }
        // Any utterance from a previous page is stopped. On a fresh instance the adapter does not
        // exist yet, so updateSpeakState returns without touching the toolbar.
        if(speechEngine !=null) {
            speechEngine.stop();
            updateSpeakState(1);
        }


    }

    // The description enter animation is loaded with a listener whose callbacks are empty; every
    // other transition uses the default handling.
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == AnimIds.descriptionEnter) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // Re-resolves the toolbar entries from menuItems and syncs their state with currentItem:
    // favorite flag, language items, note flag and history badge. Called from onCreateView after
    // the null-item return and again after the toolbar is reconfigured, so currentItem is set
    // here.
    private void refreshLayout(){

        if(Prefs.isTtsSupported(getActivity())) {
            if(currentItem!=null) {
                Prefs.getFirstTtsLanguage(getActivity());
                Prefs.getSecondTtsLanguage(getActivity());
                speechEngine = SpeechEngine.Companion.getInstance();

                SpeechState.status = SpeechState.Status.STOP;
            }
        }


        // Entries are found by their position id and expected class; a missing or mismatched entry
        // leaves the field null.
        favoriteHelper = (FavoriteHelper) lookupFragment(1, FavoriteHelper.class.getName());
        statsHelper = (StatsTracker) lookupFragment( 2, StatsTracker.class.getName());
        panelManager = (PanelManager) lookupFragment( 3, PanelManager.class.getName());

        firstLangItem = (SelectedItemHolder) lookupFragment( 5, SelectedItemHolder.class.getName());
        secondLangItem = (SelectedItemHolder) lookupFragment( 7, SelectedItemHolder.class.getName());

        if(favoriteHelper!=null){
            favoriteHelper.setFavorite(currentItem.favoriteState == 1);
            adapter.notifyDataSetChanged();
        }

        // Language items are switched off only while nothing is being spoken, so an utterance that
        // runs across a rebuild keeps its highlight.
        if(speechEngine!=null) {
            if(firstLangItem!=null && !speechEngine.isSpeaking())
                firstLangItem.setActive(false);
            if(secondLangItem!=null && !speechEngine.isSpeaking())
                secondLangItem.setActive(false);
        }

        updateNotesVisibility();
        updateFavoriteCount();
        // On first creation the bottom layout slides up 200 px over 600 ms after a 100 ms delay
        // and becomes visible when the slide starts; on rebuilds it is shown at once.
        if(animateEnter) {
            final ObjectAnimator translateY=ObjectAnimator.ofFloat(slideLayout, "translationY", 200f,0f);
            translateY.setStartDelay(100);
            translateY.setDuration(600);
            translateY.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    slideLayout.setVisibility(View.VISIBLE);
                }
            });
            translateY.start();
        } else {
            slideLayout.setVisibility(View.VISIBLE);
        }
    }

    // The text depends on the copy type preference: none copies only the title, the default type
    // copies the title, a newline and the body, and any other type copies only the body. The body
    // is the category title plus a blank line, when the category entry is enabled and present,
    // followed by the description; e.g. title "cat", description "animal", default type, no
    // category gives "cat\nanimal".
    private void copyToClipboard(){

        if(getContext()==null || currentItem==null)
            return;

        int type=Prefs.getToolbarCopyingType(getContext());
        String text=currentItem.title;
        if(type!= Prefs.copyTypeNone){
            String itemText=(Prefs.isSecondEntryEnabled(getActivity()) && currentItem.category!=null?currentItem.category.title+"\n\n":"")+currentItem.description;
            if(type== Prefs.copyTypeDefault)
                text=text+"\n"+itemText;
            else
                text=itemText;
        }
        try {
            final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            // The listener is registered before setPrimaryClip, so this copy's own change triggers
            // the toast, after which it unregisters itself. Exceptions from the clipboard are
            // ignored, and the copy is logged either way.
            if(clipListener==null)
                clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    public void onPrimaryClipChanged() {
                        if(getContext()==null)
                            return;
                        Toast.makeText(getContext(), StringIds.copiedToClipboard,Toast.LENGTH_SHORT).show();
                        clipboard.removePrimaryClipChangedListener(clipListener);
                    }
                };
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.addPrimaryClipChangedListener(clipListener);
            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);

        } catch (Exception e){
        }
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.COPY,getContext());
    }

    // Shows the copy types as a single-choice list with the current one checked; the tapped
    // position is stored directly as the type, so the array's order must match the Prefs copy type
    // constants compared in copyToClipboard.
    private void showCopyingDialog() {

        if(getContext()==null)
            return;
        MaterialAlertDialogBuilder builder=
                new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(StringIds.copyingOptions);

        builder.setSingleChoiceItems(ArrayIds.copyingTypes, Prefs.getToolbarCopyingType(getContext()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemposition) {

                        Prefs.setToolbarCopyingType(itemposition,getActivity());

                        try {
                            dialog.dismiss();
                        } catch (Exception de){}
                    }
                });
        AlertDialog alert=builder.create();
        alert.show();
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.COPYING_MANAGER,getContext());
    }

    // Grows the text by one pixel and stores the new size, which onCreateView reapplies on later
    // pages.
    private void increaseTextSize(){
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentText.getTextSize()+1);
        Prefs.setDescriptionTextSize(getActivity(),contentText.getTextSize());
    }
    // Shrinks the text by one pixel; a stored size that reaches 0 or below is ignored by
    // onCreateView, which then falls back to the appearance size.
    private void decreaseTextSize(){
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentText.getTextSize()-1);
        Prefs.setDescriptionTextSize(getActivity(),contentText.getTextSize());
    }

    // Category button and its label, shown only when the category entry is enabled and the item
    // has a category.
    View secondEntryButton;
    TextView secondEntryText;

    // Opens the item's category through the dispatcher, then closes this page.
    public void showSecondEntry(){
        if(currentItem!=null && currentItem.category!=null) {
            if (dispatcher != null) {
                dispatcher.openCategory(currentItem.category);
                clearHighlight();
            }
        }
    }

    // Only the displayed item is affected; favorites of other items are ignored.
    @Override
    public void onItemFavorited(BaseItem existing) {
        if(currentItem!=null && currentItem.id==existing.id) {
            currentItem.favoriteState=1;
            if(favoriteHelper!=null)
                favoriteHelper.setFavorite(true);
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemUnfavorited(int itemId) {
        if(currentItem!=null && currentItem.id==itemId) {
            currentItem.favoriteState=0;
            if(favoriteHelper!=null)
                favoriteHelper.setFavorite(false);
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }

    }

    // Clearing all favorites resets the current item whatever its id.
    @Override
    public void onFavoritesCleared() {
        if(currentItem!=null)
            currentItem.favoriteState=0;
        if(favoriteHelper!=null)
            favoriteHelper.setFavorite(false);
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    // Despite its name this closes the page through the dispatcher.
    private void clearHighlight(){
        if(dispatcher!=null)
            dispatcher.closePage(null);
    }

    // With a selection only the selected range of the description is shared. Without one the text
    // is assembled from the description, optionally preceded by the title and, when the category
    // entry is enabled and present, by the category title.
    private void shareText(){
        if(contentText!=null && contentText.getSelectionStart()!=contentText.getSelectionEnd()) {
            Helper.share(currentItem.description, contentText.getSelectionStart(), contentText.getSelectionEnd(), getActivity());
            Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.SHARE_TEXT,getContext());
        } else {

            // E.g. with category and title inclusion on: "title\ncategory\n\ndescription"; without
            // a category: "title\n\ndescription"; with inclusion off, just the description.
            String text=(Prefs.isSecondEntryEnabled(getActivity()) && currentItem.category!=null?(Prefs.isIncludeTitleOnShare(getActivity())?currentItem.title+"\n"+currentItem.category.title+"\n\n"+currentItem.description:currentItem.description):(Prefs.isIncludeTitleOnShare(getActivity())?currentItem.title+"\n\n"+currentItem.description:currentItem.description));
            Helper.share(text, -1, -1, getActivity());
            Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.SHARE_TEXT,getContext());
        }

    }

    // The bookmark dialog works on an array of ids; here it holds only the current item.
    private void showBookmarkDialog(){
        DialogFragment bookmarkDialog = BookmarkDialog.newInstance((new int[]{currentItem.id}), BookmarkDialog.Mode.ADD_ITEM);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookmarkDialog.show(getFragmentManager(), "bookmark_dialog");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.BOOKMARK_MANAGER,getContext());
    }

    // Reached by long-pressing the next item on the toolbar; the dialog lets the user choose how
    // the next item is found. The previous and random variants below share the same dialog tag.
    private void showNextWordGenerator(){
        DialogFragment wordGeneratorDialog =
                WordFilterDialog.newInstance(currentItem.id,
                        WordFilterDialog.WordStep.TYPE_NEXT);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                wordGeneratorDialog.show(getFragmentManager(), "word_generator_manager");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
    }

    private void showPreviousWordGenerator(){
        DialogFragment wordGeneratorDialog =
                WordFilterDialog.newInstance(currentItem.id,
                        WordFilterDialog.WordStep.TYPE_PREVIOUS);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                wordGeneratorDialog.show(getFragmentManager(), "word_generator_manager");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
    }

    private void showRandomWordGenerator(){
        DialogFragment wordGeneratorDialog =
                WordFilterDialog.newInstance(currentItem.id,
                        WordFilterDialog.WordStep.TYPE_RANDOM);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                wordGeneratorDialog.show(getFragmentManager(), "word_generator_manager");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
    }

    // Sets the panel item's note flag, redraws the toolbar, then shows the note text in one strip.
    // With feature 8 enabled and a note present, mode 0 uses the left strip and any other mode the
    // right; otherwise both strips are hidden and emptied.
    public void updateNotesVisibility(){
        if(panelManager!=null)
            panelManager.setHasNote(pendingEntry!=null,getContext());
        if(adapter!=null)
            adapter.notifyDataSetChanged();
        if (Prefs.isFeatureEnabled(getContext(), 8) && pendingEntry != null) {

            if(pendingEntry.getMode() == 0){
                leftNavLayout.setVisibility(View.VISIBLE);
                rightNavLayout.setVisibility(View.GONE);
                leftNavText.setText(pendingEntry.getNote());
            } else {
                leftNavLayout.setVisibility(View.GONE);
                rightNavLayout.setVisibility(View.VISIBLE);
                rightNavText.setText(pendingEntry.getNote());
            }

        }
        else{
            leftNavLayout.setVisibility(View.GONE);
            rightNavLayout.setVisibility(View.GONE);
            leftNavText.setText("");
            rightNavText.setText("");

        }
    }

    // This fragment is the dialog's listener, so added, updated and deleted notes come back
    // through the note callbacks and update pendingEntry.
    private void showNoteManager(){
        NoteEditDialog addNoteManagerDialog =
                NoteEditDialog.newInstance(currentItem.id);
        addNoteManagerDialog.setListener(this);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                addNoteManagerDialog.show(getFragmentManager(), "note_manager");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.NOTE_MANAGER,getContext());
    }

    // Skipped once the fragment is detached; the tooltip is anchored on the toolbar row that was
    // tapped.
    private  void showTooltip(View view,int stringId){
        if(getActivity()==null)
            return;

        c_2.a_2 xTooltipStyleHelper = c_2.i;
        xTooltipStyleHelper.a();
        h_2 tooltip = new h_2.d_2(getContext())
                .a(view, 0, 0, true)
                .c(xTooltipStyleHelper.a())
                .y(stringId)
                .v(500)
                .b(true)
                .w(true)
                .x(DimenIds.tooltipMaxWidth)
                .d();

        tooltip.J(view, h_2.e_2.TOP, true);
    }

    // Built once and cached in popupMenu. It combines the resource menu with every enabled item
    // that is not on the toolbar, in MenuBuilder's sorted order, leaving out id 15. Tapping the
    // manage-toolbar entry opens the toolbar manager; any other entry is wrapped in a
    // MenuItemModel and sent to onItemAction with a null anchor.
    private void showOptionsMenu(){

        if(popupMenu==null) {
            popupMenu = new PopupMenu(getContext(), (View) menuButton, Gravity.CENTER);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == ViewIds.menuManageToolbar) {
                        showToolbarManager();
                    } else
                        onItemAction(new MenuItemModel(item.getItemId()), null);

                    return false;
                }
            });
            popupMenu.getMenuInflater().inflate(MenuRes.descriptionOptions, popupMenu.getMenu());
            List<MenuItemModel> menuItemList = MenuBuilder.buildItems(getActivity());
            MenuBuilder.sortItems(menuItemList);
            // Decrementing i after a removal rechecks the element that shifted into that slot;
            // e.g. for [A disabled, B disabled, C] both A and B are removed and C stays.
            for (int i = 0; i < menuItemList.size(); i++) {
                if (!menuItemList.get(i).isEnabled() || menuItemList.get(i).isOnToolbar() || menuItemList.get(i).id==15) {
                    menuItemList.remove(i);
                    i--;
                }
            }
            // The loop index is the menu order, so the popup keeps the sorted sequence.
            for (int i = 0; i < menuItemList.size(); i++)
                popupMenu.getMenu().add(1, menuItemList.get(i).id, i, menuItemList.get(i).title).setIcon(menuItemList.get(i).icon);
            Helper.showMenuIcons(popupMenu);
        }

        popupMenu.show();
    }

    // Opens the history dialog for the current item.
    public void showHistoryManager(){
        DialogFragment addDialog = HistoryDialog.newInstance(currentItem.id);
        if (getActivity() != null && !getActivity().isFinishing()) {

            try {
                addDialog.show(getFragmentManager(), "history_manager");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
    }

    private void toggleFavorite(){
        // Without a favorite entry on the toolbar the state is flipped locally and a MarkAction or
        // ItemDeleted event is sent. With the entry, FavoriteHelper performs the toggle and its
        // callback updates the state, redraws the toolbar and sends the same events.
        if(favoriteHelper==null){
            if(currentItem!=null) {
                currentItem.favoriteState=currentItem.favoriteState==0?1:0;
                if(currentItem.favoriteState==1) {
                    if(dispatcher!=null)
                        dispatcher.dispatchEvent(new AppEvents.MarkAction(getPageType(),currentItem));
                } else {
                    if(dispatcher!=null)
                        dispatcher.dispatchEvent(new AppEvents.ItemDeleted(getPageType(),currentItem.id));
                }
            }
        } else
            favoriteHelper.toggle(currentItem.favoriteState == 1, currentItem.id, getContext(), new FavoriteHelper.Callback() {
                @Override
                public void onUnfavorited() {
                    if(currentItem!=null) {
                        currentItem.favoriteState = 0;
                    }
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                    if(dispatcher!=null)
                        dispatcher.dispatchEvent(new AppEvents.ItemDeleted(getPageType(),currentItem.id));
                }

                @Override
                public void onFavorited() {
                    if(currentItem!=null)
                        currentItem.favoriteState = 1;
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                    if(dispatcher!=null)
                        dispatcher.dispatchEvent(new AppEvents.MarkAction(getPageType(),currentItem));
                }

            });

    }


    // Finds the toolbar entry with the given position id and returns it only if it is an instance
    // of the named class, else null. It looks the entry up through indexOf with a MenuItemModel
    // built from the id, so it depends on MenuItemModel.equals matching entries by that id.
    private MenuItemModel lookupFragment( int position, String className){
        if(menuItems==null)
            return null;
        String name = className;
        int index=menuItems.indexOf(new MenuItemModel(position));
        if(index<0)
            return null;
        try {
            Class clazz = Class.forName(name);
            if(clazz.isInstance(menuItems.get(index)))
                return menuItems.get(index);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // The play button expands or collapses the dispatcher's panel and turns the icon to match.
    private void toggleSpeech(){
        if(dispatcher==null)
            return;
        if (dispatcher.isPanelExpanded()) {
            dispatcher.collapsePanel();
            rotateIconOff();
        } else {
            dispatcher.expandPanel();
            rotateIconOn();
        }
    }

    // Turns the play icon from 0 to 180 degrees; rotateIconOff continues from 180 to 360, so a
    // full cycle ends at the starting look. The duration is 0 during a closeAndReturn rebuild, so
    // the icon shows its state without animating.
    public void rotateIconOn() {
        ObjectAnimator rotate;
        rotate = ObjectAnimator.ofFloat(playButton, "rotation", 0f, 180f);
        if(skipEnterAnimation)
            rotate.setDuration(0);
        else
            rotate.setDuration(500);
        rotate.start();

    }

    public void rotateIconOff() {
        ObjectAnimator rotate;
        rotate = ObjectAnimator.ofFloat(playButton, "rotation", 180f, 360f);
        if(skipEnterAnimation)
            rotate.setDuration(0);
        else
            rotate.setDuration(500);

        rotate.start();
    }

    // The engine is shut down when the fragment is destroyed, and the toolbar language items are
    // reset.
    @Override
    public void onDestroy() {
        if(speechEngine !=null) {
            speechEngine.shutdown();
            updateSpeakState(6);
        }
        super.onDestroy();
    }

    // A long press on either note strip opens the note editor; returning false does not consume
    // the event.
    @Override
    public boolean onLongClick(View view) {
        if(view.getId()==leftNavLayout.getId()){
            showNoteManager();
        } else if(view.getId()==rightNavLayout.getId()){
            showNoteManager();
        }
        return false;
    }

    @Override
    public void onEngineInit(boolean paramBoolean, String paramString) {

    }

    // Routes the header, ad and category buttons by view id.
    @Override
    public void onClick(View view) {

        if(view.getId()==menuButton.getId()){
            showOptionsMenu();
        } else if(view.getId()==playButton.getId()){
            toggleSpeech();
        } else if(view.getId()==closeButton.getId()) {
            clearHighlight();
        } else if(view.getId()==adsLayout.getId()){
            adsLayout.openAd();
            adsLayout.reload();
        }
        else if(view.getId()==infoIcon.getId()){
            showAdsDialog();
        }
        else if(view.getId()==secondEntryButton.getId()){
            showSecondEntry();
        }
    }

    // Marks the state as saved so onCreate can see that the fragment was restored.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        restoredState = true;
        outState.putBoolean(KEY_ANIM_FINISHED, true);
        super.onSaveInstanceState(outState);
    }

    // Rebuilds the page so it shows the updated item, then tells the rest of the app.
    @Override
    public void onItemUpdated(BaseItem item) {
        //Hide text
        closeAndReturn();
        if(dispatcher!=null)
            dispatcher.dispatchEvent(new AppEvents.ItemUpdated(getPageType(),item));
    }

    @Override
    public void onItemEdited(BaseItem item) {
        closeAndReturn();
        if(dispatcher!=null)
            dispatcher.dispatchEvent(new AppEvents.ItemEdited(getPageType(),item));
    }

    @Override
    public void onNoteAdded(NoteItem note) {
        pendingEntry = note;
        // The note is linked to the current item before it is sent with NoteAdded.
        pendingEntry.detail=currentItem;
        updateNotesVisibility();

        if(dispatcher!=null)
            dispatcher.dispatchEvent(new AppEvents.NoteAdded(getPageType(),pendingEntry));
    }

    @Override
    public void onNoteUpdated(NoteItem note) {
        pendingEntry = note;
        pendingEntry.detail=currentItem;
        updateNotesVisibility();
        if(dispatcher!=null)
            dispatcher.dispatchEvent(new AppEvents.NoteUpdated(getPageType(),pendingEntry));
    }

    // Empties and drops the item's history list, then refreshes the badge.
    @Override
    public void onAllHistoryCleared() {
        List<TimedItem> timedItems= currentItem.timedItems;
        if(timedItems!=null){
            timedItems.clear();
            currentItem.timedItems=null;
        }
        updateFavoriteCount();
    }

    // Ends any open selection and, when the item, favorite entry and adapter exist, resyncs the
    // favorite flag, badge and notes.
    @Override
    public void onRefreshedTitle() {
        if(actionCallback!=null)
            actionCallback.finishActionMode();
        if(currentItem!=null && favoriteHelper!=null && adapter!=null) {
            favoriteHelper.setFavorite(currentItem.favoriteState == 1);
            adapter.notifyDataSetChanged();
            updateFavoriteCount();
            updateNotesVisibility();
            if(contentText!=null) {
                // The text appearance is reapplied only when no custom size is stored, i.e. the
                // stored size is negative, and the previous text colours are put back afterwards
                // so the reapplied appearance does not replace them.
                ColorStateList colors =contentText.getTextColors();
                if (Prefs.getDescriptionTextSize(getActivity()) < 0) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        contentText.setTextAppearance(Prefs.getTextAppearance(getActivity()));
                    } else {
                        contentText.setTextAppearance(getActivity(), Prefs.getTextAppearance(getActivity()));
                    }
                }
                contentText.setTextColor(colors);
            }
        }
    }

    // Same as onAllHistoryCleared but returns early when no item is shown.
    @Override
    public void onHistoryCleared() {
        if(currentItem==null)
            return;
        if(currentItem.timedItems!=null){
            currentItem.timedItems.clear();
            currentItem.timedItems=null;
        }
        updateFavoriteCount();
    }

    // TimedItem entries are matched by value, built here from the id as a float.
    @Override
    public void onWordRemoved(int entityId) {
        if(currentItem!=null && currentItem.timedItems!=null &&currentItem.timedItems.contains(new TimedItem((float) entityId))){
            currentItem.timedItems.remove(new TimedItem((float) entityId));
            updateFavoriteCount();
        }
    }

    // Also requires the removed word to belong to the displayed item, matched through unitId.
    @Override
    public void onWordRemovedById(int wordId, int unitId) {
        if(currentItem!=null && currentItem.id==unitId && currentItem.timedItems!=null &&currentItem.timedItems.contains(new TimedItem((float) wordId))){
            currentItem.timedItems.remove(new TimedItem((float) wordId));
            updateFavoriteCount();
        }
    }

    // Matches with the int TimedItem constructor and removes the first equal entry.
    @Override
    public void onTimedItemRemoved(int entityId) {
        if(currentItem!=null && currentItem.timedItems!=null){
            int index=currentItem.timedItems.indexOf(new TimedItem(entityId));
            if(index>-1){
                currentItem.timedItems.remove(index);
                updateFavoriteCount();
            }
        }
    }

    // Copies colour, label and details into the existing entry instead of replacing it, so other
    // references to that object see the change.
    @Override
    public void onTimedItemUpdated(TimedItem timedItem) {
        if(currentItem!=null && currentItem.timedItems!=null){
            int index=currentItem.timedItems.indexOf(timedItem);
            if(index>-1){
                currentItem.timedItems.get(index).color=timedItem.color;
                currentItem.timedItems.get(index).label=timedItem.label;
                currentItem.timedItems.get(index).details=timedItem.details;
                updateFavoriteCount();
            }
        }
    }

    // The note currently held is sent with the delete event, then cleared.
    @Override
    public void onNoteDeleted(NoteItem note) {
        if(dispatcher!=null)
            dispatcher.dispatchEvent(new AppEvents.DeleteAction(getPageType(),pendingEntry));
        pendingEntry=null;
        updateNotesVisibility();
    }

    @Override
    public void onNoteDeleted2(NoteItem model) {
        if(model==null)
            return;
        pendingEntry=null;
        updateNotesVisibility();
    }

    // Engine callbacks may arrive on another thread, so the toolbar reset runs on the main thread.
    @Override
    public void onCompleted(String paramString) {
        Log.v("tracerengine:","tracerengine:onCompleted: paramString: description");
        if(getActivity()!=null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeakState(8);
                }
            });
    }

    // Handles two language statuses: LANG_NOT_SUPPORTED resets the toolbar and shows a snackbar
    // naming the language, and LANG_MISSING_DATA resets it and opens the system activity for
    // installing TTS data.
    @Override
    public void onTtsStatus(int status, String languageCode) {

        if(getActivity()==null || getActivity().getResources()==null)
            return;

        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {//language not supported
            if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSpeakState(11);
                    }
                });

            if(getActivity()==null || getActivity().getResources()==null)
                return;
            String language;
            // The reported code is compared with the base of the second TTS language, e.g. "es-ES"
            // gives "es"; a match names the second language and anything else the first.
            if(languageCode.equals(Prefs.getSecondTtsLanguage(getActivity()).split("-")[0])) {
                language = Prefs.getSecondLanguageTitle(getContext());
            } else {
                language = Prefs.getFirstLanguageTitle(getContext());
            }

            String s = getActivity().getResources().getString(StringIds.ttsLanguageMissing, language);
            Helper.showSnackbar(snackbarContainer,s, null);
        } else if (status == TextToSpeech.LANG_MISSING_DATA) {//language data missing
            if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSpeakState(12);
                    }
                });
            // A failure to start the installer activity is ignored.
            try {
                Intent i = new Intent();
                i.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(i);
            }
            catch (Exception e){}
        } else if (status == TextToSpeech.LANG_MISSING_DATA && getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeakState(13);
                }
            });
        }
    }

    // Finished speech resets the toolbar on the main thread.
    @Override
    public void onSpeechDone(String paramString, int paramInt) {
        if(getActivity()!=null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    updateSpeakState(7);
                }
            });
    }

    // Drops the held note and hides the note strips.
    @Override
    public void onRefresh() {
        if(pendingEntry!=null)
            pendingEntry=null;
        updateNotesVisibility();
    }

    // Deactivates both language items and redraws their rows; does nothing before the adapter
    // exists.
    private void updateSpeakState(int stateId){
        if(adapter==null)
            return;
        if(firstLangItem!=null) {
            firstLangItem.setActive(false);
            int firstIndex = menuItems.indexOf(firstLangItem);
            if (firstIndex > -1) {
                adapter.notifyItemChanged(firstIndex);
            }
        }

        if(secondLangItem!=null) {
            secondLangItem.setActive(false);
            int secondIndex = menuItems.indexOf(secondLangItem);
            if (secondIndex > -1) {
                adapter.notifyItemChanged(secondIndex);
            }
        }
    }

    // Opens the edit dialog in UPDATE mode with this fragment as callback, so a saved edit returns
    // through onItemEdited or onItemUpdated.
    private void showEditDialog(){

        EditItemDialog editDialog = EditItemDialog.newInstance(currentItem.id, null, -1, EditItemDialog.Mode.UPDATE);
        editDialog.setItemCallback(this);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                editDialog.show(getFragmentManager(), "show_edit_manager");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
    }

    // After a save or reset the toolbar list is refilled in place and scrolled to its start.
    // refreshLayout then re-resolves the entry fields, which would otherwise still point at
    // objects from the old list, and the cached overflow popup is dropped.
    private void showToolbarManager(){
        ToolbarDialog dialog = ToolbarDialog.newInstance();
        dialog.setCallback(new ToolbarDialog.Callback() {
            @Override
            public void onSaved() {
                List<MenuItemModel> newItems= MenuBuilder.loadItems(getActivity());
                if(newItems==null)
                    return;
                menuItems.clear();
                menuItems.addAll(newItems);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                refreshLayout();
                popupMenu=null;
            }

            @Override
            public void onReset() {
                List<MenuItemModel> newItems= MenuBuilder.loadItems(getActivity());
                if(newItems==null)
                    return;
                menuItems.clear();
                menuItems.addAll(newItems);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                refreshLayout();
                popupMenu=null;
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "description_toolbar_manager");
            }catch (Exception  e) {
                crashlytics.recordException(e);

            }
        }
        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.TOOLBAR_MANAGER,getContext());
    }

    // Long presses open the step dialogs for navigation items and the copy options for the copy
    // item; ignored once detached.
    @Override
    public void onItemLongAction(MenuItemModel menuItem) {
        if(getContext()==null)
            return;
        if(menuItem.id==9){
            showPreviousWordGenerator();
        } else if(menuItem.id==8){
            showNextWordGenerator();
        } else if(menuItem.id==6){
            showRandomWordGenerator();
        } else if(menuItem.id==16){
            showCopyingDialog();
        }
    }

    // Speech requests from the toolbar reuse the same paths as taps on items 5 and 7.
    @Override
    public void onSpeakAction(MenuItemModel menuItem) {
        if(menuItem.id==5){
            speakItemTitle();
        } else if(menuItem.id==7){
            speakText();
        }
    }

    // Looks up items for a word with trim trailing characters removed, e.g. "houses" with trim 2
    // searches "hous". An exact title match is tried only when trim is 0; when none is found, a
    // search runs on Helper.toSearchQuery of the shortened word. The callback runs on the main
    // thread with the shortened word, and results stays null when an exact match was found.
    public void lookupWords(String text, int trim, SearchCallback callback) {
        new AsyncTask<String, String, String>() {

            String baseText;
            BaseItem exactItem;
            List<BaseItem> results;

            @Override
            protected String doInBackground(String... params) {

                // trim must not exceed the text length, or substring throws.
                baseText=text.substring(0,text.length()-trim);
                if(isCancelled())
                    return null;
                if(trim==0)
                    exactItem=dataManager.findItem(text,false,false);
                if(exactItem==null) {
                    results = dataManager.searchItems(Helper.toSearchQuery(baseText, getActivity()));
                }
                return null;
            }

            // A cancelled task never calls back.
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(isCancelled())
                    return;
                callback.onResult(results,baseText,exactItem);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    // Same flow as loadNextItem but the navigation picks a random item.
    public void showRandomWord(){

        Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.RANDOM,getContext());
        new LoadTask() {

            int count;

            @Override
            protected String doInBackground(String... params) {
                count= DescriptionState.navigate(getContext(),currentItem.id, WordFilterDialog.WordStep.TYPE_RANDOM);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if(count<1){
                    if(getContext()!=null){
                        Toast.makeText(getContext(), StringIds.noRandomItem,Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if(highlightedText!=null){
                    highlightedText=null;
                    if(dispatcher!=null)
                        dispatcher.openItem(count);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }
    // Rebuilds the page and forwards the restore event.
    @Override
    public void onItemRestored(BaseItem item) {
        closeAndReturn();
        if(dispatcher!=null)
            dispatcher.dispatchEvent(new AppEvents.ItemRestored(getPageType(),item));
    }

    @Override
    public void onItemDeleted2(BaseItem item) {
        if(item==null)
            return;

        closeAndReturn();

    }

    // Closes the page and announces the removal; both steps need the dispatcher.
    @Override
    public void onItemDeleted(int itemId) {
        if(dispatcher!=null) {
            dispatcher.closePage(null);
            dispatcher.dispatchEvent(new AppEvents.WordRemoved(getPageType(),itemId));
        }
    }

    // A null item is ignored; otherwise the page is rebuilt.
    @Override
    public void onItemRemoved(BaseItem itemDetail) {
        if(itemDetail==null)
            return;
        closeAndReturn();
    }

    @Override
    public void onItemChanged(BaseItem itemDetail) {
        if(itemDetail==null)
            return;
        closeAndReturn();
    }

    // New statistics are put at the front, so index 0 is always the newest entry, whose colour
    // updateFavoriteCount uses for the badge.
    @Override
    public void onEntryAdded(ResultGroup resultGroup) {
        if(currentItem!=null && resultGroup.unit.id==currentItem.id){
            if(currentItem.timedItems==null)
                currentItem.timedItems=new ArrayList<>();
            currentItem.timedItems.add(0,resultGroup.stats);
            updateFavoriteCount();
        }
    }

    // Web links open outside the app. Any other link text is treated as an item title and looked
    // up on the calling thread; a match is opened, and nothing happens when none is found.
    @Override
    public void onLinkClicked(final String link) {
        if(link.startsWith("http://") || link.startsWith("https://")){

            Helper.openUrl(getActivity(),link);
            Analytics.logEvent(Analytics.Screen.PAGE_DESCRIPTION, Analytics.Action.OPEN_LINK,getContext());
        } else {
            BaseItem wordUnit = dataManager.findItem(link, false, false);
            if (wordUnit != null) {
                highlightedText=null;
                if(dispatcher!=null)
                    dispatcher.openItem(wordUnit.id);
            }
        }
    }

    // The badge shows the number of history entries in the colour of the first one and is hidden
    // for an empty list; when the list is null, or before the adapter exists, the badge is left as
    // it is.
    public void updateFavoriteCount(){

        if(statsHelper!=null && currentItem!=null){

            List<TimedItem> timedItems= currentItem.timedItems;
            if(timedItems!=null && adapter!=null){

                if(timedItems.size()==0)
                    statsHelper.setBadgeVisible(false);
                else
                    statsHelper.showBadge(currentItem.timedItems.size(), currentItem.timedItems.get(0).color);
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Unlike saveScrollPosition, this stores the offset under one fixed key that is not tied to
    // the item.
    @Override
    public void saveScrollState() {
        if(getContext()==null)
            return;
        if(contentScroll!=null)
            Prefs.setIntPreference(getContext(),"description_scroll_view_y_value", contentScroll.getScrollY());
    }

    // Static slots shared by all instances of this fragment; onCreateView sets them, and the
    // loading task and selection actions read them.
    private static class DescriptionStatics {
        static TextView sharedTextView;
        static Activity sharedActivity;
    }

    // Positions the popup anchor at the last touch, moved from contentText coordinates into the
    // fragment's view by the difference of their window positions. E.g. touch (30,50), text at
    // window (0,300) and root at (0,200) place the anchor at (30,150). The selection is then
    // normalised and reduced to its first word before lookup.
    public void searchWord(String text,MenuItem item) {
        int[] point = new int[2];
        int[] point2 = new int[2];
        getView().getLocationInWindow(point);
        contentText.getLocationInWindow(point2);
        Point referencePoint=new Point(0,0);
        if(upPoint!=null){
            referencePoint=upPoint;
        } else if(downPoint!=null){
            referencePoint=downPoint;
        }

        anchorView.setTranslationX(referencePoint.x+(point2[0]-point[0]));
        anchorView.setTranslationY(referencePoint.y+(point2[1]-point[1]));

        // Hyphens become spaces before normalising, so "well-known" becomes "well known" and then
        // only "well" is looked up.
        text=text.trim().replace("-", " ").trim();
        String strippedWord = Helper.normalizeText(text, getActivity());
        strippedWord=strippedWord.trim();
        if(strippedWord.isEmpty())
            return;
        String spaceTrimmedWord="";

        int trimPosition=strippedWord.indexOf(" ");
        if(trimPosition>0){
            spaceTrimmedWord=strippedWord.substring(0,trimPosition);
            strippedWord=spaceTrimmedWord;
        }
        String finalStrippedWord = strippedWord;
        // An exact match opens the item. When a shortened word has reached the minimum search
        // length it reports the word as not found; the first, untrimmed call skips this check. Any
        // matches are offered in a popup whose menu item ids are the item ids. Otherwise another
        // lookup runs with one more trailing character removed, its trim being the original length
        // minus the current length plus one.
        lookupWords(strippedWord, 0, searchCallback=new SearchCallback() {
            @Override
            public void onResult(List<BaseItem> units, String text, BaseItem wordUnit) {
                if(wordUnit!=null) {
                    if(dispatcher!=null) {
                        highlightedText=null;
                        dispatcher.openItem(wordUnit.id);
                    }
                }
                else if(text.length()<=Prefs.minSearchLength && text.length()!= finalStrippedWord.length()){

                    if(getContext()!=null){
                        Toast.makeText(getContext(), StringIds.wordNotFound, Toast.LENGTH_SHORT).show();
                    }

                } else if(units.size()>0){
                    // Entries keep the order of the search results; tapping one opens that item
                    // after clearing the cached text.
                    PopupMenu strippedWordMenu = new PopupMenu(getActivity(), anchorView);
                    for(int i=0;i<units.size();i++){
                        BaseItem wordUnit2 = units.get(i);
                        strippedWordMenu.getMenu().add(Menu.FIRST, wordUnit2.id, i, wordUnit2.title);
                    }
                    strippedWordMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (dispatcher!=null) {
                                highlightedText=null;
                                dispatcher.openItem(item.getItemId());

                            }
                            return true;
                        }
                    });
                    strippedWordMenu.show();
                } else {
                    // retry with one more trailing character removed from the word
                    lookupWords(finalStrippedWord, finalStrippedWord.length()-text.length()+1, searchCallback);
                }
            }
        });
    }

    // Receives the matches, the shortened word searched and the exact match; units is null when an
    // exact match was found.
    interface SearchCallback{
        void onResult(List<BaseItem> units, String text, BaseItem wordUnit);
    }
}
