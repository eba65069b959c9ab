/*
 * Shows a confirmation dialog with a title, a message and confirm and cancel buttons. Each button
 * reports to OnDialogRequestListener and then closes the dialog. Title and message go into the
 * arguments bundle and are read in onCreate. The listener is held only in a field that newInstance
 * sets.
 */
package it.agi.android.agiproducer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import it.agi.android.agiproducer.R;

public class DialogRequestFragment extends DialogFragment {

    private String title;
    private String message;

    /**
     * Bundle keys written in newInstance and read in onCreate.
     */
    public static final String ARG_TITLE = "DialogErrorFragment.ARG_TITLE";
    public static final String ARG_MESSAGE = "DialogErrorFragment.ARG_MESSAGE";

    /**
     * Every button click calls this without a null check.
     */
    private OnDialogRequestListener mListener;

    public static DialogRequestFragment newInstance(String title, String message, OnDialogRequestListener listener) {
        DialogRequestFragment fragment = new DialogRequestFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        fragment.setArguments(args);
        fragment.mListener = listener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the title and message stay null and the text views show empty text.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            message = getArguments().getString(ARG_MESSAGE);
        }


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_request, null);

        TextView title = (TextView) dialogView.findViewById(R.id.dialog_request_title);
        TextView message = (TextView) dialogView.findViewById(R.id.dialog_request_text);

        title.setText(this.title);
        message.setText(this.message);

        TextView confirm = (TextView) dialogView.findViewById(R.id.dialog_request_btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs while the dialog is still showing, and the dialog is dismissed
                // afterwards.
                mListener.onConfirmed();
                getDialog().dismiss();
            }
        });

        TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_request_btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the cancel choice first, then cancels the dialog, which also dismisses
                // it.
                mListener.onCanceled();
                getDialog().cancel();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Exactly one of these two methods runs for each button press.
     */
    public interface OnDialogRequestListener {
        void onConfirmed();
        void onCanceled();
    }
}
