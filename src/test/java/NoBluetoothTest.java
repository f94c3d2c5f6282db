/*
 * Points the Bluetooth emulator at a port nothing listens on, then checks that the MIDlet shows
 * its no-Bluetooth error form and can still exit.
 */
import java.net.ServerSocket;

import org.junit.Test;

public class NoBluetoothTest {

    @Test
    public void withoutRadioShowsTheErrorFormAndExits() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            // no emulated radio answers there
            System.setProperty("bluecove.emu.rmiRegistryPort", "" + free.getLocalPort());
        }
        Phone phone = Phone.start(Phone.NO_FIX, false);
        phone.awaitForm("No Bluetooth available.");
        phone.exit();
    }
}
