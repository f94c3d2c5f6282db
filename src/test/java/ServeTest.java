/*
 * Connects a remote Bluetooth device to the MIDlet's Serial Port service and checks what the
 * client reads, and what the status list shows while linked and after the link ends. The GPS
 * replays one line holding a GGA and an RMC sentence, and the client must receive them as two
 * CRLF-ended lines. A link can end from either side, after which the MIDlet must wait for and
 * serve a new client.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServeTest {

    static final String GGA = "$GPGGA,120001.00,6010.0010,N,02456.0010,E,1,07,1.2,25.0,M,17.0,M,,*59";
    /** The update as it reaches the client: one line a sentence. */
    static final String LINES = GGA + "\r\n" + Phone.FIX + "\r\n";

    Phone phone;
    List status;
    String url;

    @Before
    public void start() throws Exception {
        // Both sentences sit on one replayed line, so each update carries both of them.
        phone = Phone.start(GGA + Phone.FIX, true);
        status = phone.get("statusList");
        Phone.await(() -> status.getString(0).equals("Status: Waiting connection"));
        // The service URL is looked up only once the status row shows the MIDlet waiting for a
        // connection.
        url = Phone.findService();
    }

    @After
    public void exit() throws Exception {
        // While a client is connected the list offers Disconnect instead of Exit, so teardown
        // waits for Exit to come back before pressing it.
        Phone.await(() -> Phone.commands(status).contains(phone.get("exitCommand")));
        phone.exit();
    }

    interface Session {
        Object run(InputStream in) throws Exception;
    }

    /**
     * A remote device's link to ExtGPS, closed after the session.
     */
    Object connect(Session session) throws Exception {
        // The session runs on the remote device's own stack. The finally closes the stream and the
        // link even when an assertion fails, and that close is how the client side ends the link.
        return Phone.remote(() -> {
            StreamConnection link = (StreamConnection) Connector.open(url);
            InputStream in = link.openInputStream();
            try {
                return session.run(in);
            } finally {
                in.close();
                link.close();
            }
        });
    }

    /**
     * The next update as the remote device reads it: its two lines.
     */
    static String update(InputStream in) throws IOException {
        StringBuilder update = new StringBuilder();
        // Stops after the second newline or at end of stream. For LINES that is right after the
        // RMC sentence's CRLF, so the next update stays unread. A stream that closes early gives
        // back what was read so far.
        for (int c, lines = 0; lines < 2 && (c = in.read()) != -1;) {
            update.append((char) c);
            lines += c == '\n' ? 1 : 0;
        }
        return update.toString();
    }

    /**
     * After a link ends: ExtGPS waits again, offers Exit, shows no peer, and serves the next client.
     */
    void servesTheNextClient() throws Exception {
        Phone.await(() -> status.getString(0).equals("Status: Waiting connection"));
        assertEquals("Bluetooth: Not connected ", status.getString(2));
        assertSame(phone.get("redIcon"), status.getImage(2));
        assertTrue(Phone.commands(status).contains(phone.get("exitCommand")));
        assertFalse(Phone.commands(status).contains(phone.get("disconnectCommand")));
        // A fresh link must again deliver one complete update.
        assertEquals(LINES, connect(ServeTest::update));
    }

    @Test
    public void sendsEachUpdateOneSentenceALineAndShowsTheClient() throws Exception {
        connect(in -> {
            assertEquals(LINES, update(in));
            assertEquals(LINES, update(in));
            // Inside the session LocalDevice is the remote client, so row 2 must show the client's
            // own name and address.
            LocalDevice me = LocalDevice.getLocalDevice();
            assertEquals("Bluetooth: " + me.getFriendlyName() + " " + me.getBluetoothAddress(), status.getString(2));
            assertSame(phone.get("greenIcon"), status.getImage(2));
            assertEquals("Status: Client connected", status.getString(0));
            assertTrue(Phone.commands(status).contains(phone.get("disconnectCommand")));
            assertFalse(Phone.commands(status).contains(phone.get("exitCommand")));
            return null;
        });
    }

    @Test
    public void disconnectFromThePhoneEndsTheLink() throws Exception {
        connect(in -> {
            update(in);
            // Pressed from the remote thread while the link is still open. Draining the stream
            // until -1 shows that the MIDlet closed its end.
            phone.press("disconnectCommand");
            while (in.read() != -1) {
            }
            return null;
        });
        servesTheNextClient();
    }

    @Test
    public void disconnectFromTheRemoteSideIsNoticed() throws Exception {
        // Reads one update, then the finally in connect closes the link from the client side.
        connect(ServeTest::update);
        servesTheNextClient();
    }
}
