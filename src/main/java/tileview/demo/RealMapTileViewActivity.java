/*
 * Shows a tiled raster map whose coordinate space is PUWG 1992 metres and keeps a marker on the
 * device's GPS position. onCreate builds the TileView and two buttons, creates the location
 * listener, then starts location checking. startLocationCheck and onRequestPermissionsResult
 * together either ask for permission or register for GPS updates, and onPause and onResume remove
 * and re-register them. Each fix is converted to a northing and an easting and stored in
 * coordXvalue and coordYvalue, which the listener and the centre button both read. The first fix
 * inside the bounds slides the view there at full scale.
 */
package tileview.demo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qozix.tileview.TileView;

public class RealMapTileViewActivity extends TileViewActivity {

    /**
     * Bounds of the map in PUWG 1992 metres, not degrees.
     */
    public static final double NORTH_WEST_NORTHING = 621918;
    public static final double NORTH_WEST_EASTING = 202826;
    public static final double SOUTH_EAST_NORTHING = 608613;
    public static final double SOUTH_EAST_EASTING = 221894;

    double coordGeoX;
    double coordGeoY;
    /**
     * coordXvalue holds the northing and coordYvalue the easting, so TileView calls pass
     * coordYvalue as x; 0 means no fix yet or GPS switched off.
     */
    double coordXvalue = 0;
    double coordYvalue = 0;

    /**
     * Stays true until a fix inside the bounds has centred the map, so every out-of-bounds fix
     * before that repeats the warning.
     */
    boolean pierwszaPozycja = true;

    /**
     * Set when the location permission is not granted, so that onResume does not ask again.
     */
    boolean odmowaLokalizacji = false;

    String [] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.INTERNET};

    LocationManager locationManager;
    LocationListener locationListener;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Only informs the user: if the GPS provider is on, it says a fix is being sought; it
     * registers nothing.
     */
    private void komunikatJesliProvLokWlaczony() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gpsEnabled) {
            Toast.makeText(RealMapTileViewActivity.this, "Ustalam " +
                    "lokalizację. Wyjdź na otwartą przestrzeń.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // Only the first result, fine location, is checked. A grant reruns the check, which
            // now reaches the update request; a refusal sets the flag that blocks later prompts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationCheck();
            } else {
                odmowaLokalizacji = true;
            }
        }
    }
    private void startLocationCheck() {
        try {
            // The request is made when neither fine nor coarse access is granted, and not again
            // after a refusal. The permissions are requested only on API 23 and above, because
            // older versions grant them at install.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !odmowaLokalizacji) {

                    requestPermissions(

                            permissions,

                            REQUEST_CODE_ASK_PERMISSIONS

                    );

                }
            } else {
                // GPS provider only, at most every 5000 ms, with no minimum distance. It needs fine
                // access, so with coarse access alone this throws and the user is told below.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
            }
        } catch (Exception e) {
            // Any failure while registering, such as a SecurityException, leaves the map usable
            // for browsing only.
            Toast.makeText( RealMapTileViewActivity.this, "Brak dostępu do lokalizacji GPS. " +
                    "Tylko przeglądanie mapy.", Toast.LENGTH_LONG ).show();
        }
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        RelativeLayout relativeLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.setLayoutParams(layoutParams);

        LinearLayout linearLayout = new LinearLayout(this);

        final LatLonToPUWG coordGeoX = new LatLonToPUWG();
        final LatLonToPUWG coordGeoY = new LatLonToPUWG();

        final TileView tileView = new TileView( this );
        final ImageView buttonCenter = new ImageView(this);

        buttonCenter.setImageResource( R.mipmap.domnie );

        ImageView buttonLegenda = new ImageView(this);
        buttonLegenda.setImageResource( R.mipmap.legenda );

        // Pixel size at scale 1. With the bounds below this gives (221894 − 202826) / 7720 ≈ 2.47
        // m per pixel across and (621918 − 608613) / 5386 ≈ 2.47 m down, so both axes share one
        // scale.
        tileView.setSize( 7720, 5386 );
        tileView.setBackgroundColor(0xFFE7E7E7);

        // There are four levels, from one eighth to full size; each tile path fills the two %d
        // placeholders with integers.
        tileView.addDetailLevel( 0.125f, "tiles/map/125/%d_%d.jpg" );
        tileView.addDetailLevel( 0.25f, "tiles/map/250/%d_%d.jpg" );
        tileView.addDetailLevel( 0.50f, "tiles/map/500/%d_%d.jpg" );
        tileView.addDetailLevel( 1.00f, "tiles/map/1000/%d_%d.jpg" );

        // Shifts each marker left by half its width and up by 90% of its height, so the pin's tip
        // rather than its corner sits on the coordinate.
        tileView.setMarkerAnchorPoints( -0.5f, -0.9f );
        // Left and right edges are eastings; the top is the larger north-west northing and the
        // bottom the smaller south-east one, so the northing decreases down the screen.
        tileView.defineBounds(
                NORTH_WEST_EASTING, NORTH_WEST_NORTHING, SOUTH_EAST_EASTING, SOUTH_EAST_NORTHING );

        tileView.setScaleLimits( 0 , 1);
        tileView.setScale( 0.0f );
        tileView.setViewportPadding( 256 );

        tileView.setShouldRenderWhilePanning(true);

        final ImageView marker = new ImageView(this);
        marker.setImageResource( R.drawable.map_marker_normal );
        // The marker starts at (0, 0) metres, far outside the bounds, so it stays off the map
        // until a fix moves it.
        tileView.addMarker( marker, coordYvalue, coordXvalue, -0.5f, -0.9f );

        relativeLayout.addView(tileView);
        relativeLayout.addView(linearLayout);

        linearLayout.addView(buttonCenter);
        linearLayout.addView(buttonLegenda);

        setContentView(relativeLayout);
        // Hidden until a fix exists, because centring needs coordinates.
        buttonCenter.setVisibility( View.GONE );

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                coordXvalue = coordGeoX.LatLonToPUWG_northing(
                        location.getLatitude(), location.getLongitude());
                coordYvalue = coordGeoY.LatLonToPUWG_easting(
                        location.getLatitude(), location.getLongitude());
                buttonCenter.setVisibility( View.VISIBLE );
                // The marker moves on every fix, inside or outside the bounds; only centring is
                // gated.
                tileView.moveMarker( marker,coordYvalue, coordXvalue );
                if ( pierwszaPozycja ) {
                    // The non-short-circuit | evaluates all four comparisons with the same result
                    // as ||, and a value equal to a bound counts as outside. Example: northing
                    // 615000 and easting 210000 pass every test, so the map centres there.
                    if (coordXvalue <= SOUTH_EAST_NORTHING
                            | coordXvalue >= NORTH_WEST_NORTHING
                            | coordYvalue <= NORTH_WEST_EASTING
                            | coordYvalue >= SOUTH_EAST_EASTING) {
                        Toast.makeText( RealMapTileViewActivity.this, "Jesteś " +
                                "poza obszarem mapy.", Toast.LENGTH_LONG ).show();
                    } else {
                        tileView.slideToAndCenterWithScale(coordYvalue, coordXvalue, 1f);
                        pierwszaPozycja = false;
                    }
                }
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }
            @Override
            public void onProviderEnabled(String s) {

            }
            @Override
            public void onProviderDisabled(String s) {
                Toast.makeText( RealMapTileViewActivity.this, "GPS wyłączony. " +
                        "Tylko przeglądanie mapy. Włącz GPS dla pełnej funkcjonalności.", Toast.LENGTH_LONG ).show();
                // Restores the 0 sentinel, which parks the marker off the map again and makes the
                // centre-button handler ignore clicks.
                coordXvalue = 0;
                coordYvalue = 0;
                buttonCenter.setVisibility( View.GONE );
                tileView.moveMarker(marker, coordYvalue, coordXvalue);
            }
        };

        // onResume also calls this and runs after onCreate, so a launch attempts the check twice.
        startLocationCheck();
        komunikatJesliProvLokWlaczony();

        buttonCenter.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // A 0 northing is the no-fix sentinel; no point inside these bounds has northing
                // 0.
                if (coordXvalue != 0) {
                    if ( coordXvalue <= SOUTH_EAST_NORTHING
                            | coordXvalue >= NORTH_WEST_NORTHING
                            | coordYvalue <= NORTH_WEST_EASTING
                            | coordYvalue >= SOUTH_EAST_EASTING ) {
                        Toast.makeText( RealMapTileViewActivity.this, "Jesteś " +
                                "poza obszarem mapy.", Toast.LENGTH_LONG ).show();
                    } else {
                        Toast.makeText(RealMapTileViewActivity.this, "Jesteś tutaj.", Toast.LENGTH_SHORT).show();
                        tileView.slideToAndCenterWithScale(coordYvalue, coordXvalue, 1f);
                    }
                }
            }
        });

        buttonLegenda.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // A fixed point at easting 219256 and northing 620714, near the top-right corner
                // of the bounds.
                tileView.slideToAndCenterWithScale( 219256, 620714, 1f );
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops updates while the activity is paused; a SecurityException here is caught and
            // has no effect.
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {e.getMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the updates removed in onPause; after a refusal no new prompt appears, but
        // a permission granted since then still leads to registration.
        startLocationCheck();
    }
}
