package android.support.v7.app;

// Stands in for appcompat-v7's AppCompatActivity. The platform Activity does the work: its own
// action bar (a Toolbar becomes it through setActionBar), its options menu and its fragments.

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Each call wraps the platform bar in a new ActionBar here, unlike appcompat, which
        // returns the same ActionBar object every time.
        return bar != null ? new ActionBar(bar) : null;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    // As in the support library, the platform hook hands on to the custom one.
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
