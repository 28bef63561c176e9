/*
 * Shows a splash screen with a progress bar while a DatabaseHelper task prepares the data file,
 * then tells the listener it may launch. onCreateView either starts that task with this fragment
 * as its callback, or, if a task is already running, refills the bar from static fields that the
 * callbacks keep current. The task reports through onStart, setMessage and onProgressUpdate, then
 * ends with onEnd or onErrorOccurred. onEnd shortens the delay and calls onCompleted, which posts
 * the launch after SPLASH_TIME_OUT milliseconds. Progress values and several views are static, so
 * they outlive a recreated view and are shared by every instance in the process.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;

public class SplashFragment extends Fragment implements DatabaseHelper.OnDataBaseLoadListener {

    public interface Listener {
        public void onReadyToLaunch();
    }

    public Listener listener;
    /**
     * Delay in milliseconds before launch. onEnd lowers it to 50, or 0 under test, and because it
     * is static the lowered value stays for later instances in the same process.
     */
    private static int SPLASH_TIME_OUT = 1200;

    boolean activityStarted;
    LinearLayout mainLayout;
    LinearLayout progressBarLayout;
    /**
     * These static views are reassigned each time onCreateView inflates a layout, so callbacks
     * always write to the newest view.
     */
    static ProgressBar progressBar;
    TextView progressTitleView;
    TextView progressMessageView;
    static TextView progressValue1View;
    static TextView progressValue2View;
    TextView appTitleView;
    static Activity activity;
    /**
     * Written by the task callbacks and read back at onCreateView, so a rebuilt view can show
     * where a running task has got to.
     */
    public static String progressMessage;
    public static int currentProgress;
    public static int progressBarMax;
    public static String currentProgressValue_1;
    public static String currentProgressValue_2;

    public static boolean launchRequested;

    public static long fileSize;
    public static String displaySize;

    public SplashFragment() {
        // Required empty public constructor
    }

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        return fragment;
    }

    @Override
    public int getCurrentProgress() {
        return currentProgress;
    }

    @Override
    public int getMaxSize() {
        return progressBarMax;
    }

    @Override
    public String getMessage() {
        return progressMessage;
    }

    @Override
    public String getProgressValue_1() {
        return currentProgressValue_1;
    }

    @Override
    public String getProgressValue_2() {
        return currentProgressValue_2;
    }

    @Override
    public void onCanceled() {
    }

    @Override
    public void onCompleted() {
        // startActivity runs only if a listener is set, but launchRequested becomes true either
        // way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!activityStarted) {
                    if(listener != null)
                        listener.onReadyToLaunch();
                }
                launchRequested = true;
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, and so its listener, across activity recreation, so the
        // delayed launch runnable still reaches the same listener.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_splashscreen_fragment, container, false);

        activity = getActivity();

        activityStarted = false;
        // Cleared with each new view; only the delayed runnable in onCompleted sets it true again.
        launchRequested = false;
        mainLayout = view.findViewById(R.id.splash_screen_main_layout);

        progressBarLayout = view.findViewById(R.id.ss_progressbar_layout);
        progressBar = view.findViewById(R.id.ss_progressbar);
        progressTitleView = view.findViewById(R.id.ss_progress_title);
        progressMessageView = view.findViewById(R.id.ss_progress_message);
        progressValue1View = view.findViewById(R.id.ss_progress_value_1);
        progressValue2View = view.findViewById(R.id.ss_progress_value_2);
        appTitleView = view.findViewById(R.id.ss_app_title);

        Drawable progressDrawable = getResources().getDrawable(R.drawable.progressbar_bg);
        progressBar.setProgressDrawable(progressDrawable);

        mainLayout.setBackgroundColor(Configuration.getPrimaryColor(getActivity()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Configuration.getPrimaryDarkColor(getActivity()));
        }

        getActivity().getFilesDir();
        // Needs three times the decompressed size free. For example, a 100,000,000-byte file needs
        // 300,000,000 bytes available. If there is less, only an analytics event is logged and
        // loading still goes ahead.
        long size = Long.parseLong(getResources().getString(R.string.datafile_decompressed_size));
        if( (size * 3)  > Configuration.getAvailableInternalMemorySize() ){
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.ERROR, "no free space", getContext());
        }

        // When a task is already running, this draws the bar from the stored values instead of
        // starting a second task. The null check keeps Html.fromHtml from being called before any
        // message has arrived.
        if (DatabaseHelper.isTaskIsRunning) {
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.setMax(getMaxSize());
            progressMessageView.setText(getMessage() != null ? Html.fromHtml(getMessage()) : null);
            progressValue1View.setText(getProgressValue_1());
            progressValue2View.setText(getProgressValue_2());
            progressBar.setProgress(getCurrentProgress());
        }

        // Starts the load only when none is running, with this fragment receiving the callbacks.
        if (!DatabaseHelper.isTaskIsRunning) {
            DatabaseHelper.newInstance(getActivity(), this);
        }

        return view;
    }

    @Override
    public void onEnd() {
        // Once loading has finished, the splash waits only briefly before onCompleted posts the
        // launch.
        SPLASH_TIME_OUT = 50;

        if (Configuration.isRunningTest())
            SPLASH_TIME_OUT = 0;

        onCompleted();
    }

    @Override
    public void onErrorOccurred(final int error) {
        int resId;

        // Code 1 means no free space; every other code gets the generic copy-error text. Both
        // branches log an analytics event.
        switch(error){
            case 1: // no free space
                resId = R.string.database_file_copying_result_no_space;
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.ERROR, "no free space", getContext());
                break;
            default:
                resId = R.string.database_file_copying_result_error;
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.ERROR, "unknown error", getContext());
                break;
        }

        // The dialog cannot be cancelled, so its button, which finishes the activity, is the only
        // way out.
        new AlertDialog.Builder(getContext())
                .setMessage(resId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onProgressUpdate(long size, long currentProgress) {
        // The first argument is used as the percentage and the second as the byte count. For
        // example, 42 and 2,097,152 give "42%" and "2.0 mb / " followed by displaySize.
        float sz = (float)currentProgress/1024;
        String unit;
        if(sz < 1024) {
            // The value is truncated, not rounded, to two decimals in kb or one in mb. For
            // example, 2,097,152 bytes gives 2048.0, then 2.0, shown as "2.0 mb".
            sz = (int)(sz * 100) / (float) 100;
            unit = "kb";
        }else{
            sz = (int)((sz / 1024) * 10) / (float) 10;
            unit = "mb";
        }
        currentProgressValue_1 = (int)size + "%";
        currentProgressValue_2 = sz + " " + unit + " / " + displaySize;
        // The parameter shadows the static field, so this.currentProgress is needed. It stores the
        // percentage, not the byte count.
        this.currentProgress = (int)size;
        progressValue1View.setText(currentProgressValue_1);
        progressValue2View.setText(currentProgressValue_2);
        progressBar.setProgress(this.currentProgress);
    }

    @Override
    public void onStart(long fileSize, int maxSize) {
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBarMax = maxSize;
        this.fileSize = fileSize;
        progressBar.setMax(progressBarMax);
        progressValue1View.setText("0%");

        // The same kb/mb formatting as in onProgressUpdate. For example, 512,000 bytes shows as
        // "500.0 kb".
        float sz = (float)fileSize/1024;
        String unit;
        if(sz < 1024) {
            sz = (int)(sz * 100) / (float) 100;
            unit = "kb";
        }else{
            sz = (int)((sz / 1024) * 10) / (float) 10;
            unit = "mb";
        }
        // This total is the right-hand part of the second label in onProgressUpdate. If no onStart
        // has run first in the process, that label ends in "null".
        displaySize = sz + " " + unit;
    }

    @Override
    public void setMessage(String message) {
        this.progressMessage = message;
        progressMessageView.setText(Html.fromHtml(message));
    }
}
