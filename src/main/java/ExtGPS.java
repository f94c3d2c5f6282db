/*
 * Shares the phone's location fix over Bluetooth as a serial-port service that streams NMEA-0183
 * text to one client at a time. startApp builds a three-row status list, registers the Bluetooth
 * service and starts the LocationHandler. It then starts a thread running run() to refresh the fix
 * row, and loops calling serveOneConnection until stopped is set or the notifier is gone. Each
 * accepted connection gets a new NmeaWriter, which blocks until the link ends. Meanwhile UI
 * commands can close that writer, or end the whole MIDlet through exit().
 */
import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtGPS extends MIDlet implements CommandListener, ItemCommandListener, Runnable {

    // More info item in help form
    public final StringItem moreInfoItem = new StringItem(
            "More info", "http://www.acmesoft.example/extgps", Item.HYPERLINK);

    /**
     * Help and about content
     */
    public Form helpForm = new Form("Acmesoft ExtGPS Help",
            new Item[]{
                new InfoItem("External GPS",
                    "Share phone's built-in GPS module via Bluetooth"),
                moreInfoItem,
                new InfoItem("License",
                    "You are granted a free personal, non-exclusive, non-transferable, revocable and limited license to use provided software on compatible equipment for non-commercial purposes. "),
                new InfoItem("Using the application",
                    "After starting application, it immediately starts obtaining positioning information from the GPS.\n\n" +
                    "Applications current status is displayed on the first line of the display (e.g. waiting connection, connected)\n\n"+
                    "When a satellite fix and NMEA-compatible data are available, you should see text NMEA-0183 and a green indicator on the second line of the display.\n\n"+
                    "Now, connecting the remote device to ExtGPS Bluetooth service should make the third line show remote device's name and device address."),
                new InfoItem("",
                    "Receiving NMEA data\n\n" +
                    "When the both indicators are green, GPS data is being sent over the Bluetooth link at approximately 1 position per second.\n\n"+
                    "Creating Bluetooth serial links for laptops is explained in More Info link above.\n\n"+
                    "After you are finished, you can either disconnect from your mapping software, or press right softkey for disconnecting from the handset side.  However, this does not stop the satellite tracking, so to conserve power you should exit from the application when you no longer need it."
            ),
                new InfoItem("Copyright", "2007 \u00A9 Acmesoft Ltd\nwww.acmesoft.example"),
                new InfoItem("Version", getAppProperty("MIDlet-Version")),
                new InfoItem("Credits", "Jane Doe"),
            });

    /**
     * Permission forms
     */
    public Form permissionPositionForm = new Form("Acmesoft ExtGPS",
            new Item[]{
                new InfoItem("Initializing",
                    "This application requires positioning permission.  Please answer yes to permission request, or exit application.")
            });
    /**
     * Shown while registerService runs, so any Bluetooth permission prompt appears over this
     * explanation; Exit is its only command.
     */
    public Form btPermissionForm = new Form("Acmesoft ExtGPS",
            new Item[]{
                new InfoItem("Initializing",
                    "This application requires Bluetooth connectivity permission.  Please enable Bluetooth and answer yes to permission request, or exit application.")
            });
    /**
     * Displayed over statusList by commandAction, which makes the list current again once the
     * alert is dismissed.
     */
    public Alert aboutAlert = new Alert("Acmesoft ExtGPS",
            "Version " + getAppProperty("MIDlet-Version"),
            null, AlertType.INFO);

    /**
     * Rows are addressed by index: 0 holds the status from setStatus, 1 the fix and NMEA state
     * from showFixStatus, and 2 the connected device from showRemoteDevice. startApp must append
     * all three before any of these set calls run.
     */
    public List statusList = new List("Acmesoft ExtGPS",
        Choice.IMPLICIT);

    /**
     * Commands, locationHandler/thread, etc.
     */
    public Command openCommand = new Command("Open", Command.SCREEN, 1);
    public Command goBackCommand = new Command("Back", Command.BACK, 1);
    public Command helpCommand = new Command("Help", Command.SCREEN, 1);
    public Command aboutCommand = new Command("About", Command.SCREEN, 2);
    public Command exitCommand = new Command("Exit", Command.EXIT, 10);
    /**
     * Replaces exitCommand on statusList while a client is connected; it closes only the current
     * writer and leaves the service registered.
     */
    public Command disconnectCommand = new Command("Disconnect", Command.EXIT, 10);
    public LocationHandler locationHandler = new LocationHandler();
    /**
     * Set by exit(); it ends the accept loop in startApp and the refresh loop in run(), although
     * run sees it only after the next location update wakes it.
     */
    public boolean stopped;
    /**
     * Non-null only while serveOneConnection is serving a client; the UI thread reads it to
     * disconnect that client.
     */
    public NmeaWriter writer;
    public StreamConnectionNotifier notifier;
    public StreamConnection connection;
    /**
     * When true, location updates are enabled only while a client is connected and disabled
     * afterwards; when false, startApp enables them once for the whole session.
     */
    public boolean locationPerConnection = false;

    public Image redIcon;
    public Image greenIcon;
    public Image emptyIcon;
    public Thread locationThread;
    /**
     * Hash of the last fix/NMEA pair drawn by showFixStatus, so unchanged updates skip redrawing
     * row 1.
     */
    public int lastStatusHash = -1;

    /**
     * Sets stopped and closes and clears the notifier, so the accept loop condition in startApp
     * fails; then releases the location provider and tells the platform the MIDlet is destroyed.
     * Close errors are ignored because the MIDlet is ending anyway.
     */
    public final void exit() {
        stopped = true;
        setStatus("Exit");
        try {
            if (notifier != null) {
                notifier.close();
            }
        } catch (Exception e) {
        } finally {
            notifier = null;
        }
        if (locationHandler != null) {
            locationHandler.close();
        }
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            exit();
            return;
        }

        // Closing the writer nulls its output stream, so NmeaWriter.writeLoop leaves its loop on
        // its next pass or fails writing. serveOneConnection's finally block then restores Exit
        // and goes back to waiting for a client.
        if (c == disconnectCommand) {
            setStatus("Disconnecting");
            if (writer != null) {
                writer.close();
            }
            writer = null;
            return;
        }

        // Back is the only command added to helpForm, so any command there returns to the status
        // list.
        if (d == helpForm) {
            Display.getDisplay(this).setCurrent(statusList);
            return;
        } else if (d == statusList) {
            if (c == helpCommand) {
                Display.getDisplay(this).setCurrent(helpForm);
                return;
            } else if (c == aboutCommand) {
                // The two-argument setCurrent shows the alert first and switches to statusList
                // after it is dismissed.
                Display.getDisplay(this).setCurrent(aboutAlert, statusList);
                return;
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Logs to the console and rewrites row 0, which must already exist; startApp appends the rows
     * before registerService makes the first call.
     */
    public final void setStatus(String status) {
        System.out.println(status);
        statusList.set(0, "Status: " + status, emptyIcon);
    }

    /**
     * Makes the device generally discoverable, opens an RFCOMM server notifier and adds SDP
     * attributes so clients see a serial port. Any failure, including Bluetooth being off,
     * propagates as IOException to startApp, which shows the no-Bluetooth form.
     */
    public final void registerService() throws IOException {
        LocalDevice local = LocalDevice.getLocalDevice();
        setStatus("Discoverable");
        local.setDiscoverable(DiscoveryAgent.GIAC);
        setStatus("Register service");
        notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:39872349873298473298749823794743;name=Acmesoft ExtGPS");
        ServiceRecord rec = local.getRecord(notifier);
        DataElement serviceRecordStruct = new DataElement(DataElement.DATSEQ);
        // Attribute 0x0001 is the service class ID list, and UUID 0x1101 is the Serial Port class,
        // so standard serial-port clients can find the service.
        serviceRecordStruct.addElement(new DataElement(DataElement.UUID, new UUID(0x1101)));
        rec.setAttributeValue(0x0001, serviceRecordStruct);
        DataElement serviceNameStr = new DataElement(DataElement.STRING,
                getAppProperty("MIDlet-Description"));
        // Attributes 0x101 and 0x102 hold the service description and provider name, filled from
        // the JAD properties.
        rec.setAttributeValue(0x101, serviceNameStr);
        DataElement vendorNameStr = new DataElement(DataElement.STRING,
                getAppProperty("MIDlet-Vendor"));
        rec.setAttributeValue(0x102, vendorNameStr);

        DataElement publicBrowseGroup = new DataElement(DataElement.DATSEQ);
        // Putting the public browse group in attribute 0x0005 lets clients that browse, rather
        // than search by UUID, list the service.
        publicBrowseGroup.addElement(new DataElement(DataElement.UUID, new UUID(0x1002)));
        rec.setAttributeValue(0x0005, publicBrowseGroup);
        // Sets the Positioning major service class bit in the device class.
        rec.setDeviceServiceClasses(0x10000);

        // Edits to the record take effect only once they are pushed back with updateRecord.
        local.updateRecord(rec);
    }

    /**
     * A null device shows "Not connected" with the red icon. Otherwise the friendly name is
     * fetched with true, which forces a remote name request that can block; if that fails, the
     * name shows as "???".
     */
    public final void showRemoteDevice(RemoteDevice rdev) {
        String dev = "";
        String name = "Not connected";
        if (rdev != null) {
            dev = rdev.getBluetoothAddress();
            try {
                name = rdev.getFriendlyName(true);
            } catch (IOException e) {
                name = "???";
            }
        }

        statusList.set(2, "Bluetooth: " + name + " " + dev,
                rdev != null ? greenIcon : redIcon);
    }

    /**
     * Runs the whole session on the calling thread and returns only after the accept loop ends. If
     * any icon fails to load, startup aborts with MIDletStateChangeException.
     */
    public void startApp() throws MIDletStateChangeException {
        try {
            redIcon = Image.createImage("/red.png");
            greenIcon = Image.createImage("/green.png");
            emptyIcon = Image.createImage("/empty.png");
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }

        permissionPositionForm.addCommand(exitCommand);
        permissionPositionForm.setCommandListener(this);

        btPermissionForm.addCommand(exitCommand);
        btPermissionForm.setCommandListener(this);

        statusList.addCommand(helpCommand);
        statusList.addCommand(aboutCommand);
        statusList.addCommand(exitCommand);
        statusList.setCommandListener(this);
        // These three appends create rows 0, 1 and 2, which every later set call depends on.
        statusList.append("", emptyIcon);
        statusList.append("", emptyIcon);
        statusList.append("", emptyIcon);
        showRemoteDevice(null);
        showFixStatus(false, false);

        helpForm.addCommand(goBackCommand);
        helpForm.setCommandListener(this);

        moreInfoItem.addCommand(openCommand);
        moreInfoItem.setItemCommandListener(this);

        // Created here but started only after the location provider is set up, so run() waits on a
        // handler that has a provider.
        locationThread = new Thread(this);

        try {
            // Each permission form is made current just before the step whose permission prompt it
            // explains.
            Display.getDisplay(this).setCurrent(btPermissionForm);
            try {
                registerService();
            } catch (IOException e) {
                Form end = new Form("Acmesoft ExtGPS");

                end.append("No Bluetooth available.  Please turn on Bluetooth and restart the application.");
                end.addCommand(exitCommand);
                end.setCommandListener(this);

                Display.getDisplay(this).setCurrent(end);
                return;
            }

            Display.getDisplay(this).setCurrent(permissionPositionForm);
            try {
                locationHandler.start();
                // With locationPerConnection false the listener runs for the whole session.
                // Otherwise it is enabled per connection in serveOneConnection.
                if (!locationPerConnection) {
                    locationHandler.enableListener();
                }
            } catch (Exception e) {
                Form end = new Form("Acmesoft ExtGPS");

                end.append("No suitable positioning methods.  This application requires GPS based positioning supporting NMEA-0183.  Check S60 menu Tools -> Settings -> General -> Positioning.");
                end.addCommand(exitCommand);
                end.setCommandListener(this);

                Display.getDisplay(this).setCurrent(end);
                return;
            }

            Display.getDisplay(this).setCurrent(statusList);

            locationThread.start();


            // Each pass serves one client. The loop ends when exit sets stopped or clears the
            // notifier, or when serveOneConnection throws something other than IOException, which
            // the catch below handles.
            while (!stopped && notifier != null) {
                serveOneConnection();
            }
            if (notifier != null) {
                notifier.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after the loop or an unexpected exception; it releases the provider and destroys
        // the MIDlet.
        locationHandler.close();
        setStatus("exit");
        notifyDestroyed();
    }

    /**
     * Blocks in acceptAndOpen until a client connects, then in writer.open until the link ends.
     * The finally block resets the commands, the per-connection listener and the device row
     * whatever the outcome.
     */
    private void serveOneConnection() {
        connection = null;
        try {
            showRemoteDevice(null);
            setStatus("Waiting connection");
            connection = notifier.acceptAndOpen();
            RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
            showRemoteDevice(dev);

            if (locationPerConnection) {
                locationHandler.enableListener();
                if (!locationThread.isAlive()) {
                    locationThread.start();
                }
            }
            setStatus("Client connected");
            writer = new NmeaWriter(locationHandler);
            // Commands are swapped before writer.open blocks, so the user can disconnect while
            // data is flowing.
            statusList.removeCommand(exitCommand);
            statusList.addCommand(disconnectCommand);
            writer.open(connection);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            statusList.removeCommand(disconnectCommand);
            statusList.addCommand(exitCommand);
            if (locationPerConnection) {
                locationHandler.disableListener();
            }
            setStatus("Disconnected");
            writer = null;
            connection = null;
        }
    }

    /**
     * Only moreInfoItem is handled. Under MIDP, platformRequest returns true when the MIDlet must
     * exit before the request can be served, so the MIDlet exits then. An IOException, such as no
     * handler for the target, is ignored and the help form stays as it is.
     */
    public void commandAction(Command c, Item i) {
        if (i == moreInfoItem) {
            try {
                if (platformRequest(moreInfoItem.getText())) {
                    exit();
                }
                return;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds a key from the two flags, for example fix=true, nmea=false gives "truefalse", and
     * returns early if its hash equals the last one drawn. Only these flags feed the key, so row 1
     * is rewritten only when one of them changes. The icon is green only when both are true.
     */
    public final void showFixStatus(boolean fix, boolean nmea) {
        int hash = (fix + "" + nmea).hashCode();
        if (hash == lastStatusHash) {
            return;
        }
        lastStatusHash = hash;
        statusList.set(1, locationHandler.methodName() + ":  " + (fix ? "Fix " : "") + (nmea ? "NMEA-0183" : "No data"),
            fix && nmea ? greenIcon : redIcon);
    }

    /**
     * Body of locationThread: each location update wakes it, and it redraws row 1 from the
     * handler's latest validity flag and whether an NMEA sentence arrived.
     */
    public void run() {
        while (!stopped) {
            locationHandler.awaitUpdate();
            showFixStatus(locationHandler.valid,
                locationHandler.nmeaSentence != null);
        }
    }
}
