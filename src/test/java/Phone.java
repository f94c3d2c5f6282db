import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Starts ExtGPS in MicroEmulator as its run does, on a Bluetooth emulator stack of its own when
 * there is a radio, and works its soft keys. The MIDlet's own classes come from the emulator's
 * class loader, so its fields are read by name.
 */
final class Phone {

    /** An update without a fix, and one with. */
    static final String NO_FIX = "$GPRMC,120000.00,V,,,,,,,171226,,,N*7F";
    static final String FIX = "$GPRMC,120001.00,A,6010.0010,N,02456.0010,E,0.5,45.0,171226,,,A*6B";

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * nmea null: no location provider. radio false: no Bluetooth emulator to reach.
     */
    static Phone start(String nmea, boolean radio) throws Exception {
        if (nmea == null) {
            System.clearProperty("extgps.nmea");
        } else {
            File source = File.createTempFile("extgps", ".nmea");
            source.deleteOnExit();
            Files.write(source.toPath(), nmea.getBytes());
            System.setProperty("extgps.nmea", source.getPath());
        }
        Runnable host = () -> Headless.main(new String[] {"--propertiesjad", "src/main/jad/ExtGPS.jad", "ExtGPS"});
        if (radio) {
            EmulatorTestsHelper.startInProcessServer();
            EmulatorTestsHelper.runNewEmulatorStack(host);
        } else {
            new Thread(host).start();
        }
        Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
        contexts.setAccessible(true);
        Phone phone = new Phone(await(() -> {
            for (Object m : ((Map<?, ?>) contexts.get(null)).keySet().toArray()) {
                if (m != null && m.getClass().getName().equals("ExtGPS")) {
                    return (MIDlet) m;
                }
            }
            return null;
        }));
        // registered as soon as MIDlet's constructor runs: its fields are set once startApp shows a screen
        await(() -> phone.current() != null);
        return phone;
    }

    /**
     * Runs the work as a remote device on an emulator stack of its own and gives its result.
     */
    @SuppressWarnings("unchecked")
    static <T> T remote(Callable<T> work) throws Exception {
        Object[] result = new Object[2];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                result[0] = work.call();
            } catch (Throwable e) {
                result[1] = e;
            }
        }).join();
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return (T) result[0];
    }

    /**
     * A remote device's search for the Serial Port service: its URL, or null when there is none.
     */
    static String findService() throws Exception {
        return remote(() -> LocalDevice.getLocalDevice().getDiscoveryAgent()
                .selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
    }

    @SuppressWarnings("unchecked")
    <T> T get(String field) throws Exception {
        return (T) midlet.getClass().getField(field).get(midlet);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Vector<?> commands(Displayable d) throws Exception {
        return (Vector<?>) call(d, "getCommands");
    }

    private static Object call(Displayable d, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    /**
     * The soft key: the command must be on the current screen, and goes to that screen's listener.
     */
    void press(Command c) throws Exception {
        Displayable d = current();
        assertTrue(c.getLabel() + " on " + d.getTitle(), commands(d).contains(c));
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
    }

    void press(String command) throws Exception {
        press((Command) get(command));
    }

    /**
     * Waits for a form whose text starts so, as the error forms are.
     */
    void awaitForm(String text) throws Exception {
        await(() -> ((StringItem) ((Form) current()).get(0)).getText().startsWith(text));
    }

    /**
     * The Exit soft key, then waits for the MIDlet to end.
     */
    void exit() throws Exception {
        press("exitCommand");
        await(this::ended);
    }

    boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * Polls for up to ten seconds until the condition gives something other than null or false.
     * An exception counts as not yet, as when the screen is still being built.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        Exception last = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception e) {
                last = e;
            }
        }
        throw new AssertionError("timed out", last);
    }
}
