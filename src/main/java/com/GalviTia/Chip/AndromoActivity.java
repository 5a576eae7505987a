/*
 * Gives every screen one onCreate order: the subclass's layout is set, the toolbar found in it
 * becomes the action bar, Up is shown when isParentReachable says so, and the swatch hook is told
 * no colour was found. Subclasses answer the abstract queries; ParentReachability answers
 * reachability from the parent class list, and Up simply finishes the screen rather than opening a
 * parent.
 */
package com.GalviTia.Chip;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its layout and hooks; this sets up the toolbar
 * as the action bar, with Up when a parent screen can be reached, and closes the screen on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	/** Calls setContentView(int) with the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** newColor -1: no colour was taken from a header image. */
	protected abstract void onToolbarSwatchReady(int newColor, int newTitleTextColor);

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Simple class names (relative to the package) of the screens that list this one. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup, since findViewById searches the layout set here.
		setContentView();

		if (isToolbarEnabled())
		{
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				// Set before getSupportActionBar below, so the Up setting applies to this toolbar.
				setSupportActionBar(toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable())
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// No header image, so no swatch.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(resId);
		}
	}

	/**
	 * The end of a subclass's onCreateOptionsMenu once it has inflated its menu; show says
	 * whether the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
	{
		// The menu shows only when the superclass agrees and show is true; e.g. show false returns
		// false and the menu stays hidden.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ParentReachability
	{
		/**
		 * True when the activity's parent list names a screen other than the activity itself.
		 * The style names the navigation look and does not change the answer.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			// Compared with package name plus each simple name; the first parent that is not this
			// class answers true, so an empty list or one naming only this class gives false. The
			// cast throws ClassCastException for an activity that is not an AndromoActivity.
			String self = activity.getClass().getName();
			for (String name : ((AndromoActivity)activity).getParentClassNamesArray())
			{
				if (!self.equals(activity.getPackageName() + "." + name))
				{
					return true;
				}
			}
			return false;
		}
	}
}
