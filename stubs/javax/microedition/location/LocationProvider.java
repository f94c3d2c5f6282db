/*
 * Stand-in for the phone's JSR-179 Location API (javax.microedition.location), which no
 * registry serves: the phone's GPS. It keeps only the members that LocationHandler calls.
 * The GPS replays NMEA from the file that the system property extgps.nmea names.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Hands its listener one Location a second, made from the NMEA file's lines in turn, starting
 * again after the last.
 */
public class LocationProvider implements Runnable {

    private static final String NMEA_SOURCE_PROPERTY = "extgps.nmea";

    private final List<String> lines;
    private LocationListener listener;
    private Thread updates;

    private LocationProvider(List<String> lines) {
        this.lines = lines;
    }

    /**
     * Null when no NMEA source is set: the phone has no suitable positioning method.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String source = System.getProperty(NMEA_SOURCE_PROPERTY);
        if (source == null) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(source));
            lines.removeIf(String::isEmpty);
            if (lines.isEmpty()) {
                throw new LocationException("No NMEA in " + source);
            }
            return new LocationProvider(lines);
        } catch (IOException e) {
            throw new LocationException(e.toString());
        }
    }

    /**
     * The -1 defaults give an update a second. A null listener stops the updates.
     */
    public synchronized void setLocationListener(LocationListener listener, int interval,
            int timeout, int maxAge) {
        this.listener = listener;
        if (listener != null && updates == null) {
            updates = new Thread(this, "GPS");
            updates.setDaemon(true);
            updates.start();
        }
    }

    /**
     * Cancels pending getLocation requests; this GPS takes none, so there is nothing to cancel.
     */
    public void reset() {
    }

    public void run() {
        for (int next = 0;; next = (next + 1) % lines.size()) {
            LocationListener current;
            synchronized (this) {
                if (listener == null) {
                    updates = null;
                    return;
                }
                current = listener;
            }
            current.locationUpdated(this, new Location(lines.get(next)));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
