/*
 * Shows a titleless, full-width dialog that offers an update. The type passed to newInstance
 * selects the version-update layout or the full-update layout. Each button's click runs its action
 * and then logs a matching analytics event. Backup opens the settings screen, install and update
 * open a download link, uninstall asks to remove this app, and "not now" closes the dialog.
 * LiveController decides the link and whether the dialog can be dismissed.
 */
package com.bravolor.mainmodel.helper.livecontroller;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.SettingActivity;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;

public class PageLiveController extends DialogFragment implements View.OnClickListener{

    public static final String TAG = "page_live_controller";

    /**
     * The values stored under TYPE. Any other value, including the 0 left when no arguments exist,
     * hides both update layouts.
     */
    public static final int TYPE_VERSION_UPDATE = 1;
    public static final int TYPE_FULL_UPDATE = 2;

    private static final String TYPE = "update_type";

    private int type;

    /**
     * Backup only opens SettingActivity; it does not wait for a backup before the other buttons
     * can be used.
     */
    private void backup() {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the URL from LiveController when there is one, otherwise the store details page built
     * from the live package id. If no app can handle the view intent, the exception is swallowed
     * so the click does nothing instead of crashing.
     */
    private void install() {

        String link = LiveController.getLiveUrl(getContext());

        if (link == null) {
            link = "https://play.google.com/store/apps/details?id=" + LiveController.getLivePackageId(getContext());
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException anfe) {
        }

    }

    /**
     * The type goes into the fragment arguments rather than a field, so it is restored when the
     * system recreates the fragment.
     */
    public static PageLiveController newInstance(int type) {
        PageLiveController pageLiveController = new PageLiveController();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        pageLiveController.setArguments(args);
        return pageLiveController;
    }

    /**
     * Builds a package: URI for this app's own package name and asks the system to uninstall it.
     * Any failure is printed and ignored.
     */
    private void uninstall() {
        try {
            Uri packageURI = Uri.parse("package:" + getContext().getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
            startActivity(uninstallIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same link choice and the same silent failure as install().
     */
    private void update() {

        String link = LiveController.getLiveUrl(getContext());

        if (link == null) {
            link = "https://play.google.com/store/apps/details?id=" + LiveController.getLivePackageId(getContext());
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Each known button runs its action and then logs its own event; clicks on other views are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backup) {
            backup();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.LIVE_CONTROLLER, AnalyticHelper.ACTION.BACKUP, getContext());
        } else if (view.getId() == R.id.install) {
            install();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.LIVE_CONTROLLER, AnalyticHelper.ACTION.INSTALL, getContext());
        } else if (view.getId() == R.id.uninstall) {
            uninstall();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.LIVE_CONTROLLER, AnalyticHelper.ACTION.UNINSTALL, getContext());
        } else if (view.getId() == R.id.update) {
            update();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.LIVE_CONTROLLER, AnalyticHelper.ACTION.UPDATE, getContext());
        } else if (view.getId() == R.id.not_now) {
            dismiss();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.LIVE_CONTROLLER, AnalyticHelper.ACTION.SKIP, getContext());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            type = getArguments().getInt(TYPE);
        }
        super.onCreate(savedInstanceState);
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.LIVE_CONTROLLER, AnalyticHelper.ACTION.OPEN, getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated without a parent and set directly as the Dialog's content.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.live_controller, null);
        v.findViewById(R.id.backup).setOnClickListener(this);
        v.findViewById(R.id.install).setOnClickListener(this);
        v.findViewById(R.id.uninstall).setOnClickListener(this);
        v.findViewById(R.id.update).setOnClickListener(this);
        v.findViewById(R.id.not_now).setOnClickListener(this);
        v.findViewById(R.id.full_update_layout).setVisibility(type == TYPE_FULL_UPDATE ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.version_update_layout).setVisibility(type == TYPE_VERSION_UPDATE ? View.VISIBLE : View.GONE);
        // When backup is not supported, the button and its label stay visible but disabled.
        if (!Configuration.isSupportBackup(getContext())) {
            v.findViewById(R.id.backup).setEnabled(false);
            v.findViewById(R.id.backup_text).setEnabled(false);
        }
        // The same cancelable flag both shows "not now" and allows dismissal by touching outside,
        // so a dialog that cannot be cancelled offers neither.
        v.findViewById(R.id.not_now).setVisibility(LiveController.isCancelable(getContext()) ? View.VISIBLE : View.GONE);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(LiveController.isCancelable(getContext()));
        // The layout is set after setContentView so the width spans the screen and the height
        // wraps the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

}
