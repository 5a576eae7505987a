package android.support.v7.app;

// Stands in for appcompat-v7's AlertDialog (shrunken to c) and its Builder (c.a); the builder
// collects the parts and makes a platform android.app.AlertDialog.

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The builder's collected parts (AlertController.AlertParams). */
    public static class AlertParams {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive, negative;
        DialogInterface.OnCancelListener cancel;

        AlertParams(Context context) {
            a = context;
        }
    }

    public static class a {
        public final AlertParams a;

        public a(Context context) {
            a = new AlertParams(context);
        }

        /** setMessage */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** setView */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** setPositiveButton(OK) */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** setNegativeButton(Cancel) */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** create() */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.cancel);
            if (a.positive != null)
                builder.setPositiveButton(android.R.string.ok, a.positive);
            if (a.negative != null)
                builder.setNegativeButton(android.R.string.cancel, a.negative);
            return builder.create();
        }
    }
}
