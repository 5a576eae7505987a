package android.support.v7.widget;

// Stands in for appcompat-v7's Toolbar: the platform's android.widget.Toolbar does the work.

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
