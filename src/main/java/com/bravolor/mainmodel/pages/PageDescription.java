/*
 * Shows one dictionary entry inside a fragment panel. The entry, its note and a history record are
 * read through DatabaseHelper in onCreate and onCreateView, and the body is decoded and converted
 * on a background thread. The result is either HTML for a WebView or a clickable spanned string
 * that is cached in spannedDescription. Once the host reports its panel animation finished, that
 * cached text is written into the text view in 1000-character chunks. Toolbar items, the options
 * popup and the selection action mode all dispatch through numeric item ids to favorite, bookmark,
 * note, share, copy, navigation, font-size, edit, search and speech actions. Changes are sent to
 * the host ComponentBox stamped with getFragmentId(), and the broadcast overrides drop any event
 * that carries that same id.
 */
package com.bravolor.mainmodel.pages;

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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.appads.AppAdsLayout;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.mainmodel.custom.JellyBeanSpanFixTextView;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.dialogs.DescriptionToolbarManager;
import com.bravolor.mainmodel.dialogs.EditManager;
import com.bravolor.mainmodel.dialogs.HistoryManager;
import com.bravolor.mainmodel.dialogs.NoteManager;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarAdapter;
import com.bravolor.mainmodel.helper.DescriptionToolbarBookmarkItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarFavoriteItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarNoteItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarTTSItem;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.mainmodel.others.SpanHolder;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechHelperButton;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.Tooltip;

import ja.lingo.readers.dsl.DslConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as the listener for link spans, speech progress, clicks and long clicks, the
 * note and edit dialogs and the toolbar adapter, so every callback below lands on this fragment.
 * The hosting activity is cast to ComponentBox and must implement it.
 */
public class PageDescription extends FragmentConnection
        implements Helper.ClickSpanListener, SpeechProcessListener,
        View.OnClickListener, NoteManager.Listener, View.OnLongClickListener,
        EditManager.EditDialogListener, DescriptionToolbarAdapter.DescriptionToolbarAdapterListener {

    private static final String TAG = "pagedescription";

    /**
     * Created on the first copy and then reused. When the clipboard changes it shows the copied
     * toast and unregisters itself, so each copy action registers it again.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = null;

    JellyBeanSpanFixTextView descriptionView;
    /**
     * Touch-down and touch-up positions in descriptionView coordinates, recorded by the touch
     * listener. smartSearch anchors its result popup at the up point, falls back to the down
     * point, and uses the origin when neither exists.
     */
    private Point lastDownTouchPoint;
    private Point lastUpTouchPoint;
    /**
     * The selection action-mode callback is kept in a field so that updateViews can close an open
     * selection menu.
     */
    StyleCallback styleCallback;
    ImageView closeButton;
    ImageView resizeButton;
    ImageView optionsButton;
    ImageView langIcon;
    ComponentBox componentBox;
    DictItem dictItem;
    /**
     * Entry id read from the arguments bundle in onCreate; every database lookup for this screen
     * uses it.
     */
    private int itemId;
    TextView titleView;
    TextView additionalTitleView;
    WebView webView;
    LinearLayout footerToolbar;
    LinearLayout footerLayout;
    View categoryLayout;
    TextView categoryTitleView;
    DatabaseHelper databaseHelper;

    AppAdsLayout appAdsLayout;
    ImageView appIconView;
    TextView appTitleView;
    TextView appDescriptionView;
    ImageView appAdsInfoButton;

    SpeechEngine speechEngine;
    RecyclerView toolbarRecyclerView;
    DescriptionToolbarAdapter toolbarAdapter;
    List<DescriptionToolbarItem> toolbarItems;
    DescriptionToolbarFavoriteItem favoriteToolbarItem;
    DescriptionToolbarBookmarkItem bookmarkToolbarItem;
    DescriptionToolbarTTSItem ttsTitleToolbarItem;
    DescriptionToolbarTTSItem ttsDescriptionToolbarItem;
    /**
     * Created in onCreate only when history is enabled and the last description source is not 2.
     * It is filled from dictItem and handed to the host only on the first view build.
     */
    HistoryItem historyItem;
    NoteItem noteItem;
    DescriptionToolbarNoteItem noteToolbarItem;
    LinearLayout noteTopLayout;
    LinearLayout noteBottomLayout;
    TextView noteTopTextView;
    TextView noteBottomTextView;
    /**
     * Stays true from onCreate until the end of the first onCreateView. On that first build it
     * selects the footer slide-up and the history hand-off. Later rebuilds of the same instance
     * get the whole-view slide-in instead.
     */
    boolean isEntering;
    /**
     * Set by reload so the rebuilt view skips the slide-in and the resize arrow rotates with zero
     * duration. It is cleared again at the end of onCreateView.
     */
    boolean isReloading;

    /**
     * Bundle key for the entry id, written by newInstance and read in onCreate.
     */
    private static String KEY_ID = "item_id";

    /**
     * Saved-state key under which onSaveInstanceState stores the animation-finished flag.
     */
    private static String KEY_ANIM_FINISHED = "key_anim_finished";

    /**
     * Built on first use by showWindowOptions and cached. It is reset to null whenever the toolbar
     * configuration is saved or restored, so the next opening lists the new set of inactive items.
     */
    PopupMenu optionsMenu = null;

    /**
     * The text view's own movement method, captured before LinkMovementMethod is installed. The
     * selection action mode puts it back while text is selected.
     */
    MovementMethod savedMovementMethod;
    /**
     * The converted description with its spans. Null means the body still has to be loaded, so
     * onCreateView starts the loading task only while it is null. Every navigation path clears it
     * before the host opens another entry.
     */
    SpannableString spannedDescription;
    /**
     * Invisible view that smartSearch moves under the finger so the result popup opens at the
     * touch point.
     */
    View hiddenButton;
    SmartSearchListener smartSearchListener;
    boolean isAnimationFinished;


    /**
     * The id travels in the arguments bundle rather than a field, so it survives when the fragment
     * manager recreates the fragment.
     */
    public static PageDescription newInstance(int itemId) {
        PageDescription fragment = new PageDescription();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, itemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public PageDescription() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A view rebuilt later on this same instance, from the back stack or by reload, sees
        // isEntering as false, because onCreate does not run again.
        isEntering = true;
        isReloading = false;
        // The database helper is created once per fragment instance. The loaders, lookups and
        // smart search all share it.
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        isAnimationFinished = false;
        // After a state restore the flag comes back as true, because onSaveInstanceState always
        // stores true.
        if (savedInstanceState != null) {
            isAnimationFinished = savedInstanceState.getBoolean(KEY_ANIM_FINISHED);
        }

        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);

            // Writes a history row only when history is enabled and the entry did not come from
            // source 2. updateHistory returns the row id. The creation time is kept in whole
            // seconds, for example 12345678 ms becomes 12345.
            if (Configuration.getHistoryStatus(getContext())
                    && Configuration.getLastDescriptionSource(getContext()) != 2) {
                int historyId = (int) databaseHelper.updateHistory(itemId);
                historyItem = new HistoryItem();
                historyItem.historyId = historyId;
                historyItem.createdDate = (int) (System.currentTimeMillis() / 1000L);
            }


        }


        // The engine is fetched with both configured language tags and this fragment as its
        // listener, and the shared button status is set to stopped.
        if (Configuration.isTtsSupport(getActivity())) {
            speechEngine = SpeechEngine.getInstance(
                    Configuration.getTtsFirstLang(getActivity()),
                    Configuration.getTtsSecondLang(getActivity()),
                    this
            );

            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }

        // Stops any speech still running from a previously shown entry as this entry opens.
        if (speechEngine != null) {
            speechEngine.stop();
            stopTTSItems(1);
        }


    }

    /**
     * Only the enter-from-right transition gets an animation loaded here, with a listener
     * attached. Every other transit falls through to the default handling.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == R.anim.fragment_enter_from_right) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // An Error thrown while reading the entry or its note is swallowed and leaves the field
        // null. Without an entry, the inflated layout is returned with only the ad listeners
        // wired.
        try {
            dictItem = databaseHelper.getItem(itemId, true, true);
        } catch (Error e) {

        }

        try {
            noteItem = databaseHelper.getItemNote(itemId);
        } catch (Error e) {

        }


        View view;

        // One particular application package gets its own layout. The same package check later
        // decides that the body is JSON rendered in the WebView rather than spanned text.
        if (getActivity() != null && getActivity().getApplicationContext() != null
                && getActivity().getApplicationContext().getPackageName()
                .equals("com.ttdictionary.russiancities")) {
            view = inflater.inflate(R.layout.page_description_v2_russian_cities, container, false);
        } else {
            view = inflater.inflate(R.layout.page_description_v2, container, false);
        }

        toolbarRecyclerView = view.findViewById(R.id.toolbar_item_recycler_view);
        hiddenButton = view.findViewById(R.id.hidden_button);

        closeButton = view.findViewById(R.id.item_description_close);
        resizeButton = view.findViewById(R.id.item_description_resize);
        optionsButton = view.findViewById(R.id.item_description_options);
        langIcon = view.findViewById(R.id.item_description_lang_icon);
        titleView = view.findViewById(R.id.item_title);
        descriptionView = view.findViewById(R.id.item_description);
        additionalTitleView = view.findViewById(R.id.item_additional_title);
        webView = view.findViewById(R.id.item_description_web_view);
        // JavaScript stays off for the WebView that renders the JSON description HTML.
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
        }
        footerToolbar = view.findViewById(R.id.footer_toolbar);
        footerLayout = view.findViewById(R.id.footer_layout);
        categoryLayout = view.findViewById(R.id.dict_item_category_layout);
        categoryTitleView = view.findViewById(R.id.dict_item_category_title);

        noteTopLayout = view.findViewById(R.id.item_note_top_layout);
        noteBottomLayout = view.findViewById(R.id.item_note_bottom_layout);
        noteTopTextView = view.findViewById(R.id.item_note_top_text);
        noteBottomTextView = view.findViewById(R.id.item_note_bottom_text);

        appAdsLayout = view.findViewById(R.id.native_ad_layout);
        appIconView = view.findViewById(R.id.desc_app_icon);
        appTitleView = view.findViewById(R.id.desc_app_title);
        appDescriptionView = view.findViewById(R.id.desc_app_description);
        appAdsInfoButton = view.findViewById(R.id.desc_app_ads_info);

        // The ad listeners are attached before the early return for a missing entry, so the ad
        // card still responds on the bare layout.
        appAdsLayout.setOnClickListener(this);
        appAdsInfoButton.setOnClickListener(this);

        if (dictItem == null) {
            return view;
        }

        // Every host call below goes through this cast reference to the activity.
        componentBox = (ComponentBox) getActivity();

        // The history record is passed to the host only on the first build. A back-stack rebuild
        // or reload would otherwise add the same visit again.
        if (historyItem != null && isEntering) {
            historyItem.copyFrom(dictItem);
            if (componentBox != null)
                componentBox.addHistoryItem(-1, historyItem);
        }


        noteTopLayout.setOnLongClickListener(this);
        noteBottomLayout.setOnLongClickListener(this);

        // The promoted-app card appears only outside test runs, when the host allows ads, and when
        // AppAds returns a promoted app. Picasso loads the icon and falls back to the grey Android
        // drawable on error.
        if (!Configuration.isRunningTest() && componentBox.showAppAds()) {
            AppAds appAds = AppAds.getInstance(getContext());
            appAds.initializeAndUpdateEachRequest(10);
            AppItem promotedApp = appAds.getPromotedApp();
            if (promotedApp != null) {
                appAdsLayout.setAppItem(promotedApp);
                appTitleView.setText(promotedApp.title);
                appDescriptionView.setText(promotedApp.description);
                Picasso.get().load(promotedApp.icon).error(R.drawable.ic_android_grey600_48dp).into(appIconView);
                appAdsLayout.setVisibility(View.VISIBLE);
            } else {
                appAdsLayout.setVisibility(View.GONE);
            }
        } else {
            appAdsLayout.setVisibility(View.GONE);
        }

        updateNote();

        // The category row is shown and clickable only when category mode is on and the entry has
        // a category. In every other case it is hidden.
        if (Configuration.isCategoryModeEnabled(getActivity())) {
            if (dictItem != null && dictItem.categoryItem != null) {
                categoryLayout.setVisibility(View.VISIBLE);
                categoryLayout.setOnClickListener(this);
                categoryTitleView.setText(dictItem.categoryItem.title);
            } else {
                categoryLayout.setVisibility(View.GONE);
            }
        } else {
            categoryLayout.setVisibility(View.GONE);
        }

        // The setTextAppearance(int) overload exists from API 23 onward; older releases need the
        // Context overload.
        if (Build.VERSION.SDK_INT >= 23) {
            if (descriptionView != null)
                descriptionView.setTextAppearance(Configuration.getTextAppearance(getActivity()));
        } else {
            if (descriptionView != null)
                descriptionView.setTextAppearance(
                        getActivity(),
                        Configuration.getTextAppearance(getActivity())
                );
        }

        // A positive stored size overrides the appearance's size. It is in raw pixels, the same
        // unit that increaseFontSize and decreaseFontSize save.
        if (Configuration.getDescriptionTextSize(getActivity()) > 0) {
            if (descriptionView != null)
                descriptionView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        Configuration.getDescriptionTextSize(getActivity()));
        }


        // Language value 0 shows the first flag and 1 shows the second. Any other value keeps the
        // layout's default image.
        if (Configuration.isTwoLanguageSupport(getActivity())) {
            langIcon.setVisibility(View.VISIBLE);
            if (dictItem != null) {
                if (dictItem.lang == 0) {
                    langIcon.setImageResource(R.drawable.ic_flag_1);
                } else if (dictItem.lang == 1) {
                    langIcon.setImageResource(R.drawable.ic_flag_2);
                }
            }
        }

        closeButton.setOnClickListener(this);
        resizeButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        toolbarRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter holds this same list instance. toolbarSettings later refills it in place, so
        // the adapter and toolbarItems never diverge.
        toolbarItems = DescriptionToolbarHelper.init(getActivity());
        toolbarAdapter = new DescriptionToolbarAdapter(getContext(), this, toolbarItems);
        toolbarRecyclerView.setAdapter(toolbarAdapter);

        // Static holder references to this fragment's activity and text view. The background
        // converter uses the activity, and the selection handlers check and slice the text view.
        PageDescriptionHolder.activity = getActivity();
        PageDescriptionHolder.textView = descriptionView;

        // Must run after the adapter is set, because it looks items up in toolbarItems and
        // notifies the adapter.
        configureFooterToolBar();

        // If the host already has the panel maximized, the resize arrow is turned to match.
        if (componentBox.isDescriptionViewMaximized()) {
            onMaximize();
        }

        // Captured before the link movement method replaces it, so the selection mode can restore
        // the original later.
        if (descriptionView != null) {
            savedMovementMethod = descriptionView.getMovementMethod();
        }

        if (descriptionView != null) {
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (dictItem != null) {

            titleView.setText(Html.fromHtml(dictItem.title, null, new MyTagHandler()));
            // The title starts invisible and is measured in a posted runnable, since getLineCount
            // is only meaningful after layout. The view is then capped at two lines. If the title
            // needed more than two lines and the resource flag allows it, the full title is
            // repeated in the additional title view.
            titleView.setVisibility(View.INVISIBLE);
            titleView.post(new Runnable() {
                @Override
                public void run() {

                    // The fragment may have lost its view or activity by the time the posted
                    // runnable runs.
                    if (titleView == null
                            || additionalTitleView == null
                            || getActivity() == null) return;

                    int lineCount = titleView.getLineCount();
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setMaxLines(2);


                    if (lineCount > 2
                            && getActivity().getResources()
                            .getBoolean(R.bool.settings_show_additional_title)) {
                        additionalTitleView.setVisibility(View.VISIBLE);
                        additionalTitleView.setText(
                                Html.fromHtml(dictItem.title, null, new MyTagHandler())
                        );
                    }


                }
            });


            // Runs off the UI thread. It obtains the body text, converts DSL markup, and then
            // either renders JSON into the WebView or builds the clickable spanned description. UI
            // updates are handed back with runOnUiThread.
            AsyncTask<String, Integer, Void> asyncTask = new AsyncTask<String, Integer, Void>() {
                @Override
                protected Void doInBackground(String... strings) {

                    if (getActivity() == null) {
                        cancel(true);
                        return null;
                    }

                    String body;

                    // Bodies are decompressed only when compressor support is on and the entry was
                    // neither edited nor added by the user. A failed decompression is logged and
                    // gives an empty body.
                    if (getActivity().getResources().getBoolean(R.bool.compressor_support)) {
                        if (!dictItem.isEdited && !dictItem.isAdded) {
                            try {
                                body = Helper.decompress(dictItem.body);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Crashlytics.logException(ex);
                                body = "";
                            }
                        } else {
                            body = new String(dictItem.body);
                        }
                    } else {
                        body = new String(dictItem.body);
                    }

                    // DSL conversion runs only for a non-blank body. Any exception keeps the body
                    // as it was before conversion.
                    try {
                        DslConverter converter = new DslConverter(PageDescriptionHolder.activity);
                        if (!body.trim().isEmpty()) {
                            body = converter.convertBody(dictItem.title, body);
                        }
                    } catch (Exception ex) {

                    }

                    if (getActivity() != null
                            && getActivity().getApplicationContext() != null
                            && getActivity().getApplicationContext().getPackageName()
                            .equals("com.ttdictionary.russiancities")) {

                        // For the JSON layout, the description field is loaded as HTML into the
                        // WebView, and share_description becomes the plain text used for sharing
                        // and copying. A JSON error ends the task without setting any text.
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            final String descriptionText = jsonObject.getString("description");
                            dictItem.description = jsonObject.getString("share_description");
                            spannedDescription = new SpannableString(dictItem.description);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (webView != null)
                                            webView.loadDataWithBaseURL(null, descriptionText, "text/html", "utf-8", null);
                                    } catch (Exception ex) {
                                        Crashlytics.logException(ex);
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            return null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // rawDescription keeps the unconverted body. The HTML is parsed with the
                        // custom tag handler, and clickify turns terms into clickable spans using
                        // the theme's link color, or blue if that attribute cannot be read. The
                        // plain string form becomes dictItem.description.
                        dictItem.rawDescription = body;
                        if (getActivity() == null) return null;
                        Spanned spanned = Html.fromHtml(body, null, new MyTagHandler());
                        int color = Color.BLUE;
                        try {
                            color = Helper.getColorFromAttr(getActivity(), R.attr.linkColor);
                        } catch (Exception ex) {

                        }
                        spannedDescription = Helper.clickify(descriptionView, spanned, color, PageDescription.this);
                        dictItem.description = spannedDescription.toString();

                        if (getActivity() == null)
                            return null;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Sets the text only if the view is still empty, so text
                                    // already written by the chunked display in
                                    // descriptionViewAnimationFinished is not replaced.
                                    if (descriptionView.length() == 0) descriptionView.setText(spannedDescription);
                                } catch (Exception ex) {
                                    Crashlytics.logException(ex);
                                    ex.printStackTrace();
                                }

                            }
                        });
                    }
                    return null;
                }
            };
            // The task runs only when no converted text is cached. When spanned text from an
            // earlier build is reused instead, an empty description is refilled from it.
            if (spannedDescription == null) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (dictItem.description == null || dictItem.description.isEmpty()) {
                dictItem.description = spannedDescription.toString();
            }
        }

        // A rebuild that is neither the first build nor a reload slides the whole view in from 400
        // px to the left while fading it in over 200 ms.
        if (!isEntering && !isReloading) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(view,
                    "translationX", -400, 0);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(view,
                    "alpha", 0, 1);
            animatorSet.play(objectAnimator1).with(objectAnimator2);
            animatorSet.setDuration(200);
            animatorSet.start();
        }

        // Both flags are cleared here, so any later rebuild is treated as a plain return to this
        // fragment.
        isReloading = false;
        isEntering = false;

        styleCallback = new StyleCallback();

        if (descriptionView != null)
            descriptionView.setCustomSelectionActionModeCallback(styleCallback);

        // Returns false, so text selection and link clicks still receive the event. It only
        // records coordinates, and on release it asks the host to resize while the action mode is
        // active.
        if (descriptionView != null)
            descriptionView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        lastUpTouchPoint = new Point(x, y);
                        descriptionViewActionUpEvent();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        lastDownTouchPoint = new Point(x, y);
                    }

                    return false;
                }
            });

        // The engine is a shared instance, so this fragment re-registers itself as the process
        // listener on every view build.
        if (speechEngine != null)
            speechEngine.setProcessListener(this);

        return view;
    }

    /**
     * Sender id this fragment stamps on the events it sends to the host. Every incoming broadcast
     * handler below drops events that carry it.
     */
    @Override
    public int getFragmentId() {
        return 4;
    }

    /**
     * Only here is the shared engine shut down as well as stopped; onDestroy merely stops speech.
     */
    @Override
    public void mainActivityDestroyed() {
        if (speechEngine != null) {
            speechEngine.stop();
            speechEngine.shutdown();
            stopTTSItems(10);
        }
        super.mainActivityDestroyed();
    }

    @Override
    public void mainActivityStoped() {

    }

    @Override
    public void onDestroy() {
        if (speechEngine != null) {
            speechEngine.stop();
            stopTTSItems(6);
        }
        super.onDestroy();
    }

    /**
     * Always records the animation as finished, so a restored instance starts with the flag set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        isAnimationFinished = true;
        outState.putBoolean(KEY_ANIM_FINISHED, true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClickUrlSpan(String term) {
        if (term.startsWith("http://") || term.startsWith("https://")) {
            Helper.openLink(getActivity(), term);
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION, AnalyticHelper.ACTION.OPEN_LINK, getContext());
        } else {
            DictItem item = databaseHelper.getItem(term, false, false);
            if (item != null) {
                spannedDescription = null;
                if (componentBox != null)
                    componentBox.showDescriptionTransitionFragment(item.id);
            }
        }
    }

    /**
     * Finds an item by id through a probe DescriptionToolbarItem, so matching relies on that
     * class's equals. The match is returned only if it is an instance of the named class. Null
     * comes back when the list is null, the id is absent, the types differ or the class cannot be
     * loaded.
     */
    private DescriptionToolbarItem findToolbarItem(int id, String name) {
        if (toolbarItems == null) {
            return null;
        }
        int index = toolbarItems.indexOf(new DescriptionToolbarItem(id));
        if (index < 0) {
            return null;
        }
        try {
            if (Class.forName(name).isInstance(toolbarItems.get(index))) {
                return toolbarItems.get(index);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebinds the typed toolbar fields after the item list is built or rebuilt, syncs their state
     * with the entry and the speech engine, and shows the footer. An item that is not on the
     * active toolbar leaves its field null, and every later use checks for that.
     */
    private void configureFooterToolBar() {

        if (Configuration.isTtsSupport(getActivity()) && dictItem != null) {
            Configuration.getTtsFirstLang(getActivity());
            Configuration.getTtsSecondLang(getActivity());
            speechEngine = SpeechEngine.getInstance(Configuration.getTtsFirstLang(getActivity()), Configuration.getTtsSecondLang(getActivity()), this);
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }

        // These ids match the click dispatch: 1 is favorite, 2 bookmark, 3 note, 5 title speech
        // and 7 description speech.
        favoriteToolbarItem
                = (DescriptionToolbarFavoriteItem) findToolbarItem(
                1, DescriptionToolbarFavoriteItem.class.getName());

        bookmarkToolbarItem
                = (DescriptionToolbarBookmarkItem) findToolbarItem(
                2, DescriptionToolbarBookmarkItem.class.getName());

        noteToolbarItem = (DescriptionToolbarNoteItem) findToolbarItem(
                3, DescriptionToolbarNoteItem.class.getName()
        );

        ttsTitleToolbarItem
                = (DescriptionToolbarTTSItem) findToolbarItem(
                5, DescriptionToolbarTTSItem.class.getName());

        ttsDescriptionToolbarItem
                = (DescriptionToolbarTTSItem) findToolbarItem(
                7, DescriptionToolbarTTSItem.class.getName());

        if (favoriteToolbarItem != null) {
            favoriteToolbarItem.setState(dictItem.favorite == 1);
            toolbarAdapter.notifyDataSetChanged();
        }

        // Running indicators are reset to idle only when the engine is not currently speaking.
        if (speechEngine != null) {
            if (ttsTitleToolbarItem != null && !speechEngine.isSpeaking()) {
                ttsTitleToolbarItem.setRunning(false);
            }
            if (ttsDescriptionToolbarItem != null && !speechEngine.isSpeaking()) {
                ttsDescriptionToolbarItem.setRunning(false);
            }
        }

        updateNote();
        updateToolBarBookmark();

        // On the first build the footer slides up 200 px after a 100 ms delay over 600 ms,
        // becoming visible as the animation starts. Later builds show it at once.
        if (isEntering) {
            ObjectAnimator objectAnimator
                    = ObjectAnimator.ofFloat(footerToolbar, "translationY", 200, 0);
            objectAnimator.setStartDelay(100);
            objectAnimator.setDuration(600);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    footerToolbar.setVisibility(View.VISIBLE);
                }
            });
            objectAnimator.start();
        } else {
            footerToolbar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The one-time tooltip needs an anchor view, so calls from the options menu, which pass null,
     * never show it. The item id then selects the action; an id with no branch does nothing.
     */
    @Override
    public void onToolbarItemClick(DescriptionToolbarItem item, View view) {
        if (item.showTooltip() && !item.isTooltipShowed(getActivity()) && view != null) {
            showTooltip(view, item.getTooltipTextId());
            item.setTooltipShowed(getActivity());
        }

        if (item.id == 1) {
            addFavorite();
        } else if (item.id == 2) {
            showBookmarkDialog();
        } else if (item.id == 4) {
            sharebutton();
        } else if (item.id == 3) {
            showNoteDialog();
        } else if (item.id == 6) {
            random();
        } else if (item.id == 8) {
            next();
        } else if (item.id == 9) {
            previous();
        } else if (item.id == 12) {
            increaseFontSize();
        } else if (item.id == 13) {
            decreaseFontSize();
        } else if (item.id == 5) {
            listenTitle();
        } else if (item.id == 7) {
            listenDescription();
        } else if (item.id == 10) {
            edit();
        } else if (item.id == 15) {
            toolbarSettings();
        } else if (item.id == 14) {
            history();
        } else if (item.id == 16) {
            copying();
        }
    }

    /**
     * Long presses open settings instead of acting: 9, 8 and 6 open the previous, next and random
     * generator dialogs, and 16 opens the copy-type chooser.
     */
    @Override
    public void onToolbarItemLongClick(DescriptionToolbarItem item) {
        if(getContext()==null){
            return;
        }

        if (item.id == 9) {
            showPreviousWordGeneratorManager();
        } else if (item.id == 8) {
            showNextWordGeneratorManager();
        } else if (item.id == 6) {
            showRandomWordGeneratorManager();
        } else if (item.id == 16) {
            copyingManager();
        }

    }

    /**
     * Tapping the progress indicator of a speech item goes through the same listen path, which
     * stops speech while the engine is speaking.
     */
    @Override
    public void onToolbarItemProgressBarClick(DescriptionToolbarItem item) {
        if (item.id == 5) {
            listenTitle();
        } else if (item.id == 7) {
            listenDescription();
        }
    }

    /**
     * Shows a tooltip above the anchor that any touch closes and consumes, with an arrow, an
     * overlay, a maximum width of 500 and the custom style.
     */
    private void showTooltip(View view, int textId) {
        if (getActivity() == null) {
            return;
        }
        Tooltip.make(getActivity(),
                new Tooltip.Builder(101)
                        .anchor(view, Tooltip.Gravity.TOP)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .text(getResources(), textId)
                        .maxWidth(500)
                        .withArrow(true)
                        .withOverlay(true)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .build()
        ).show();
    }

    /**
     * Clears the running state on both speech items and refreshes only their rows. It does nothing
     * before the adapter exists, and an item missing from the list is left unrefreshed.
     */
    private void stopTTSItems(int id) {
        if (toolbarAdapter == null)
            return;
        if (ttsTitleToolbarItem != null) {
            ttsTitleToolbarItem.setRunning(false);
            int index = toolbarItems.indexOf(ttsTitleToolbarItem);
            if (index > -1) {
                toolbarAdapter.notifyItemChanged(index);
            }
        }

        if (ttsDescriptionToolbarItem != null) {
            ttsDescriptionToolbarItem.setRunning(false);
            int index = toolbarItems.indexOf(ttsDescriptionToolbarItem);
            if (index > -1) {
                toolbarAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * A press while the engine is speaking stops speech and resets both items. Otherwise, with no
     * selection the given text is spoken in the given language. With a selection only the selected
     * substring is spoken: in the first language when monolingual or when there is no anchor view,
     * and in a language picked from a popup otherwise.
     */
    private void listen(String text, SpeechEngine.Lang lang, View view) {


        if (speechEngine != null && speechEngine.isSpeaking()) {
            speechEngine.stop();
            stopTTSItems(2);
        } else {
            if (descriptionView.getSelectionStart() == descriptionView.getSelectionEnd()) {
                startTts(null, lang, text);
            } else {
                if (Configuration.isMonolingual(getActivity())) {
                    String trimminText = descriptionView.getText().toString()
                            .substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());
                    startTts(null, SpeechEngine.Lang.FIRST_LANG, trimminText);
                } else {
                    if (view == null) {
                        // Without an anchor view, the selection is spoken in the first language.
                        startTts(null, SpeechEngine.Lang.FIRST_LANG, descriptionView.getText().toString()
                                .substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd()));
                    } else {
                        // The popup anchors at the toolbar item's view. Its two entries choose the
                        // first or second language for the current selection, which is read again
                        // when an entry is tapped.
                        PopupMenu popupMenu = new PopupMenu(
                                getActivity(),
                                view
                        );
                        popupMenu.getMenuInflater().inflate(R.menu.speech_recognize_menu
                                , popupMenu.getMenu());

                        Helper.setForceShowIcon(popupMenu);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                String trimminText = descriptionView.getText().toString()
                                        .substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());

                                if (item.getItemId() == R.id.sr_lang_1) {
                                    startTts(null, SpeechEngine.Lang.FIRST_LANG, trimminText);
                                    popupMenu.dismiss();
                                } else {
                                    startTts(null, SpeechEngine.Lang.SECOND_LANG, trimminText);
                                    popupMenu.dismiss();
                                }
                                AnalyticHelper.logEvent(
                                        AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                                        AnalyticHelper.ACTION.TTS,
                                        getContext());
                                return false;
                            }
                        });
                        popupMenu.show();
                    }

                }
            }
        }
    }

    /**
     * The requested language must be enabled in the configuration and available on the engine; if
     * not, a snackbar names the language and the items are reset. When the engine is already
     * speaking, this call stops it instead, and blank text is ignored.
     */
    private void startTts(View view, SpeechEngine.Lang lang, String text) {
        if (getActivity() == null || getActivity().getResources() == null)
            return;

        if (lang == SpeechEngine.Lang.FIRST_LANG
                && (!Configuration.isTtsSupportFirstLang(getActivity())
                || !speechEngine.isFirstLangAvailable(getContext()))) {
            String langDesc = getActivity().getResources().getString(R.string.first_lang_desc);
            String message = getActivity().getResources()
                    .getString(R.string.activity_tts_not_supported_for_language, langDesc);
            Helper.showSnackMessage(footerLayout, message, null);
            stopTTSItems(3);
            return;
        }

        if (lang == SpeechEngine.Lang.SECOND_LANG
                && (!Configuration.isTtsSupportSecondLang(getActivity())
                || !speechEngine.isSecondLangAvailable(getContext()))) {
            String langDesc = getActivity().getResources().getString(R.string.second_lang_desc);
            String message = getActivity().getResources()
                    .getString(R.string.activity_tts_not_supported_for_language, langDesc);
            Helper.showSnackMessage(footerLayout, message, null);
            stopTTSItems(4);
            return;
        }

        if (!speechEngine.isSpeaking()) {
            if (text.trim().isEmpty())
                return;
            speechEngine.speak(lang, text, getActivity());
        } else {
            if (speechEngine != null)
                speechEngine.stop();
            stopTTSItems(5);
        }
    }

    /**
     * Marks the title item as running and the description item as idle before calling listen, and
     * uses the title item's row view as the popup anchor. The title is spoken in the entry's own
     * language, so lang 0 means FIRST_LANG.
     */
    private void listenTitle() {
        View item = null;
        if (toolbarAdapter != null) {
            if (ttsTitleToolbarItem != null) {
                ttsTitleToolbarItem.setRunning(true);
                int index = toolbarItems.indexOf(ttsTitleToolbarItem);
                if (index > -1) {
                    toolbarAdapter.notifyItemChanged(index);
                    item = toolbarRecyclerView.findViewHolderForAdapterPosition(index).itemView;
                }
            }

            if (ttsDescriptionToolbarItem != null) {
                ttsDescriptionToolbarItem.setRunning(false);
                int index = toolbarItems.indexOf(ttsDescriptionToolbarItem);
                if (index > -1) {
                    toolbarAdapter.notifyItemChanged(index);
                }
            }
        }

        listen(dictItem.title, dictItem.lang == 0 ? SpeechEngine.Lang.FIRST_LANG
                : SpeechEngine.Lang.SECOND_LANG, item);


        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.TTS, getContext());
    }

    /**
     * Mirror of listenTitle for the description, which uses the opposite language: an entry with
     * lang 0 has its description spoken in SECOND_LANG. The text is whatever the view currently
     * shows.
     */
    private void listenDescription() {
        View item = null;
        if (toolbarAdapter != null) {
            if (ttsTitleToolbarItem != null) {
                ttsTitleToolbarItem.setRunning(false);
                int index = toolbarItems.indexOf(ttsTitleToolbarItem);
                if (index > -1) {
                    toolbarAdapter.notifyItemChanged(index);
                }
            }

            if (ttsDescriptionToolbarItem != null) {
                ttsDescriptionToolbarItem.setRunning(true);
                int index = toolbarItems.indexOf(ttsDescriptionToolbarItem);
                if (index > -1) {
                    toolbarAdapter.notifyItemChanged(index);
                    item = toolbarRecyclerView.findViewHolderForAdapterPosition(index).itemView;
                }
            }
        }

        listen(descriptionView.getText().toString(),
                dictItem.lang == 0 ? SpeechEngine.Lang.SECOND_LANG : SpeechEngine.Lang.FIRST_LANG
                , item);

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.TTS, getContext());
    }

    /**
     * Builds the clipboard text according to the stored copying type. TITLE copies only the title.
     * Any other type copies the optional category prefix plus the description, and BOTH puts the
     * title in front. Example with BOTH, category mode on and category Verbs: the title, a
     * newline, Verbs, a blank line, then the description.
     */
    private void copying() {
        if (getContext() == null) return;
        if (dictItem == null) return;

        int type = Configuration.getDescriptionToolbarCopyingType(getContext());
        String copyingdata;

        if (type == Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_TITLE) {

            copyingdata = dictItem.title;

        } else {

            copyingdata = Configuration.isCategoryModeEnabled(getActivity())
                    && dictItem.categoryItem != null ? dictItem.categoryItem.title + "\n\n" : "";


            copyingdata = copyingdata + dictItem.description;

            if (type == Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH) {
                copyingdata = (dictItem.title + "\n" + copyingdata);
            }
        }


        try {
            final ClipboardManager clipboardManager
                    = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) return;

            // Created only once per fragment, so every copy adds and removes the same listener
            // object.
            if (clipChangedListener == null) {
                clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        if (getContext() == null) return;

                        Toast.makeText(getContext(), R.string.copying_message, Toast.LENGTH_SHORT).show();

                        clipboardManager.removePrimaryClipChangedListener(clipChangedListener);

                    }
                };
            }

            ClipData clipData = ClipData.newPlainText("text", copyingdata);

            // The listener is registered before the clip is set, so this very change triggers the
            // toast. Any exception in the clipboard step is ignored, and the copy event is still
            // logged.
            clipboardManager.addPrimaryClipChangedListener(clipChangedListener);

            clipboardManager.setPrimaryClip(clipData);

        } catch (Exception ex) {

        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.COPY, getContext());

    }

    /**
     * The chosen list index is stored directly as the copying type, which copying compares against
     * the TITLE and BOTH constants. The order of the string array therefore has to line up with
     * those constants.
     */
    private void copyingManager() {
        if (getContext() == null) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.toolbar_clipboard);

        alertDialog.setSingleChoiceItems(
                R.array.description_toolbar_clipboard_types,
                Configuration.getDescriptionToolbarCopyingType(getContext()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Configuration.setDescriptionToolbarCopyingType(which, getActivity());
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                });
        alertDialog.create().show();
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION, AnalyticHelper.ACTION.COPYING_MANAGER, getContext());

    }


    /**
     * Opens the bookmark dialog for adding this single entry. Bookmark changes come back through
     * the bookmark broadcast overrides below.
     */
    private void showBookmarkDialog() {
        DialogFragment dialogFragment =
                BookmarkManager.newInstance(
                        new int[]{dictItem.id},
                        BookmarkManager.ACTION_TYPE.ADD_ITEM);

        // Dialogs are shown only while the activity exists and is not finishing, and any exception
        // from show is reported instead of crashing. The same guard is repeated for every dialog
        // in this class.
        if (getActivity() != null && !getActivity().isFinishing())
            try {
                dialogFragment.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.BOOKMARK_MANAGER, getContext());
    }

    /**
     * With a selection, Helper.share gets the plain description together with the selection
     * bounds. Otherwise a full text is composed and passed with -1 bounds. Example with category
     * mode on and the title included: title, newline, category, blank line, description. Without a
     * category it is title, blank line, description.
     */
    private void sharebutton() {
        if (descriptionView != null && descriptionView.getSelectionStart() != descriptionView.getSelectionEnd()) {
            Helper.share(dictItem.description,
                    descriptionView.getSelectionStart(),
                    descriptionView.getSelectionEnd(),
                    getActivity());

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                    AnalyticHelper.ACTION.SHARE_TEXT, getContext());
        } else {

            String result = Configuration.isCategoryModeEnabled(getActivity()) &&
                    dictItem.categoryItem != null ?

                    (Configuration.includeTitleOnShareData(getActivity()) ?
                            (dictItem.title + "\n" + dictItem.categoryItem.title + "\n\n" +
                                    dictItem.description)
                            : dictItem.description)

                    : (Configuration.includeTitleOnShareData(getActivity()) ?
                    (dictItem.title + "\n\n" + dictItem.description)
                    : dictItem.description);

            Helper.share(result, -1, -1, getActivity());

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                    AnalyticHelper.ACTION.SHARE_TEXT, getContext());
        }
    }


    /**
     * Opens the history dialog for the current entry under the same activity and exception guard
     * as the other dialogs.
     */
    public void history() {
        DialogFragment dialogFragment = HistoryManager.newInstance(dictItem.id);
        if (getActivity() != null && !getActivity().isFinishing())
            try {
                dialogFragment.show(getFragmentManager(), "history_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
    }

    /**
     * Opens the editor in update mode with this fragment as its listener, so itemUpdated,
     * itemEdited, itemRestored or itemDeleted report the outcome.
     */
    private void edit() {
        EditManager editor = EditManager.newInstance(
                dictItem.id,
                null,
                -1,
                EditManager.ACTION_TYPE.UPDATE);
        editor.setListener(this);
        if (getActivity() != null && !getActivity().isFinishing())
            try {
                editor.show(getFragmentManager(), "show_edit_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
    }


    /**
     * WordGenerator.get runs on a pool thread and returns an entry id despite the field name; a
     * value below 1 means nothing was found, and a toast says so. Navigation happens only while
     * spannedDescription is set, and it is cleared before the host opens the found entry.
     */
    @SuppressLint("StaticFieldLeak")
    private void next() {

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.NEXT, getContext());

        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            int resultCount;

            @Override
            protected String doInBackground(String... strings) {
                resultCount = WordGenerator.get(
                        getContext(),
                        dictItem.id,
                        WordGeneratorManager.ACTION_TYPE.TYPE_NEXT
                );
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (resultCount < 1) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.toolbar_next_not_result, Toast.LENGTH_LONG).show();
                    return;
                }
                if (spannedDescription != null) {
                    spannedDescription = null;
                    if (componentBox != null)
                        componentBox.showDescriptionTransitionFragment(resultCount);
                }

            }
        };
        getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Same flow as next, using the previous-word action, and the host is asked to animate the new
     * entry in from the left.
     */
    @SuppressLint("StaticFieldLeak")
    private void previous() {

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.PREVIOUS, getContext());

        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            int resultCount;

            @Override
            protected String doInBackground(String... strings) {
                resultCount = WordGenerator.get(
                        getContext(),
                        dictItem.id,
                        WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS
                );
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (resultCount < 1) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.toolbar_previous_not_result, Toast.LENGTH_LONG).show();
                    return;
                }
                if (spannedDescription != null) {
                    spannedDescription = null;
                    if (componentBox != null)
                        componentBox.showDescriptionTransitionFragment(resultCount, MainActivity.ANIMATION_TYPE.ENTER_FROM_LEFT);
                }

            }
        };
        getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Same flow as next, using the random-word action. It is public so other code can trigger it.
     */
    @SuppressLint("StaticFieldLeak")
    public void random() {

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.RANDOM, getContext());

        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            int resultCount;

            @Override
            protected String doInBackground(String... strings) {
                resultCount = WordGenerator.get(
                        getContext(),
                        dictItem.id,
                        WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM
                );
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (resultCount < 1) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), R.string.toolbar_random_not_result, Toast.LENGTH_LONG).show();
                    return;
                }

                if (spannedDescription != null) {
                    spannedDescription = null;
                    if (componentBox != null)
                        componentBox.showDescriptionTransitionFragment(resultCount);
                }

            }
        };
        getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    /**
     * Grows the text by one raw pixel and saves the result, for example 42 px becomes 43 px.
     * onCreateView reapplies any positive saved size on the next build.
     */
    private void increaseFontSize() {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                descriptionView.getTextSize() + 1);

        Configuration.updateDescriptionTextSize(
                getActivity(), descriptionView.getTextSize());
    }

    /**
     * Shrinks the text by one raw pixel and saves it. No lower bound is applied here.
     */
    private void decreaseFontSize() {
        descriptionView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                descriptionView.getTextSize() - 1);
        Configuration.updateDescriptionTextSize(getActivity(), descriptionView.getTextSize());

    }

    /**
     * Long-press handler that opens the generator settings for the random direction. The next and
     * previous variants below share the same dialog tag.
     */
    private void showRandomWordGeneratorManager() {
        DialogFragment dialogFragment =
                WordGeneratorManager.newInstance(dictItem.id,
                        WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM);
        if (getActivity() != null && !getActivity().isFinishing())

            try {
                dialogFragment.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

    }

    private void showNextWordGeneratorManager() {
        DialogFragment dialogFragment =
                WordGeneratorManager.newInstance(dictItem.id,
                        WordGeneratorManager.ACTION_TYPE.TYPE_NEXT);
        if (getActivity() != null && !getActivity().isFinishing())

            try {
                dialogFragment.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
    }

    private void showPreviousWordGeneratorManager() {
        DialogFragment dialogFragment =
                WordGeneratorManager.newInstance(dictItem.id,
                        WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS);
        if (getActivity() != null && !getActivity().isFinishing())
            try {
                dialogFragment.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
    }

    /**
     * Saving or restoring refills toolbarItems in place from the stored configuration, scrolls
     * back to the start, and reruns configureFooterToolBar so the typed fields point at the new
     * item objects. A null list leaves everything unchanged, and cancel does nothing.
     */
    private void toolbarSettings() {

        DescriptionToolbarManager dialogFragment = DescriptionToolbarManager.newInstance();
        dialogFragment.setListener(new DescriptionToolbarManager.Listener() {
            @Override
            public void onSaved() {

                List<DescriptionToolbarItem> items = DescriptionToolbarHelper.init(getActivity());
                if (items == null) return;

                toolbarItems.clear();
                toolbarItems.addAll(items);
                toolbarAdapter.notifyDataSetChanged();
                toolbarRecyclerView.scrollToPosition(0);
                configureFooterToolBar();
                optionsMenu = null;
            }

            @Override
            public void onRestored() {

                List<DescriptionToolbarItem> items = DescriptionToolbarHelper.init(getActivity());
                if (items == null) return;

                toolbarItems.clear();
                toolbarItems.addAll(items);
                toolbarAdapter.notifyDataSetChanged();
                toolbarRecyclerView.scrollToPosition(0);
                configureFooterToolBar();
                optionsMenu = null;
            }

            @Override
            public void onCanceled() {

            }
        });

        if (getActivity() != null && !getActivity().isFinishing())
            try {
                dialogFragment.show(getFragmentManager(), "description_toolbar_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.TOOLBAR_MANAGER, getContext());
    }

    /**
     * Opens the note editor with this fragment as listener, so noteAdded, noteUpdated and
     * noteRemoved bring the result back.
     */
    private void showNoteDialog() {
        NoteManager noteManager = NoteManager.newInstance(dictItem.id);
        noteManager.setListener(this);
        if (getActivity() != null && !getActivity().isFinishing())
            try {
                noteManager.show(getFragmentManager(), "note_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                AnalyticHelper.ACTION.NOTE_MANAGER, getContext());
    }

    /**
     * Explains the promoted-app card; pressing OK closes the card.
     */
    private void showAppAdsInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.app_ads_info_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (appAdsLayout != null) {
                    appAdsLayout.close();
                }
            }
        });
        builder.show();
    }

    private void addFavorite() {

        // When the favorite button is not on the toolbar, for example when the options menu is
        // used, the flag is toggled and stored here and the host is told directly.
        if (favoriteToolbarItem == null) {
            if (dictItem != null) {
                dictItem.favorite = (dictItem.favorite == 0 ? 1 : 0);
                DatabaseHelper.newInstance(getContext(), null).updateFavorite(dictItem.id, dictItem.favorite == 1);

                if (dictItem.favorite == 1) {
                    if (componentBox != null)
                        componentBox.addFavorite(getFragmentId(), dictItem);
                } else {
                    if (componentBox != null)
                        componentBox.deleteFavorite(getFragmentId(), dictItem.id);
                }
            }
            return;
        }

        // With the toolbar item present, the item performs the toggle from the current flag and
        // reports back. The listener updates the entry flag, redraws the toolbar and tells the
        // host with this fragment's id, so this fragment's own addFavorite and deleteFavorite
        // overrides ignore the echo.
        favoriteToolbarItem.updateState(dictItem.favorite == 1, dictItem.id, getContext(),
                new DescriptionToolbarFavoriteItem.Listener() {
                    @Override
                    public void onAdded() {
                        if (dictItem != null) {
                            dictItem.favorite = 1;
                        }

                        if (toolbarAdapter != null) {
                            toolbarAdapter.notifyDataSetChanged();
                        }

                        if (componentBox != null) {
                            componentBox.addFavorite(getFragmentId(), dictItem);
                        }
                    }

                    @Override
                    public void onRemoved() {
                        if (dictItem != null) {
                            dictItem.favorite = 0;
                        }

                        if (toolbarAdapter != null) {
                            toolbarAdapter.notifyDataSetChanged();
                        }

                        if (componentBox != null)
                            componentBox.deleteFavorite(getFragmentId(), dictItem.id);
                    }
                });


    }

    /**
     * Status values are the TextToSpeech constants. For an unsupported language, the items are
     * reset on the UI thread and a snackbar names the language: the reported code is compared with
     * the part of the second-language tag before the dash, so en matches en-US, and anything else
     * is named the first language.
     */
    @Override
    public void onInit(int status, final String lang) {

        if (getActivity() == null || getActivity().getResources() == null)
            return;

        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(11);
                    }
                });
            }
            if (getActivity() == null || getActivity().getResources() == null)
                return;
            String langDest;
            if (lang.equals(Configuration.getTtsSecondLang(getActivity()).split("-")[0])) {
                langDest = getActivity().getResources().getString(R.string.second_lang_desc);
            } else {
                langDest = getActivity().getResources().getString(R.string.first_lang_desc);
            }
            String message = getActivity().getResources()
                    .getString(R.string.activity_tts_not_supported_for_language, langDest);

            Helper.showSnackMessage(footerLayout, message, null);

        } else if (status == TextToSpeech.LANG_MISSING_DATA) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(12);
                    }
                });
            }

            try {
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            } catch (Exception e) {

            }

        } else if (status == TextToSpeech.LANG_MISSING_DATA) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(13);
                    }
                });
            }
        }
    }

    @Override
    public void onStart(String s) {

    }

    /**
     * Resetting the items touches the adapter, so the reset is posted to the UI thread. An
     * utterance error ends the same way.
     */
    @Override
    public void onCompleted(String s) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopTTSItems(8);
                }
            });
        }
    }

    @Override
    public void onError(String s) {
        onCompleted(s);
    }

    @Override
    public void onSpeakingStart(String utteranceId) {

    }

    @Override
    public void onAvailable(boolean isAvailable, String lang) {

    }

    /**
     * Engine errors that carry a code also reset both speech items on the UI thread.
     */
    @Override
    public void onError(String s, int i) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopTTSItems(7);
                }
            });
        }
    }

    /**
     * Selection menu for the description text. While a selection is open it also tells the host
     * that the action mode is active, so touch releases trigger a size update.
     */
    private class StyleCallback implements ActionMode.Callback {
        ActionMode actionMode;

        /**
         * Lets updateViews close the selection menu from outside; it does nothing if no mode was
         * created.
         */
        public void finish() {
            if (actionMode != null)
                actionMode.finish();
        }

        /**
         * Strips the system menu down to select-all and copy, then adds this screen's own entries.
         * Ids are collected first and removed in a second pass, so removing items does not shift
         * the loop over the menu.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            if (componentBox != null)
                componentBox.setEnableActionMode(true);

            List<Integer> savedMenu = new ArrayList<>();
            savedMenu.add(android.R.id.selectAll);
            savedMenu.add(android.R.id.copy);

            List<Integer> currentMenu = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                currentMenu.add(menu.getItem(i).getItemId());
            }


            for (int i = 0; i < currentMenu.size(); i++) {
                if (!savedMenu.contains(currentMenu.get(i))) {
                    menu.removeItem(currentMenu.get(i));
                }
            }

            // Restores the original movement method for the duration of the selection;
            // onDestroyActionMode installs LinkMovementMethod again.
            if (descriptionView != null && savedMovementMethod != null)
                descriptionView.setMovementMethod(savedMovementMethod);

            mode.getMenuInflater().inflate(R.menu.textview_selection_mode_two_language_v2, menu);
            // At most one speech entry survives: none without TTS support, the single-language one
            // when monolingual, and the two-language one otherwise. The add entry is also dropped
            // when adding words is not supported.
            if (!Configuration.isTtsSupport(getActivity())) {
                menu.removeItem(R.id.textview_selection_tts);
                menu.removeItem(R.id.textview_selection_tts_two_language);
            } else {
                if (Configuration.isMonolingual(getActivity())) {
                    menu.removeItem(R.id.textview_selection_tts_two_language);
                } else {
                    menu.removeItem(R.id.textview_selection_tts);
                }
            }

            if (!Configuration.isSupportAddWord(getContext())) {
                menu.removeItem(R.id.textview_selection_add);
            }

            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            // The selection bounds are read once when the item is clicked, and every branch below
            // uses these values.
            final int selectionStart = descriptionView.getSelectionStart();
            final int selectionEnd = descriptionView.getSelectionEnd();

            final int itemId = item.getItemId();
            if (itemId == R.id.textview_selection_search) {
                // Search runs only for a non-empty selection that still lies within the current
                // text. The search entry leaves the selection mode open, while share closes it.
                if (PageDescriptionHolder.activity != null &&
                        PageDescriptionHolder.textView != null
                        && PageDescriptionHolder.textView.getText().length() > 0
                        && selectionEnd > selectionStart
                        && PageDescriptionHolder.textView.getText().length() >= selectionEnd) {

                    smartSearch(
                            PageDescriptionHolder.textView.getText().toString()
                                    .substring(selectionStart, selectionEnd),
                            item
                    );
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                            AnalyticHelper.ACTION.SEARCH, getContext());
                }

                return true;
            } else if (itemId == R.id.textview_selection_share) {
                Helper.share(dictItem.description, selectionStart, selectionEnd, getActivity());

                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                        AnalyticHelper.ACTION.SHARE_TEXT, getContext());
                mode.finish();
                return true;
            } else if (itemId == R.id.textview_selection_tts) {

                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                        AnalyticHelper.ACTION.TTS_FROM_TLBR, getContext());

                // The single-language speech entry always uses FIRST_LANG; the two-language
                // entries below pick FIRST_LANG or SECOND_LANG explicitly.
                String trimminText = descriptionView.getText().toString()
                        .substring(selectionStart, selectionEnd);
                startTts(null, SpeechEngine.Lang.FIRST_LANG, trimminText);

                return true;
            } else if (itemId == R.id.textview_selection_tts_lang_1) {
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                        AnalyticHelper.ACTION.TTS_FROM_TLBR, getContext());

                String trimminText = descriptionView.getText().toString()
                        .substring(selectionStart, selectionEnd);
                startTts(null, SpeechEngine.Lang.FIRST_LANG, trimminText);
                return true;

            } else if (itemId == R.id.textview_selection_tts_lang_2) {

                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                        AnalyticHelper.ACTION.TTS_FROM_TLBR, getContext());

                String trimminText = descriptionView.getText().toString()
                        .substring(selectionStart, selectionEnd);
                startTts(null, SpeechEngine.Lang.SECOND_LANG, trimminText);
                return true;

            } else if (itemId == R.id.textview_selection_add) {
                // Adding is allowed only for a non-empty, in-range selection. The selected text
                // pre-fills a new entry in the editor's add mode.
                if (PageDescriptionHolder.textView != null
                        && PageDescriptionHolder.textView.getText().length() > 0
                        && selectionEnd > selectionStart
                        && PageDescriptionHolder.textView.getText().length() >= selectionEnd) {
                    EditManager editor = EditManager.newInstance(
                            -1,
                            PageDescriptionHolder.textView.getText()
                                    .toString().substring(selectionStart, selectionEnd), -1,
                            EditManager.ACTION_TYPE.ADD);
                    editor.setListener(new EditManager.AddDialogListener() {
                        @Override
                        public void itemAdded(DictItem item) {
                            if (componentBox != null)
                                componentBox.showDescription(item.id, getFragmentId());
                        }

                        // When the word already exists, an alert offers to edit it if editing is
                        // supported, and otherwise just acknowledges.
                        @Override
                        public void itemExists(final DictItem item) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setMessage(R.string.edit_dialog_alert_dialog_word_exists_message);


                            if (Configuration.isSupportEditWord(getContext())) {
                                dialog.setPositiveButton(R.string.edit_dialog_alert_dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The add dialog is found by the tag it was shown
                                                // with and dismissed before the update editor for
                                                // the existing entry opens.
                                                Fragment fragment = getFragmentManager()
                                                        .findFragmentByTag("show_add_manager");
                                                if (fragment != null) {
                                                    ((DialogFragment) fragment).dismiss();
                                                }
                                                EditManager editor = EditManager.newInstance(
                                                        item.id,
                                                        null,
                                                        -1,
                                                        EditManager.ACTION_TYPE.UPDATE);
                                                editor.setListener(PageDescription.this);
                                                if (getActivity() != null && !getActivity().isFinishing())
                                                    try {
                                                        editor.show(getFragmentManager(), "edit_dialog");
                                                    } catch (Exception e) {
                                                        Crashlytics.logException(e);
                                                    }
                                            }
                                        });
                                dialog.setNegativeButton(android.R.string.no, null);
                            } else {
                                dialog.setPositiveButton(android.R.string.ok, null);
                            }

                            dialog.create().show();
                        }

                        @Override
                        public void itemRemoved() {

                        }
                    });
                    try {
                        editor.show(getFragmentManager(), "show_add_manager");
                    } catch (Exception e) {

                    }
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION,
                            AnalyticHelper.ACTION.ADD, getContext());

                }
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Puts link handling back once the selection ends, and tells the host the action mode
            // is over so it can resize.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }
        }
    }

    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the host to hide the description panel; without a host it does nothing.
     */
    private void closeWindow() {
        if (componentBox != null) {
            componentBox.hideDescriptionView(null);
        }
    }

    /**
     * Reads the host's current maximized state on each tap, toggles it, and rotates the arrow to
     * match.
     */
    private void resizeWindow() {

        if (componentBox == null)
            return;

        if (componentBox.isDescriptionViewMaximized()) {
            componentBox.descriptionViewMinimize();
            onMinimize();
        } else {
            componentBox.descriptionViewMaximize();
            onMaximize();
        }
    }

    /**
     * Called on every touch release in the text view; it only asks for a size update while the
     * selection mode is active.
     */
    private void descriptionViewActionUpEvent() {
        if (componentBox != null && componentBox.isEnabledActionMode()) {
            componentBox.descriptionViewUpdateSize();
        }
    }

    /**
     * Lists every enabled toolbar item that is not currently active on the toolbar, sorted by the
     * helper and excluding the settings item. The menu ids are toolbar ids, so a tap goes through
     * onToolbarItemClick with a fresh probe item and no anchor view. The customize entry opens
     * toolbar settings.
     */
    private void showWindowOptions() {

        if (optionsMenu == null) {
            optionsMenu = new PopupMenu(getContext(), optionsButton, Gravity.CENTER);
            optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if (item.getItemId() == R.id.action_description_toolbar_customize) {
                        toolbarSettings();
                    } else {
                        DescriptionToolbarItem toolbarItem =
                                new DescriptionToolbarItem(item.getItemId());
                        onToolbarItemClick(toolbarItem, null);
                    }

                    return false;
                }
            });
            optionsMenu.getMenuInflater().inflate(R.menu.description_options_popupmenu_v2, optionsMenu.getMenu());
            List<DescriptionToolbarItem> items = DescriptionToolbarHelper.getAll(getActivity());
            DescriptionToolbarHelper.sort(items);

            // keep only enabled items that are not already on the toolbar; the settings item is left out
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isEnabled() || items.get(i).isActive()
                        || items.get(i).id == 15) {
                    items.remove(i);
                    // The index is stepped back after a removal, so the element that shifted into
                    // the freed slot is also checked.
                    i--;
                }
            }


            for (int i = 0; i < items.size(); i++) {
                // Each item goes into group FIRST, with its sorted position as its order.
                optionsMenu.getMenu().add(Menu.FIRST, items.get(i).id, i, items.get(i).titleResourceId)
                        .setIcon(items.get(i).imageResourceId);
            }

            Helper.setForceShowIcon(optionsMenu);


        }

        optionsMenu.show();

    }

    /**
     * Dispatches on view id. Clicking the ad card records the request and then closes the card.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == optionsButton.getId()) {
            showWindowOptions();
        } else if (view.getId() == resizeButton.getId()) {
            resizeWindow();
        } else if (view.getId() == closeButton.getId()) {
            closeWindow();
        } else if (view.getId() == appAdsLayout.getId()) {
            appAdsLayout.request();
            appAdsLayout.close();
        } else if (view.getId() == appAdsInfoButton.getId()) {
            showAppAdsInfo();
        } else if (view.getId() == categoryLayout.getId()) {

            showCategoryItems();

        }


    }

    /**
     * Hands the entry's category to the host for listing and then closes this panel. It does
     * nothing without a category or host.
     */
    public void showCategoryItems() {
        if (dictItem != null && dictItem.categoryItem != null) {
            CategoryItem categoryItem = dictItem.categoryItem;
            if (componentBox != null) {
                componentBox.showCategoryItems(categoryItem);
                closeWindow();
            }
        }
    }

    /**
     * A bookmark for the shown entry is inserted at the front, creating the list if needed.
     * updateToolBarBookmark then shows that newest bookmark's color.
     */
    @Override
    public void addBookmarkItem(int senderId, BookmarkItem bookmarkItem) {
        if (getFragmentId() == senderId) {
            return;
        }
        if (dictItem != null && ((DictItem) bookmarkItem.item).id == dictItem.id) {
            if (dictItem.bookmarkList == null) {
                dictItem.bookmarkList = new ArrayList<>();
            }
            dictItem.bookmarkList.add(0, bookmarkItem.bookmark);
            updateToolBarBookmark();
        }
    }

    /**
     * Drops the shown entry's bookmark list whenever another screen clears bookmark items,
     * whatever entry it came from.
     */
    @Override
    public void clearBookmarkItems(int senderId) {
        if (senderId == getFragmentId()) {
            return;
        }

        if (dictItem != null) {
            if (dictItem.bookmarkList != null) {
                dictItem.bookmarkList.clear();
                dictItem.bookmarkList = null;
            }
            updateToolBarBookmark();
        }


    }

    /**
     * A Bookmark built from the id serves as the lookup key, so contains and remove match through
     * Bookmark's equals. Only the shown entry is affected.
     */
    @Override
    public void deleteBookmarkItem(int senderId, int bookmarkId, int dictItemId) {
        if (getFragmentId() == senderId) {
            return;
        }

        if (dictItem != null && dictItem.id == dictItemId) {
            if (dictItem.bookmarkList != null && dictItem.bookmarkList.contains(new Bookmark((float) bookmarkId))) {
                dictItem.bookmarkList.remove(new Bookmark((float) bookmarkId));
                updateToolBarBookmark();
            }
        }

    }

    /**
     * Same effect as clearBookmarkItems: the list is cleared and set to null for the shown entry.
     */
    @Override
    public void clearBookmarks(int senderId) {
        if (senderId == getFragmentId()) {
            return;
        }

        if (dictItem != null) {
            if (dictItem.bookmarkList != null) {
                dictItem.bookmarkList.clear();
                dictItem.bookmarkList = null;
            }
            updateToolBarBookmark();
        }
    }

    /**
     * Marks the shown entry as a favorite only when the ids match, then redraws the toolbar.
     */
    @Override
    public void addFavorite(int senderId, DictItem dictItem) {
        if (getFragmentId() == senderId) {
            return;
        }

        if (this.dictItem != null && this.dictItem.id == dictItem.id) {
            this.dictItem.favorite = 1;
            if (favoriteToolbarItem != null) {
                favoriteToolbarItem.setState(true);
            }
            if (toolbarAdapter != null) {
                toolbarAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unmarks the shown entry only when its id matches, then redraws the toolbar.
     */
    @Override
    public void deleteFavorite(int senderId, int dictItemId) {
        if (getFragmentId() == senderId) {
            return;
        }

        if (this.dictItem != null && this.dictItem.id == dictItemId) {
            this.dictItem.favorite = 0;
            if (favoriteToolbarItem != null) {
                favoriteToolbarItem.setState(false);
            }
            if (toolbarAdapter != null) {
                toolbarAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike the per-entry events, this clears the favorite flag whichever entry is shown.
     */
    @Override
    public void clearFavorites(int senderId) {
        if (senderId == getFragmentId()) {
            return;
        }

        if (dictItem != null) {
            dictItem.favorite = 0;
        }

        if (favoriteToolbarItem != null) {
            favoriteToolbarItem.setState(false);
        }

        if (toolbarAdapter != null) {
            toolbarAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Editor outcomes rebuild this view and then forward the entry to the host with this
     * fragment's id, so its own itemDescription overrides ignore the echo.
     */
    @Override
    public void itemUpdated(DictItem dictItem) {
        reload();
        if (componentBox != null)
            componentBox.itemDescriptionUpdated(getFragmentId(), dictItem);
    }

    @Override
    public void itemEdited(DictItem dictItem) {
        reload();
        if (componentBox != null)
            componentBox.itemDescriptionEdited(getFragmentId(), dictItem);
    }

    @Override
    public void itemRestored(DictItem dictItem) {
        reload();
        if (componentBox != null)
            componentBox.itemDescriptionRestored(getFragmentId(), dictItem);
    }

    /**
     * A deletion is only forwarded; this view is not reloaded.
     */
    @Override
    public void itemDeleted(int id) {
        if (componentBox != null)
            componentBox.itemDeleted(getFragmentId(), id);
    }

    /**
     * Changes from other screens rebuild the view. Events from this fragment, or with no entry,
     * are ignored.
     */
    @Override
    public void itemDescriptionUpdated(int senderId, DictItem dictItem) {
        if (getFragmentId() == senderId || dictItem == null) {
            return;
        }

        reload();
    }

    @Override
    public void itemDescriptionEdited(int senderId, DictItem dictItem) {
        if (getFragmentId() == senderId || dictItem == null) {
            return;
        }

        reload();
    }

    @Override
    public void itemDescriptionRestored(int senderId, DictItem dictItem) {
        if (getFragmentId() == senderId || dictItem == null) {
            return;
        }

        reload();
    }

    /**
     * Detaching and attaching this same instance, in two transactions, rebuilds its view without
     * running onCreate. The text and the spanned cache are cleared first so the body is loaded again.
     */
    private void reload() {

        // isReloading suppresses the slide-in and makes the resize rotation instant while the
        // detached view is rebuilt.
        descriptionView.setText("");
        spannedDescription = null;

        isReloading = true;

        getFragmentManager().beginTransaction().detach(this).commit();
        getFragmentManager().beginTransaction().attach(this).commit();

    }

    /**
     * Fades the view out and slides it 400 px to the right over 200 ms, the reverse of the entry
     * slide-in. The caller's listener is attached to the set, so it can remove the fragment when
     * the animation ends.
     */
    public void removeFragmentWithAnimation(Animator.AnimatorListener animatorListener) {

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(getView(), "alpha", 1, 0);
        animatorSet.setDuration(200);
        animatorSet.addListener(animatorListener);

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(getView(), "translationX", 0, 400);


        animatorSet.play(objectAnimator1).with(objectAnimator2);
        animatorSet.start();
    }

    /**
     * Rotates the resize arrow from 0 to 180 degrees. onMinimize continues from 180 to 360, so
     * repeated toggles always turn the same way.
     */
    public void onMaximize() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(resizeButton, "rotation", 0, 180);
        objectAnimator.setDuration(isReloading ? 0 : 500);
        objectAnimator.start();
    }

    public void onMinimize() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(resizeButton, "rotation", 180, 360);
        objectAnimator.setDuration(isReloading ? 0 : 500);
        objectAnimator.start();
    }

    /**
     * The hidden anchor is placed at the touch point plus the text view's offset inside the
     * fragment root. Example: a touch at (40,120), the text view at window position (16,300) and
     * the root at (0,200) give a translation of (56,220).
     */
    public void smartSearch(final String selectText, final MenuItem item) {


        int[] parentCoordinates = new int[2];
        int[] textViewCoordination = new int[2];

        getView().getLocationInWindow(parentCoordinates);
        descriptionView.getLocationInWindow(textViewCoordination);

        Point point = new Point(0, 0);

        if (lastUpTouchPoint != null) {
            point = lastUpTouchPoint;
        } else if (lastDownTouchPoint != null) {
            point = lastDownTouchPoint;
        }


        hiddenButton.setTranslationX((point.x + (textViewCoordination[0] - parentCoordinates[0])));
        hiddenButton.setTranslationY((point.y + (textViewCoordination[1] - parentCoordinates[1])));

        // Hyphens become spaces before cleaning, and only the first word is searched. For example,
        // well-known becomes well known and then the keyword well.
        final String searchText = Helper.clearNonAlpa(selectText.trim().replace("-", " ").trim(), getActivity()).trim();
        if (searchText.isEmpty()) return;
        String mainKeyText;
        int index = searchText.indexOf(" ");
        if (index > 0) {
            mainKeyText = searchText.substring(0, index);
        } else {
            mainKeyText = searchText;
        }

        final String keyword = mainKeyText;

        smartSearchListener = new SmartSearchListener() {
            @Override
            public void onResult(List<DictItem> items, String name, DictItem second) {
                // An exact title match from the untrimmed search opens that entry directly,
                // skipping the popup.
                if (second != null) {
                    if (componentBox != null) {
                        spannedDescription = null;
                        componentBox.showDescriptionTransitionFragment(second.id);
                    }
                    return;
                }

                String first = name;


                // Retries stop once the trimmed word is at or below the minimum length and shorter
                // than the keyword. A keyword that starts at or below the minimum still gets its
                // untrimmed search.
                if (first.length() <= Configuration.SMART_SEARCH_MIN_SEARCH_WORD_LENGHT
                        && first.length() != keyword.length()) {
                    if (getContext() != null)
                        Toast.makeText(getContext(),
                                R.string.no_result_for_search, Toast.LENGTH_SHORT).show();
                } else {

                    // Matches open in a popup anchored at the hidden button. With no matches, the
                    // keyword is trimmed one character further, so for running the searches go
                    // running, runnin, runni and so on until results appear or the length limit
                    // stops them.
                    if (items.size() > 0) {
                        final PopupMenu popupMenu = new PopupMenu(getActivity(), hiddenButton);
                        for (int i = 0; i < items.size(); i++) {
                            DictItem resultItem = items.get(i);
                            popupMenu.getMenu().add(Menu.FIRST, resultItem.id, i, resultItem.title);
                        }
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if (componentBox != null) {
                                    spannedDescription = null;
                                    componentBox.showDescriptionTransitionFragment(item.getItemId());
                                }

                                return true;
                            }
                        });
                        popupMenu.show();
                    } else {
                        // retry with the keyword shortened by one more character
                        getSmartSearch(keyword, keyword.length() - first.length() + 1, smartSearchListener);
                    }
                }

            }
        };


        // The first search drops nothing, which also lets it try an exact title match.
        getSmartSearch(keyword, 0, smartSearchListener);
    }

    /**
     * Drops minus trailing characters, so running with minus 2 searches runni. Only the untrimmed
     * call tries an exact title; the prefix search runs only when that finds nothing. Results
     * reach the listener on the UI thread unless the task was cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    public void getSmartSearch(final String selectedText,
                               final int minus,
                               final SmartSearchListener listener) {
        new AsyncTask<String, String, String>() {
            String searchText;
            List<DictItem> items;
            DictItem second;

            @Override
            protected String doInBackground(String... strings) {

                searchText = selectedText.substring(0, selectedText.length() - minus);


                if (isCancelled()) return null;

                if (minus == 0) {
                    second = databaseHelper
                            .getItem(selectedText, false, false);
                }

                if (second == null) {

                    items = databaseHelper
                            .getSmartSearchItems(Helper.clearSearhText(searchText, getActivity()));

                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (isCancelled()) return;
                listener.onResult(items, searchText, second);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Removes one bookmark from the shown entry, matching it by id through Bookmark's equals.
     */
    @Override
    public void clearBookmarkItems(int senderId, int bookmarkId) {
        if (getFragmentId() == senderId) {
            return;
        }

        if (dictItem != null) {
            if (dictItem.bookmarkList != null
                    && dictItem.bookmarkList.contains(new Bookmark((float) bookmarkId))) {
                dictItem.bookmarkList.remove(new Bookmark((float) bookmarkId));
                updateToolBarBookmark();
            }
        }
    }

    /**
     * Copies color, title and creation date into the held bookmark found by equals, so the toolbar
     * reflects the edit without reloading.
     */
    @Override
    public void updateBookmark(int senderId, Bookmark bookmark) {
        if (getFragmentId() == senderId) {
            return;
        }

        if (dictItem != null) {
            if (dictItem.bookmarkList != null) {
                int index = dictItem.bookmarkList.indexOf(bookmark);
                if (index > -1) {
                    dictItem.bookmarkList.get(index).color = bookmark.color;
                    dictItem.bookmarkList.get(index).title = bookmark.title;
                    dictItem.bookmarkList.get(index).createDate = bookmark.createDate;
                    updateToolBarBookmark();
                }
            }
        }
    }

    /**
     * Removes by index after looking the bookmark up by id. A bookmark that is not in the list
     * leaves it unchanged.
     */
    @Override
    public void removeBookmark(int senderId, int bookmarkId) {
        if (getFragmentId() == senderId) {
            return;
        }

        if (dictItem != null) {
            if (dictItem.bookmarkList != null) {
                int index = dictItem.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
                if (index > -1) {
                    dictItem.bookmarkList.remove(index);
                    updateToolBarBookmark();
                }
            }
        }
    }

    /**
     * Skips the update when the bookmark item, entry, list or adapter is missing. An empty list
     * turns the item off. Otherwise it shows the count and the first bookmark's color, for example
     * setState(3, red) for three bookmarks where the newest is red.
     */
    public void updateToolBarBookmark() {

        if (bookmarkToolbarItem == null || dictItem == null
                || dictItem.bookmarkList == null
                || toolbarAdapter == null) return;

        if (dictItem.bookmarkList.size() == 0) {
            bookmarkToolbarItem.setState(false);
        } else {
            bookmarkToolbarItem.setState(
                    dictItem.bookmarkList.size(),
                    dictItem.bookmarkList.get(0).color);
        }

        toolbarAdapter.notifyDataSetChanged();
    }

    /**
     * Reports whether the shared engine is speaking; with no engine it reports false.
     */
    @Override
    public boolean checkTtsRunning() {
        if (speechEngine == null)
            return false;
        return speechEngine.isSpeaking();
    }

    /**
     * Closes any open selection menu, then refreshes the favorite, bookmark and note state. The
     * text appearance is reapplied only when no custom size is saved.
     */
    @Override
    public void updateViews() {
        if (styleCallback != null) {
            styleCallback.finish();
        }

        if (dictItem != null && favoriteToolbarItem != null && toolbarAdapter != null) {
            favoriteToolbarItem.setState(dictItem.favorite == 1);
            toolbarAdapter.notifyDataSetChanged();
            updateToolBarBookmark();
            updateNote();

            if (descriptionView != null) {
                // The text colors are saved before the appearance is reapplied and restored
                // afterwards, because setTextAppearance also sets the text color.
                ColorStateList textColors = descriptionView.getTextColors();
                if (Configuration.getDescriptionTextSize(getActivity()) < 0) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        descriptionView.setTextAppearance(Configuration.getTextAppearance(getActivity()));
                    } else {
                        descriptionView.setTextAppearance(
                                getActivity(),
                                Configuration.getTextAppearance(getActivity())
                        );
                    }
                }
                descriptionView.setTextColor(textColors);
            }
        }
    }

    /**
     * Page visibility key 8 controls whether notes are displayed. Position 0 puts the note above
     * the description and any other value below it. Hidden or absent notes also get their text
     * cleared.
     */
    public void updateNote() {
        if (noteToolbarItem != null) {
            noteToolbarItem.setState(noteItem != null, getContext());
        }

        if (toolbarAdapter != null) {
            toolbarAdapter.notifyDataSetChanged();
        }


        if (Configuration.getPageVisibility(getContext(), 8)) {
            if (noteItem != null) {
                if (noteItem.getPosition() == 0) {
                    noteTopLayout.setVisibility(View.VISIBLE);
                    noteBottomLayout.setVisibility(View.GONE);
                    noteTopTextView.setText(noteItem.getNote());
                } else {
                    noteTopLayout.setVisibility(View.GONE);
                    noteBottomLayout.setVisibility(View.VISIBLE);
                    noteBottomTextView.setText(noteItem.getNote());
                }
            } else {
                noteTopLayout.setVisibility(View.GONE);
                noteBottomLayout.setVisibility(View.GONE);
                noteTopTextView.setText("");
                noteBottomTextView.setText("");
            }
        } else {
            noteTopLayout.setVisibility(View.GONE);
            noteBottomLayout.setVisibility(View.GONE);
            noteTopTextView.setText("");
            noteBottomTextView.setText("");
        }
    }

    @Override
    public void noteAdded(NoteItem note) {
        // The note is linked back to the shown entry before it is forwarded, so other screens can
        // match it by entry id.
        noteItem = note;
        noteItem.dictItem = dictItem;
        updateNote();
        if (componentBox != null) {
            componentBox.noteAdded(getFragmentId(), noteItem);
        }
    }

    @Override
    public void noteUpdated(NoteItem note) {
        noteItem = note;
        noteItem.dictItem = dictItem;
        updateNote();
        if (componentBox != null) {
            componentBox.noteUpdated(getFragmentId(), noteItem);
        }
    }

    @Override
    public void noteRemoved(NoteItem note) {
        // The host is told before the field is cleared, so it receives the note that was removed.
        if (componentBox != null) {
            componentBox.noteDeleted(getFragmentId(), noteItem);
        }
        noteItem = null;
        updateNote();
    }

    @Override
    public void noteDeleted(int senderId, NoteItem note) {
        if (getFragmentId() == senderId) {
            return;
        }

        // Only a note attached to the shown entry clears the local note.
        if (note == null || note.dictItem == null || dictItem == null
                || note.dictItem.id != dictItem.id) {
            return;
        }

        noteItem = null;
        updateNote();
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on either note box reopens the note editor. Returning false leaves the
        // event unconsumed.
        if (view.getId() == noteTopLayout.getId()) {
            showNoteDialog();
        } else if (view.getId() == noteBottomLayout.getId()) {
            showNoteDialog();
        }
        return false;
    }

    /**
     * Clears the local note whenever another screen clears all notes.
     */
    @Override
    public void clearNotes(int senderId) {
        if (senderId == getFragmentId()) {
            return;
        }

        if (noteItem != null) {
            noteItem = null;
        }
        updateNote();
    }

    /**
     * Runs once the host's panel animation finishes. It copies every span with its bounds and
     * flags, then publishes the cached text in slices of at most 1000 characters, 100 ms apart.
     * Each slice is rebuilt with its clipped spans on the UI thread and set or appended to the
     * view. If nothing has been converted yet, it logs an error and shows nothing.
     */
    @Override
    public void descriptionViewAnimationFinished() {

        isAnimationFinished = true;

        new AsyncTask<String, Integer, Void>() {

            List<SpanHolder> spanHolders = new ArrayList<>();

            @Override
            protected Void doInBackground(String... strings) {

                if (spannedDescription == null) {
                    AnalyticHelper.logEvent(
                            AnalyticHelper.CATEGORY.ERROR,
                            "spannable string is null",
                            getContext());
                    return null;
                }

                Object[] spans =
                        spannedDescription.getSpans(0, spannedDescription.length(), Object.class);

                for (Object span : spans) {
                    int start = spannedDescription.getSpanStart(span);
                    int end = spannedDescription.getSpanEnd(span);
                    int flag = spannedDescription.getSpanFlags(span);

                    // Span positions are clamped to the text bounds before being stored.
                    if (start < 0)
                        start = 0;
                    if (end > spannedDescription.length())
                        end = spannedDescription.length();

                    spanHolders.add(new SpanHolder(start, end, flag, span));
                }

                // Example for 2500 characters: ranges 0–1000 and 1000–2000 are published, with a
                // pause after each, and then the remainder 2000–2500, after which the count
                // reaches zero and the loop ends. The third value is always the chunk size of
                // 1000.
                int j = spannedDescription.length();
                int index = 0;

                // publish the text in chunks of 1000 characters
                while (j > 0) {

                    if (isCancelled()) break;

                    if (j / 1000 > 0) {
                        publishProgress(index * 1000, (index * 1000) + 1000, 1000);
                        index++;
                        j -= 1000;

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else if (j % 1000 > 0) {
                        int val = (j % 1000);
                        publishProgress(index * 1000, (index * 1000) + val, 1000);

                        j -= val;
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                int startIndex = Integer.parseInt(String.valueOf(values[0]));
                int endIndex = Integer.parseInt(String.valueOf(values[1]));
                int max = Integer.parseInt(String.valueOf(values[2]));

                if (getActivity() == null) {
                    cancel(true);
                    return;
                }

                // If the cached text has been cleared, for example by navigation, the update waits
                // half a second once and gives up if it is still null.
                if (spannedDescription == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (spannedDescription == null) return;

                // Each slice starts as plain text, and only spans overlapping it are reattached.
                SpannableStringBuilder part = new SpannableStringBuilder(
                        spannedDescription.subSequence(startIndex, endIndex).toString()
                );


                for (SpanHolder spanHolder : spanHolders) {

                    // Spans are clipped to the slice and shifted to slice-local offsets. A span at
                    // 950–1050 lands at 950–1000 in the first slice and at 0–50 in the second.
                    int x = Math.max(startIndex, spanHolder.start);
                    int y = Math.min(endIndex, spanHolder.end);

                    if (y > x) {

                        // The class name is taken from the span's toString up to the @ sign.
                        // Strikethrough, style, underline and plain ClickableSpan are recreated,
                        // while any other span object is reused with flags 0.
                        String classname = spanHolder.span.toString();
                        if (classname.contains("@")) {
                            classname = classname.substring(0, classname.indexOf("@"));
                        }

                        switch (classname) {
                            case "android.text.style.StrikethroughSpan":
                                try {
                                    part.setSpan(new StrikethroughSpan(),
                                            x - startIndex,
                                            y - startIndex,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                } catch (Exception e) {
                                }
                                break;
                            case "android.text.style.StyleSpan":
                                StyleSpan styleSpan = (StyleSpan) spanHolder.span;
                                try {
                                    part.setSpan(
                                            new StyleSpan(styleSpan.getStyle()),
                                            x - startIndex,
                                            y - startIndex,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                } catch (Exception e) {

                                }
                                break;
                            case "android.text.style.UnderlineSpan":
                                try {
                                    part.setSpan(new UnderlineSpan(),
                                            x - startIndex,
                                            y - startIndex,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                } catch (Exception e) {

                                }
                                break;
                            case "android.text.style.ClickableSpan":
                                final ClickableSpan clickableSpan = (ClickableSpan) spanHolder.span;
                                // A new ClickableSpan wraps the original and delegates clicks to
                                // it, so link behaviour is kept in each slice.
                                ClickableSpan clickableSpanNewInstance = new ClickableSpan() {
                                    @Override
                                    public void onClick(View view) {
                                        clickableSpan.onClick(view);
                                    }
                                };
                                try {
                                    part.setSpan(
                                            clickableSpanNewInstance,
                                            x - startIndex,
                                            y - startIndex,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                    );
                                } catch (Exception e) {

                                }
                                break;
                            default:
                                try {
                                    part.setSpan(spanHolder.span,
                                            x - startIndex,
                                            y - startIndex,
                                            0
                                    );
                                } catch (Exception e) {

                                }
                        }

                    }

                }

                try {
                    // The first slice replaces whatever the view shows; later slices are appended.
                    if (startIndex == 0) descriptionView.setText(part); else descriptionView.append(part);
                } catch (Exception e) {
                    e.printStackTrace();

                    AnalyticHelper.logEvent(
                            AnalyticHelper.CATEGORY.ERROR,
                            "spanned error",
                            getContext());
                }

                // The fade-in runs only when the first slice ends before 1000, meaning the whole
                // text is shorter than one chunk. For 600 characters the view fades in over 250 ms
                // while moving up 2 px; for 2500 it does not.
                if (startIndex == 0 && endIndex < max) {

                    descriptionView.setAlpha(0);

                    final AnimatorSet animatorSet = new AnimatorSet();


                    ObjectAnimator lang1Animator = ObjectAnimator.ofFloat(
                            descriptionView,
                            "translationY",
                            2,
                            0
                    );

                    animatorSet.play(ObjectAnimator.ofFloat(
                            descriptionView,
                            "alpha",
                            0, 1)
                    )
                            .with(lang1Animator);

                    animatorSet.setDuration(250);
                    animatorSet.start();


                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * name is the search text actually used, possibly trimmed. second is an exact title match, and
     * when it is non-null it takes priority over the item list.
     */
    interface SmartSearchListener {
        void onResult(List<DictItem> items, String name, DictItem second);
    }


    /**
     * Static fields shared across instances, overwritten by each onCreateView with the latest
     * activity and description view.
     */
    private static class PageDescriptionHolder {
        static TextView textView;
        static Activity activity;
    }
}
