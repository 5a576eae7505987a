package com.GalviTia.Chip;

import android.widget.AdapterView;

/**
 * This class does not implement onItemClick, so every concrete subclass must supply it.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements
		AdapterView.OnItemClickListener {

}
