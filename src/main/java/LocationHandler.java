/*
 * Wraps a JSR-179 location provider chosen for speed and course support, and keeps the latest
 * update's validity, NMEA text and method flags in public fields. start must run before
 * enableListener, which otherwise does nothing. locationUpdated stores each update and wakes every
 * thread blocked in awaitUpdate, here ExtGPS.run and NmeaWriter.writeLoop. disableListener and
 * close stop updates and clear the fields.
 */
import java.io.IOException;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Obtains NMEA sentences from location servers.
 * ExtGPS can use location servers if this application has suitable
 * permissions and positioning method is NMEA-0183 enabled (usually GPS based).
 */
public final class LocationHandler implements LocationListener {

    public LocationProvider provider;
    public String nmeaSentence;
    public boolean valid;
    public int locationMethod;

    public final void start() throws IOException {
        try {
            final Criteria criteria = new Criteria();
            criteria.setSpeedAndCourseRequired(true);
            // getInstance returns null when no provider meets the criteria and throws
            // LocationException when all are out of service; both cases become an IOException for
            // startApp.
            provider = LocationProvider.getInstance(criteria);
            if (provider == null) {
                throw new IOException("No suitable positioning method");
            }
        } catch (LocationException e) {
            throw new IOException(e.toString());
        }
    }

    public final void enableListener() {
        if (provider != null) {
            // Passing -1 for interval, timeout and maximum age selects the provider's defaults.
            provider.setLocationListener(this, -1, -1, -1);
        }

    }

    public final void disableListener() {
        if (provider != null) {
            provider.setLocationListener(null, -1, -1, -1);
            provider.reset();
        }
        // Cleared so the writer sends nothing stale and the fix row shows no data.
        valid = false;
        nmeaSentence = null;
    }

    public final void locationUpdated(LocationProvider provider,
            final Location location) {
        valid = location.isValid();
        nmeaSentence =
                location.getExtraInfo("application/X-jsr179-location-nmea");
        locationMethod = location.getLocationMethod();
        synchronized (this) {
            notifyAll();
        }
    }

    public final void providerStateChanged(LocationProvider provider,
            final int newState) {
    }

    public final void close() {
        disableListener();
        provider = null;
    }

    public final void awaitUpdate() {
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
    }

    public final String methodName() {
        // assisted, terminal based satellite positioning
        if ((locationMethod & 0x50001) == 0x50001) {
            return "A-GPS";
        }
        return "Satellite";
    }
}
