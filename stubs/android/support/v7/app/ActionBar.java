package android.support.v7.app;

// Stands in for appcompat-v7's ActionBar (shrunken member names), wrapping the platform's
// android.app.ActionBar.

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** show() */
    public void a() {
        bar.show();
    }

    /** isShowing() */
    public boolean b() {
        return bar.isShowing();
    }

    /** setDisplayHomeAsUpEnabled(boolean): the Up arrow. */
    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** setDisplayShowHomeEnabled(boolean) */
    public void b(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** setDisplayShowCustomEnabled(boolean): a custom view in place of the title. */
    public void c(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    /** setTitle(int) */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
