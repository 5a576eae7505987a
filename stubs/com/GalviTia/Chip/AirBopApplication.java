// Stands in for the AirBop push-service base application, which no registry serves: a plain
// Application, so AndromoApplication starts without push registration.
package com.GalviTia.Chip;

import android.app.Application;

public class AirBopApplication extends Application {
}
