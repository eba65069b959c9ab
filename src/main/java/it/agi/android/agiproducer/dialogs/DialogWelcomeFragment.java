/*
 * Welcome dialog with a trial button and a log-in button that report the user's choice to a
 * listener. newInstance stores the two flags in the arguments, and onCreate reads them back. The
 * trial button is shown only when asked for, and the message switches to the premium text for a
 * premium feature. Each button calls the listener first and then dismisses the dialog.
 */
package it.agi.android.agiproducer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import it.agi.android.agiproducer.R;

/**
 * Welcome / premium dialog: trial sign-up or log-in.
 */
public class DialogWelcomeFragment extends DialogFragment {

    private boolean showTrial;
    private boolean premiumFeature;

    public static final String ARG_SHOW_TRIAL = "DialogWelcomeFragment.ARG_SHOW_TRIAL";
    public static final String ARG_PREMIUM_FEATURE = "DialogWelcomeFragment.ARG_PREMIUM_FEATURE";

    /**
     * Held only in this field, not in the arguments, so it is lost when the system recreates the
     * fragment.
     */
    private OnDialogWelcomeListener mListener;

    public static DialogWelcomeFragment newInstance(boolean showTrial, OnDialogWelcomeListener listener) {
        // Uses the plain welcome text, because premiumFeature defaults to false.
        return newInstance(showTrial, false, listener);
    }

    public static DialogWelcomeFragment newInstance(boolean showTrial, boolean premiumFeature, OnDialogWelcomeListener listener) {
        DialogWelcomeFragment fragment = new DialogWelcomeFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_TRIAL, showTrial);
        args.putBoolean(ARG_PREMIUM_FEATURE, premiumFeature);

        fragment.setArguments(args);
        // Set directly on the new fragment; onCreate dismisses the dialog when this is missing.
        fragment.mListener = listener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showTrial = getArguments().getBoolean(ARG_SHOW_TRIAL);
            premiumFeature = getArguments().getBoolean(ARG_PREMIUM_FEATURE);
        }
        if (mListener == null) {
            // recreated by the system without the listener of its screen: nothing to answer to
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_welcome, null);

        TextView message = (TextView) dialogView.findViewById(R.id.dialog_welcome_text);
        // A premium feature shows the premium text; otherwise the welcome text is shown.
        message.setText(premiumFeature ? R.string.welcome_text_premium : R.string.welcome_text);

        TextView trial = (TextView) dialogView.findViewById(R.id.dialog_welcome_btn_trial);
        // GONE removes the trial button from the layout, so only the log-in choice remains.
        trial.setVisibility(showTrial ? View.VISIBLE : View.GONE);
        trial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before the dismiss, so the screen can act on the choice while
                // the dialog is still attached.
                mListener.startTrial();
                getDialog().dismiss();
            }
        });

        TextView accedi = (TextView) dialogView.findViewById(R.id.dialog_welcome_btn_accedi);
        accedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.startAccedi();
                getDialog().dismiss();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Implemented by the screen that opens the dialog, to receive the choice the user made.
     */
    public interface OnDialogWelcomeListener {
        void startTrial();
        void startAccedi();
    }
}
