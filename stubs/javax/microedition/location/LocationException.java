/*
 * Stand-in for the phone's JSR-179 Location API (javax.microedition.location), which no
 * registry serves. It keeps only the members that LocationHandler calls.
 */
package javax.microedition.location;

/**
 * Thrown when no location provider can be given, here when the NMEA source cannot be read.
 */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
