package android.support.v7.preference;

// Stands in for preference-v7's Preference: one row of a preference
// screen, read from the android:key, title, summary and defaultValue attributes of its XML element.

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.internal.R;

public class Preference {
    final Context context;
    final String key;
    final CharSequence title;
    final String defaultValue;
    CharSequence summary;
    /** The summary of the row showing this preference, while one does. */
    TextView summaryView;

    /**
     * Package-private here, unlike preference-v7, whose constructor is public, so only this
     * package can make one.
     */
    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.Preference);
        key = values.getString(R.styleable.Preference_key);
        title = values.getText(R.styleable.Preference_title);
        summary = values.getText(R.styleable.Preference_summary);
        defaultValue = values.getString(R.styleable.Preference_defaultValue);
        values.recycle();
    }

    /** A row showing the preference changes at once. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null)
            summaryView.setText(summary);
    }

    /** The row was tapped. */
    void onClick() {
    }
}
