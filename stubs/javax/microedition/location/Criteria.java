/*
 * Stand-in for the phone's JSR-179 Location API (javax.microedition.location), which no
 * registry serves. It keeps only the members that LocationHandler calls.
 */
package javax.microedition.location;

/**
 * Selection criteria for a location provider.
 */
public class Criteria {

    /**
     * The replayed NMEA carries speed and course (RMC), so the one provider meets this either way.
     */
    public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
    }
}
