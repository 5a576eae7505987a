/*
 * Abstract DashboardActivity subclass whose subclasses must handle adapter item clicks.
 */
package com.GalviTia.Chip;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements
		AdapterView.OnItemClickListener {

}
