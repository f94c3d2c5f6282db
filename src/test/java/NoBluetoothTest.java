import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class NoBluetoothTest {

    @Test
    public void withoutRadioShowsTheErrorFormAndExits() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            // no emulated radio answers there
            System.setProperty("bluecove.emu.rmiRegistryPort", "" + free.getLocalPort());
        }
        Phone phone = Phone.start("$GPRMC,120000.00,V,,,,,,,171226,,,N*7F", false);
        Form end = Phone.await(() -> phone.current() instanceof Form
                && phone.current() != phone.get("btPermissionForm") ? (Form) phone.current() : null);
        assertTrue(((StringItem) end.get(0)).getText().startsWith("No Bluetooth available."));
        phone.press("exitCommand");
        Phone.await(phone::ended);
    }
}
