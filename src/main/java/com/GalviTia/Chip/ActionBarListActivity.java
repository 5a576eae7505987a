/*
 * Abstract AndromoActivity subclass whose subclasses must handle adapter item clicks.
 */
package com.GalviTia.Chip;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements
		AdapterView.OnItemClickListener {
	
}
