package android.support.v7.widget;

// Stands in for recyclerview-v7's LinearLayoutManager: the platform's own copy in
// com.android.internal.widget does the work.

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
