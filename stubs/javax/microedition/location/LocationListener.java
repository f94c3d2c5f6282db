/*
 * Stand-in for the phone's JSR-179 Location API (javax.microedition.location), which no
 * registry serves. It keeps only the members that LocationHandler calls.
 */
package javax.microedition.location;

/**
 * Receives the provider's periodic location updates.
 */
public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
