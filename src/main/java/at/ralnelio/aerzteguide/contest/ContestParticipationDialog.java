/*
 * Shows the contest entry form as an AlertDialog-based DialogFragment with name, e-mail and an
 * acceptance checkbox. onCreateDialog builds the views and records the listener, and onStart,
 * which runs after it, swaps the positive button's handler. The new handler checks all fields and
 * keeps the dialog open while any is invalid. When all pass, it dismisses the dialog and then
 * calls Listener.onSubmit. Dismissal always hides the soft keyboard via the name field.
 */
package at.ralnelio.aerzteguide.contest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.support.Util;

public class ContestParticipationDialog extends DialogFragment {

    private static final String TAG = "ContestParticipationDialog";

    public interface Listener {
        void onSubmit(String name, String email);
    }

    /**
     * Set by newInstance, or taken from the hosting activity in onCreateDialog after a recreation.
     */
    private Listener mListener;
    private EditText mNameView;
    private EditText mEmailView;
    private CheckBox mAcceptCheckBox;
    private TextView mAcceptLabel;


    public static DialogFragment newInstance(Listener listener) {
        ContestParticipationDialog dialog = new ContestParticipationDialog();
        dialog.mListener = listener;
        return dialog;
    }

    /**
     * super.onStart shows the dialog, which creates its buttons, so getButton must come after it
     * or it returns null.
     */
    @Override
    public void onStart() {
        super.onStart();

        // override onclicklistener of positive button so we can programmatically control dismissal
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so all invalid fields show their errors
                // at once.
                boolean dismiss = true;

                String name = mNameView.getText().toString();
                String email = mEmailView.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    mNameView.setError("Name muss angegeben werden");
                    dismiss = false;
                }

                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError("E-Mail muss angegeben werden");
                    dismiss = false;
                } else if (!isValidEmail(email)) {
                    mEmailView.setError("Ungültiges Format");
                    dismiss = false;
                }

                // The label gets focus only when it is the only error, so its error is the one
                // brought into view.
                if (!mAcceptCheckBox.isChecked()) {
                    mAcceptLabel.setError("Teilnahmebedingungen müssen akzeptiert werden");
                    if (dismiss)
                        mAcceptLabel.requestFocus();
                    dismiss = false;
                }

                // The dialog is dismissed first, which hides the keyboard in onDismiss, before the
                // listener shows its busy overlay.
                if (dismiss) {
                    dismiss();
                    ContestParticipationDialog.this.mListener.onSubmit(name, email);
                }
            }
        });


    }

    private boolean isValidEmail(String email) {
        String pattern  = "^[a-z0-9\\-_.]+@[a-z0-9\\-_.]+\\.[a-z]+$";
        return email == null || email.toLowerCase().matches(pattern);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog lost the listener given to newInstance; its activity is the listener.
        if (mListener == null) mListener = (Listener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_contest_participation, null);
        mNameView = (EditText) view.findViewById(R.id.name);
        mEmailView = (EditText) view.findViewById(R.id.email);

        mAcceptCheckBox = (CheckBox) view.findViewById(R.id.accept_cb);
        // Checking the box clears the label's error at once; unchecking adds no error until the
        // next submit.
        mAcceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    mAcceptLabel.setError(null);
            }
        });

        mAcceptLabel = (TextView) view.findViewById(R.id.accept_label);
        // The label text is HTML, and LinkMovementMethod makes links in it clickable.
        mAcceptLabel.setText(Html.fromHtml(getString(R.string.contest_conditions_label)));
        mAcceptLabel.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setTitle("Teilnahmeformular");

        builder.setView(view);

        // No listener here because onStart replaces this button's handler. The negative button
        // keeps the default, which just dismisses.
        builder.setPositiveButton("Teilnehmen", null);
        builder.setNegativeButton("Abbrechen", null);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The keyboard is hidden before super tears the dialog down. The view's context is used,
        // as a dialog dismissed with its destroyed activity has none.
        Util.hideKeyboard(mNameView.getContext(), mNameView);
        super.onDismiss(dialog);
    }
}
