/*
 * Builds a progress dialog in code, with a spinner and a message text side by side in a horizontal
 * row, and lets the owner change the message while it shows. The title and message resource ids
 * travel in the arguments, so they survive recreation. Text given to setMessage is kept in a field
 * and pushed to the view whenever one exists. The cancel listener must be set before the dialog is
 * created, because onCreateDialog reads it only once.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A spinner with a title and a message that the running task can update. With a cancel
 * listener set it shows a Cancel button; it cannot be cancelled otherwise.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    private CharSequence message;
    private TextView messageView;
    private DialogInterface.OnClickListener cancelListener;

    /** messageId -1 shows no message until setMessage is called. */
    public static ProgressDialogFragment newInstance(int titleId, int messageId) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, titleId);
        args.putInt(MESSAGE, messageId);
        f.setArguments(args);
        // Not cancelable, so the back key and taps outside do not close it; only a dismiss call or
        // the Cancel button does.
        f.setCancelable(false);
        return f;
    }

    /** Dismisses the dialog unless the activity is gone or finishing; never throws. */
    public static void dismissSafely(DialogFragment dialog, Activity activity) {
        if (dialog == null || activity == null || activity.isFinishing())
            return;
        try {
            // dismissAllowingStateLoss also works after the activity has saved its state, where a
            // plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null)
            messageView.setText(message);
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 24 dp converted to pixels; at density 2.0 this gives 48 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getActivity()));
        messageView = new TextView(getActivity());
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        // A message set before the view existed wins over the argument; with messageId -1 and no
        // message set, the text view stays empty.
        if (message == null && getArguments().getInt(MESSAGE) != -1)
            message = getString(getArguments().getInt(MESSAGE));
        messageView.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(TITLE))
                .setView(layout);
        if (cancelListener != null)
            builder.setNegativeButton(android.R.string.cancel, cancelListener);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Drops the view reference, so setMessage calls made while no view exists only store the
        // text.
        messageView = null;
        super.onDestroyView();
    }
}
