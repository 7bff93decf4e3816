package tileview.demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** WGS84 degrees to PUWG 1992 metres, against values computed by another projection library. */
public class LatLonToPUWGTest {

    private final LatLonToPUWG converter = new LatLonToPUWG();

    @Test
    public void convertsDegreesToNorthingAndEasting() {
        assertEquals(616031, converter.LatLonToPUWG_northing(53.33, 14.65), 5);
        assertEquals(210467, converter.LatLonToPUWG_easting(53.33, 14.65), 5);
        // On the central meridian the easting is the false easting.
        assertEquals(459309, converter.LatLonToPUWG_northing(52, 19), 5);
        assertEquals(500000, converter.LatLonToPUWG_easting(52, 19), 0.001);
        // East of the meridian the odd terms of the easting add up.
        assertEquals(244636, converter.LatLonToPUWG_northing(50, 23), 5);
        assertEquals(786542, converter.LatLonToPUWG_easting(50, 23), 5);
    }
}
