/*
 * Shows a bare dialog built on the export layout, with only the close button wired up. Tapping the
 * close button dismisses the dialog, and onResume pops it in with an overshoot scale. onCreate
 * makes a database helper and starts a GetItemsAsysn before calling the base setup. The dialog
 * itself is built in onCreateDialog, which sets the closeButton field that onClick and onResume
 * read.
 */
package com.bravolor.mainmodel.pages;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

public class DialogTemple extends DialogFragment implements View.OnClickListener {
    interface Listener {
        void onAcceptedEvent();
    }

    private Listener listener;
    public static String KEY_ACTION_TYPE = "action_type";
    public static String KEY_ID = "item_key_id";
    ImageView closeButton;
    public String text = "";
    DatabaseHelper databaseHelper;

    private void closeDialog() {
        getDialog().dismiss();
    }

    /**
     * Stores the ids under KEY_ID, the key onCreate reads.
     */
    public static DialogTemple newInstance(int[] ids) {
        DialogTemple addItem = new DialogTemple();
        Bundle bundle = new Bundle();
        bundle.putIntArray(KEY_ID, ids);
        addItem.setArguments(bundle);
        return addItem;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // closeButton is assigned in onCreateDialog, which runs before any click can reach this
        // handler.
        if (view.getId() == closeButton.getId()) closeDialog();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        if (getArguments() != null) {
            getArguments().getIntArray(KEY_ID);
        }

        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... strings) {

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

            }
        };
        // Runs once per onCreate, so a recreated fragment starts a new task.
        getItemsAsysn.execute("");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.export_dialog, null);
        closeButton = dialogView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        Dialog dialog = new Dialog(getActivity());
        // The title bar is removed before setContentView; the dialog closes on an outside touch
        // and gets a transparent background.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Animation animation;
        // The same 200 ms overshoot pop-in after a 400 ms delay that the export dialog uses for
        // its close button.
        animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setDuration(200);
        animation.setStartOffset(400);
        animation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if (closeButton != null) closeButton.startAnimation(animation);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
