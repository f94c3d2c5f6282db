/*
 * Starts the MIDlet and checks its first status list. Then, acting as a remote device, it runs a
 * Bluetooth inquiry and a service search to read the Serial Port record the MIDlet published. A
 * second case starts with no location source and expects the positioning error form. Each test
 * leaves the MIDlet running for the teardown to exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    Phone phone;

    @After
    public void exit() throws Exception {
        phone.exit();
    }

    /**
     * A remote device's view: the devices it finds with their service classes, and the Serial Port
     * records of one.
     */
    static class Search implements DiscoveryListener {
        /**
         * Holds the service classes each device reported during the inquiry, so they can be
         * checked for whichever device offers the service.
         */
        final Map<RemoteDevice, Integer> devices = new HashMap<>();
        ServiceRecord record;
        boolean done;

        /**
         * Clears done after waking, so the same listener can wait first for the inquiry and then
         * for each service search in turn.
         */
        synchronized void await() throws InterruptedException {
            while (!done) {
                wait();
            }
            done = false;
        }

        public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
            devices.put(device, deviceClass.getServiceClasses());
        }

        public void servicesDiscovered(int transID, ServiceRecord[] records) {
            // Only the first record is kept. It is not reset between searches, so the test stops
            // at the first device that gave one.
            record = records[0];
        }

        public synchronized void serviceSearchCompleted(int transID, int respCode) {
            done = true;
            notifyAll();
        }

        /**
         * The end of the inquiry is signalled through the same done flag as a service search.
         */
        public void inquiryCompleted(int discType) {
            serviceSearchCompleted(0, discType);
        }
    }

    @Test
    public void registersTheSerialPortServiceAndShowsTheStatusList() throws Exception {
        phone = Phone.start(Phone.NO_FIX, true);
        List status = phone.get("statusList");
        // Waits for two things at once: the list being on screen, and its status row reporting
        // that it waits for a client.
        Phone.await(() -> phone.current() == status && status.getString(0).equals("Status: Waiting connection"));
        assertEquals("Acmesoft ExtGPS", status.getTitle());
        // red: "No data" until the first update, then the update's NMEA without a fix
        assertTrue(status.getString(1).matches("Satellite:  (No data|NMEA-0183)"));
        assertSame(phone.get("redIcon"), status.getImage(1));
        assertEquals("Bluetooth: Not connected ", status.getString(2));
        assertSame(phone.get("redIcon"), status.getImage(2));

        ServiceRecord service = Phone.remote(() -> {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            Search found = new Search();
            agent.startInquiry(DiscoveryAgent.GIAC, found);
            found.await();
            for (RemoteDevice device : found.devices.keySet()) {
                // Searches by the Serial Port UUID and asks for the name, description, provider
                // and browse group attributes along with the record.
                agent.searchServices(new int[] {0x100, 0x101, 0x102, 0x5}, new UUID[] {new UUID(0x1101)}, device, found);
                found.await();
                if (found.record != null) {
                    // The device class reported by the inquiry must carry service-class bit
                    // 0x10000 as well.
                    assertEquals(0x10000, found.devices.get(device) & 0x10000);
                    return found.record;
                }
            }
            return null;
        });
        assertEquals("Acmesoft ExtGPS", service.getAttributeValue(0x100).getValue());
        assertEquals("Share phone's built-in GPS module via Bluetooth", service.getAttributeValue(0x101).getValue());
        assertEquals("Acmesoft Ltd", service.getAttributeValue(0x102).getValue());
        // Attribute 0x5 holds a sequence, and its first element must be the 0x1002 browse group
        // UUID.
        DataElement browseGroup = (DataElement) ((Enumeration<?>) service.getAttributeValue(0x5).getValue()).nextElement();
        assertEquals(new UUID(0x1002), browseGroup.getValue());
    }

    @Test
    public void withoutPositioningShowsTheErrorForm() throws Exception {
        // A null source leaves extgps.nmea unset, so no location provider is given and the MIDlet
        // must show the error form.
        phone = Phone.start(null, true);
        phone.awaitForm("No suitable positioning methods.");
    }
}
