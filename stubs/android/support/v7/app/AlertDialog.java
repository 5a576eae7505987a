/*
 * create returns a platform android.app.AlertDialog, where the library's Builder returns its own
 * AlertDialog class.
 */
package android.support.v7.app;

// Stands in for appcompat-v7's AlertDialog and its Builder; the builder collects the parts and
// makes a platform android.app.AlertDialog.

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int positiveText, negativeText;
        private DialogInterface.OnClickListener positive, negative;
        private DialogInterface.OnCancelListener cancel;

        public Builder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positive = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        public android.app.AlertDialog create() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(view)
                    .setOnCancelListener(cancel);
            // A button with a null listener is left out here; the library still shows it, and a
            // tap just dismisses the dialog.
            if (positive != null)
                builder.setPositiveButton(positiveText, positive);
            if (negative != null)
                builder.setNegativeButton(negativeText, negative);
            return builder.create();
        }
    }
}
