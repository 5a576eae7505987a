package android.support.v7.preference;

// Stands in for preference-v7's PreferenceFragmentCompat as a platform android.app.Fragment: the
// subclass makes its screen in onCreatePreferences, and the fragment shows one row per
// preference (the platform's two-line list item: title over summary); a tap goes to the preference.

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Extends the platform Fragment, unlike preference-v7, whose PreferenceFragmentCompat is a
 * support-library Fragment.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager, made in onCreate. */
    protected PreferenceManager mPreferenceManager;
    /** The preferences XML resource. */
    protected int mPreferencesResId;
    /** A screen is set and waits to be shown. */
    protected boolean mHavePrefs;
    /** The view exists, so a new screen is shown through message 1. */
    protected boolean mInitDone;
    /** Message 1 shows the screen. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                bind();
        }
    };
    private LinearLayout rows;

    /** Makes the screen (mPreferenceManager.mPreferenceScreen). */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ScrollView of rows stands in for the RecyclerView that preference-v7 lists preferences
        // in, so bind builds every row at once.
        ScrollView view = new ScrollView(getActivity());
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        view.addView(rows);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHavePrefs)
            bind();
        mInitDone = true;
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager != null && mPreferenceManager.mPreferenceScreen != null
                ? mPreferenceManager.mPreferenceScreen.findPreference(key) : null;
    }

    private void bind() {
        rows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Preference preference : mPreferenceManager.mPreferenceScreen.items) {
            View row = inflater.inflate(android.R.layout.simple_list_item_2, rows, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            preference.summaryView = (TextView) row.findViewById(android.R.id.text2);
            preference.summaryView.setText(preference.summary);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preference.onClick();
                }
            });
            rows.addView(row);
        }
    }
}
