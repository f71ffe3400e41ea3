/*
 * Collects a title, message, two button texts and two actions through chained setters, resolving
 * each string resource at once, and writes them straight into one ButtonDialog fragment that
 * create returns. The fragment builds its AlertDialog from those fields and listens to both
 * buttons itself, choosing the action by which button was pressed.
 */
package com.fenmeria.easebackup.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Builds a two-button alert, shown as a DialogFragment; each button runs its action (if any) and
 * closes the dialog.
 */
public class AlertDialogBuilder {
    private final Context context;
    /**
     * Created together with the builder, so every setter writes into this same fragment, and
     * calling create twice returns the same object.
     */
    private final ButtonDialog dialog = new ButtonDialog();

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setTitle(int titleRes) {
        dialog.title = context.getString(titleRes);
        return this;
    }

    public AlertDialogBuilder setMessage(int messageRes) {
        dialog.message = context.getString(messageRes);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textRes) {
        dialog.positiveText = context.getString(textRes);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textRes) {
        dialog.negativeText = context.getString(textRes);
        return this;
    }

    public AlertDialogBuilder setPositiveAction(Runnable action) {
        dialog.positiveAction = action;
        return this;
    }

    public AlertDialogBuilder setNegativeAction(Runnable action) {
        dialog.negativeAction = action;
        return this;
    }

    public DialogFragment create() {
        return dialog;
    }

    /**
     * The dialog; its texts and actions are not kept across a re-creation.
     */
    public static class ButtonDialog extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Set directly by the builder as plain fields rather than through fragment arguments.
         */
        String title;
        String message;
        String positiveText;
        String negativeText;
        Runnable positiveAction;
        Runnable negativeAction;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the fields when the dialog is built, so a setter called after the dialog
            // exists does not change it.
            return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                    .setPositiveButton(positiveText, this).setNegativeButton(negativeText, this).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every value of which other than BUTTON_POSITIVE selects negativeAction; with only
            // these two buttons set, that is the negative one.
            Runnable action = which == DialogInterface.BUTTON_POSITIVE ? positiveAction : negativeAction;
            if (action != null) {
                action.run();
            }
        }
    }
}
