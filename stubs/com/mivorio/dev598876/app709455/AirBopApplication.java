package com.mivorio.dev598876.app709455;

import android.app.Application;

/**
 * Stand-in for AirBop push's base application class, which is not served here. It registers
 * for no push messages; it is a plain Application.
 */
public class AirBopApplication extends Application {
}
