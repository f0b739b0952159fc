package org.libsdl.app;

import android.app.Activity;

/**
 * Stand-in for SDL's game activity. SDL's Java glue and the native game that it runs can't be had
 * here, so this plain activity only lets the menu start the game screen.
 */
public class SDLActivity extends Activity {
}
