/*
 * Forwards each call to the wrapped platform bar; the library's ActionBar is abstract instead.
 */
package android.support.v7.app;

// Stands in for appcompat-v7's ActionBar, wrapping the platform's android.app.ActionBar.

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void show() {
        bar.show();
    }

    public boolean isShowing() {
        return bar.isShowing();
    }

    /** The Up arrow. */
    public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** A custom view in place of the title. */
    public void setDisplayShowCustomEnabled(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }
}
