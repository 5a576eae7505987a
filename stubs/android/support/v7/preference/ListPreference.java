package android.support.v7.preference;

// Stands in for preference-v7's ListPreference: a tap offers the
// android:entries as single choices and stores the chosen one's android:entryValues value under
// the key in the default SharedPreferences.

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.internal.R;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ListPreference);
        entries = values.getTextArray(R.styleable.ListPreference_entries);
        entryValues = values.getTextArray(R.styleable.ListPreference_entryValues);
        values.recycle();
    }

    // The stored value, else the default, as an index into the entries; -1 when none matches.
    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value))
                return i;
        }
        return -1;
    }

    /** The entry of the current value; null when it matches none. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is written straight to SharedPreferences without asking
                        // callChangeListener, unlike preference-v7, whose dialog stores it through
                        // setValue only when callChangeListener allows it.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
