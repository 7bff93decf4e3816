/*
 * Resolves every activity that the app's manifest lists for the launcher and starts each one
 * through Robolectric with the intent a launcher would send. It checks what that screen first
 * shows and saves a PNG of the window. The map screen and the other entry are told apart with
 * instanceof, and each gets its own checks. Both then share the drawing and saving steps. Fine
 * location is granted before any entry starts, so the map screen comes up with GPS allowed.
 */
package tileview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qozix.tileview.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts each launcher entry of the manifest as the Android launcher does and writes a PNG of its
 * screen under target/screens: the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void startsEachLauncherEntry() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Exactly two entries are expected: the map screen and one whose content is a single
        // TextView. Any other count fails here, before any screenshot is written.
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // Copying the launcher intent and naming the resolved class gives an explicit intent
            // that still carries the MAIN action and LAUNCHER category.
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // Running the main looper's queued tasks lets work posted during setup finish before
            // the view tree is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            if (activity instanceof RealMapTileViewActivity) {
                ViewGroup buttons = (ViewGroup) ((ViewGroup) screen).getChildAt(1);
                TileView map = (TileView) ((ViewGroup) screen).getChildAt(0);
                // The map's one child is the location marker. Before any fix, the first button in
                // the button group is hidden and the second is shown.
                assertEquals(1, map.getChildCount());
                assertEquals(View.GONE, buttons.getChildAt(0).getVisibility());
                assertEquals(View.VISIBLE, buttons.getChildAt(1).getVisibility());
                assertEquals("Ustalam lokalizację. Wyjdź na otwartą przestrzeń.", ShadowToast.getTextOfLatestToast());
                // One GPS fix inside the map, so that the picture shows the marker.
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(53.33);
                fix.setLongitude(14.65);
                // The fix goes through Robolectric's location manager shadow. Idling afterwards
                // lets the activity's listener move the marker before the screen is drawn.
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                assertTrue(((TextView) screen).getText().toString().startsWith("Mapa pokazuje"));
            }
            View decor = activity.getWindow().getDecorView();
            // The decor view already has its laid-out size from setup, so the bitmap matches the
            // window. Real drawing happens here because the class runs with native graphics.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            File dir = new File("target/screens");
            dir.mkdirs();
            // Each file is named after the activity's simple class name and is overwritten on
            // every run; mkdirs above only returns false when the folder already exists.
            try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
