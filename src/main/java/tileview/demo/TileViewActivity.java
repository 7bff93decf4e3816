package tileview.demo;

import android.app.Activity;

/**
 * Base screen of the tiled map. Its subclass uses only Activity's own members, so it adds none.
 */
public class TileViewActivity extends Activity {
}
