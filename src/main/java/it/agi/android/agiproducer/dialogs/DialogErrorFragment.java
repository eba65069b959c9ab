/*
 * Shows an error dialog with a title, a message and one confirm button. Title and message go into
 * the arguments bundle and are read back in onCreate, so they survive recreation. The cancelable
 * flag and the optional listener are plain fields set only in newInstance. Pressing confirm
 * cancels the dialog and then calls listener.onDismiss when a listener was given.
 */
package it.agi.android.agiproducer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import it.agi.android.agiproducer.R;

public class DialogErrorFragment extends DialogFragment {

    public static final String ARG_TITLE = "DialogErrorFragment.ARG_TITLE";
    public static final String ARG_MESSAGE = "DialogErrorFragment.ARG_MESSAGE";

    private String title;
    private String message;
    /**
     * A fragment recreated by the system through its no-arg constructor leaves this at the Java
     * default of false.
     */
    private boolean cancelable;

    private OnDialogErrorListener listener;

    public static DialogErrorFragment newInstance(String title, String message) {
        // The short form makes the dialog cancelable and gives it no listener.
        return newInstance(title, message, true, null);
    }

    /**
     * Called after the confirm button has cancelled the dialog.
     */
    public interface OnDialogErrorListener {
        void onDismiss();
    }

    public static DialogErrorFragment newInstance(String title, String message, boolean cancelable, OnDialogErrorListener listener) {
        DialogErrorFragment fragment = new DialogErrorFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        fragment.setArguments(args);
        fragment.cancelable  = cancelable;
        if (listener != null) {
            fragment.listener = listener;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance, and then the
        // title and message stay null.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            message = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment.setCancelable decides whether the back key can close the shown dialog, so
        // it is applied before the dialog is built.
        setCancelable(cancelable);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_error, null);

        TextView title = (TextView) dialogView.findViewById(R.id.dialog_error_title);
        TextView message = (TextView) dialogView.findViewById(R.id.dialog_error_text);

        title.setText(this.title);
        message.setText(this.message);

        TextView confirm = (TextView) dialogView.findViewById(R.id.dialog_error_btn);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel also dismisses the dialog, and the listener is called afterwards.
                getDialog().cancel();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);

        return builder.create();
    }
}
