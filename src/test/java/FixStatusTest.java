/*
 * Feeds hand-made location updates to the MIDlet's location handler and checks the status list's
 * satellite row, both its text and its icon, after each one. The GPS's own replay is halted first,
 * so only these updates reach the row.
 */
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

import org.junit.Test;

public class FixStatusTest {

    /**
     * An update as the GPS hands it over; method 0x90001 is terminal-based
     * satellite, 0x50001 the same assisted.
     */
    static Location location(boolean valid, String nmea, int method) {
        // Validity, NMEA text and method are set directly rather than parsed from the sentence,
        // and getExtraInfo returns the text whatever MIME type is asked for.
        return new Location(nmea) {
            public boolean isValid() {
                return valid;
            }

            public String getExtraInfo(String mimetype) {
                return nmea;
            }

            public int getLocationMethod() {
                return method;
            }
        };
    }

    @Test
    public void eachUpdateRefreshesTheFixRow() throws Exception {
        Phone phone = Phone.start(Phone.FIX, true);
        List status = phone.get("statusList");
        Phone.await(() -> phone.current() == status);
        Object green = phone.get("greenIcon");
        Object red = phone.get("redIcon");
        LocationListener gps = phone.get("locationHandler");
        ((LocationProvider) gps.getClass().getField("provider").get(gps)).setLocationListener(null, -1, -1, -1);

        // Row 1 shows Fix only for a valid update, then NMEA-0183 or No data by whether NMEA text
        // is present, and A-GPS for the assisted method. The icon is green only when a valid
        // update also carries text; the third case is valid with no text and stays red.
        Object[][] updates = {
            {location(true, Phone.FIX, 0x90001), "Satellite:  Fix NMEA-0183", green},
            {location(false, Phone.FIX, 0x90001), "Satellite:  NMEA-0183", red},
            {location(true, null, 0x90001), "Satellite:  Fix No data", red},
            {location(true, Phone.FIX, 0x50001), "A-GPS:  Fix NMEA-0183", green},
        };
        for (Object[] update : updates) {
            // sent again until shown: the row's thread takes the updates that come while it waits
            Phone.await(() -> {
                gps.locationUpdated(null, (Location) update[0]);
                // The pause gives the row's thread time to show the update before its text is
                // compared.
                Thread.sleep(100);
                return status.getString(1).equals(update[1]);
            });
            assertSame(update[2], status.getImage(1));
        }
    }
}
