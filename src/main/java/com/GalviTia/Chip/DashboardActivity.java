package com.GalviTia.Chip;

/**
 * Base of the screens that open as a dashboard of other screens.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
