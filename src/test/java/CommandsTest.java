/*
 * Drives the MIDlet's soft keys in the emulator and checks each screen they lead to. Each test
 * starts from a fresh MIDlet that shows its status list, with a GPS reporting no fix and a
 * Bluetooth emulator running. The more-info test swaps the emulator's host object so that
 * page-open requests are recorded. The exit test checks that the Bluetooth service and the
 * location provider are both released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class CommandsTest {

    Phone phone;
    Object status;

    @Before
    public void start() throws Exception {
        phone = Phone.start(Phone.NO_FIX, true);
        status = phone.get("statusList");
        Phone.await(() -> phone.current() == status);
    }

    @After
    public void exit() throws Exception {
        // The more-info and exit tests end the MIDlet themselves, so Exit is pressed only when the
        // MIDlet is still running.
        if (!phone.ended()) {
            phone.exit();
        }
    }

    @Test
    public void helpShowsTheVersionAndBackReturns() throws Exception {
        phone.press("helpCommand");
        Form help = Phone.await(() -> phone.current() == phone.get("helpForm") ? (Form) phone.current() : null);
        assertEquals("Acmesoft ExtGPS Help", help.getTitle());
        assertEquals("Version\n\n1.0.0", ((StringItem) help.get(6)).getText());
        phone.press("goBackCommand");
        Phone.await(() -> phone.current() == status);
    }

    @Test
    public void aboutShowsTheVersionThenTheStatusList() throws Exception {
        phone.press("aboutCommand");
        Alert about = Phone.await(() -> phone.current() instanceof Alert ? (Alert) phone.current() : null);
        assertEquals("Version 1.0.0", about.getString());
        phone.press(Alert.DISMISS_COMMAND);
        Phone.await(() -> phone.current() == status);
    }

    @Test
    public void moreInfoHandsTheLinkToThePhoneAndExitsWhenItMust() throws Exception {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        List<String> requests = new ArrayList<>();
        boolean[] mustExit = {false};
        // Every call except platformRequest is passed on to the real host. platformRequest records
        // its URL and returns mustExit[0], because ArrayList.add returns true and the && then
        // yields the flag alone.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("platformRequest")
                        ? requests.add((String) args[0]) && mustExit[0] : method.invoke(host, args)));
        StringItem moreInfo = phone.get("moreInfoItem");
        ((ItemCommandListener) phone.midlet).commandAction(phone.get("openCommand"), moreInfo);
        // With the flag false, the request returns false and the MIDlet keeps running.
        assertFalse(phone.<Boolean>get("stopped"));
        mustExit[0] = true;
        ((ItemCommandListener) phone.midlet).commandAction(phone.get("openCommand"), moreInfo);
        // Only the second request's URL is checked. With the flag now true, the MIDlet must end by
        // itself, without Exit being pressed.
        assertEquals(2, requests.size());
        assertEquals("http://www.acmesoft.example/extgps", requests.get(1));
        Phone.await(phone::ended);
    }

    @Test
    public void exitClosesTheServiceAndTheGpsAndEndsTheMidlet() throws Exception {
        Object gps = phone.get("locationHandler");
        phone.exit();
        // The provider field is read by reflection because the handler's class comes from the
        // emulator's class loader. A null provider shows the GPS was let go, and a remote device
        // finding no Serial Port service shows the service was closed.
        assertNull(gps.getClass().getField("provider").get(gps));
        assertNull(Phone.findService());
    }
}
