/*
 * Streams NMEA text from a LocationHandler to one Bluetooth client. open stores the connection and
 * blocks in pump until writeLoop ends, after which the streams and connection are closed. close
 * can also be called from another thread. It nulls output, which writeLoop checks before each
 * pass, so the loop ends after its current wait.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Writes NMEA data to a stream connection, blocking the calling thread
 * until the connection is closed.
 */
public final class NmeaWriter {
    public LocationHandler locationHandler;

    public StreamConnection connection;
    public InputStream input;
    public OutputStream output;

    public NmeaWriter(LocationHandler locationHandler) {
        this.locationHandler = locationHandler;
    }

    public final void open(StreamConnection conn) throws IOException {
        connection = conn;
        pump(conn);
    }

    /**
     * The finally block releases the streams and connection even when opening a stream or
     * writeLoop fails on a broken link.
     */
    private void pump(StreamConnection conn) throws IOException {
        try {
            input = conn.openInputStream();
            output = conn.openOutputStream();

            writeLoop();
        } finally {
            close();
        }
    }

    public final void close() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
        }
        output = null;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        input = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }

    private void writeLoop() throws IOException {
        OutputStream out;
        // Copying output into a local each pass means a write never uses a field that close may
        // null concurrently.
        while ((out = output) != null) {
            String data = locationHandler.nmeaSentence;
            if (data != null) {
                StringBuffer fixedData = new StringBuffer();
                int i = 0;
                int l = 0;
                // put each NMEA sentence on its own line, terminated with CRLF
                do {
                    // Example: "$GPGGA,1$GPRMC,2" finds the second '$' at 8, emits "$GPGGA,1\r\n"
                    // and sets l=8; no '$' follows, so the remainder gives "$GPRMC,2\r\n". The
                    // search starts at i+1, so a '$' at index 0 never yields an empty line. Empty
                    // data appends and writes nothing.
                    i = data.indexOf('$', i + 1);
                    if (i != -1) {
                        fixedData.append(data.substring(l, i));
                        fixedData.append("\r\n");
                        l = i;
                    } else {
                        break;
                    }
                } while (true);
                if (l < data.length()) {
                    fixedData.append(data.substring(l));
                    fixedData.append("\r\n");
                }
                data = fixedData.toString();
                out.write(data.getBytes());
            }
            out.flush();
            // Waits for the next location update, so about one block is sent per update; a closed
            // link is noticed on the next write or pass.
            locationHandler.awaitUpdate();
        }
    }
}
