/*
 * Stand-in for the phone's JSR-179 Location API (javax.microedition.location), which no
 * registry serves. It keeps only the members that LocationHandler calls.
 */
package javax.microedition.location;

/**
 * One location update, made from one line of NMEA: one or more "$" sentences run together.
 */
public class Location {

    private static final String NMEA_MIME_TYPE = "application/X-jsr179-location-nmea";

    /** Terminal-based, unassisted satellite positioning (MTE_SATELLITE | MTY_TERMINALBASED | MTA_UNASSISTED). */
    private static final int GPS_METHOD = 0x00000001 | 0x00010000 | 0x00080000;

    private final String nmea;

    protected Location(String nmea) {
        this.nmea = nmea;
    }

    /**
     * Valid when an RMC sentence has status A, or a GGA sentence a fix quality above 0.
     */
    public boolean isValid() {
        String[] sentences = nmea.split("\\$");
        for (int i = 0; i < sentences.length; i++) {
            String[] fields = sentences[i].split(",");
            String type = fields[0].length() >= 5 ? fields[0].substring(2, 5) : "";
            if (type.equals("RMC") && fields.length > 2 && fields[2].equals("A")) {
                return true;
            }
            if (type.equals("GGA") && fields.length > 6 && fields[6].matches("[1-9]\\d*")) {
                return true;
            }
        }
        return false;
    }

    public String getExtraInfo(String mimetype) {
        return NMEA_MIME_TYPE.equals(mimetype) ? nmea : null;
    }

    public int getLocationMethod() {
        return GPS_METHOD;
    }
}
