/*
 * Stand-in for the serial port class of the commercial SerialPort library (package Serialio),
 * which cannot be had here. A TCP connection on this machine stands for the serial line, and the
 * bytes it moves and counts are real. System properties set it up:
 *   serialio.ports  the ports getPortList returns, each NAME:TCPPORT, comma separated
 *                   (for example usbmodem1:7070,usbmodem2:7071);
 *   serialio.host   the host of those TCP ports, localhost when not set.
 * A port name opens the TCP port of the listed name it ends with; any other name is an
 * IOException, as is a TCP port where nothing listens.
 */
package Serialio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialPortLocal {

    /** Version of this stand-in, in the library's layout: major in the high word. */
    private static final int LIB_VERSION = 1 << 16;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /** Bytes put but not yet drained onto the line. */
    private final ByteArrayOutputStream txBuffer = new ByteArrayOutputStream();

    public SerialPortLocal(SerialConfig config) throws IOException {
        socket = new Socket(System.getProperty("serialio.host", "localhost"), tcpPort(config.getPortName()));
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    private static String[] entries() {
        String list = System.getProperty("serialio.ports", "");
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    private static int tcpPort(String portName) throws IOException {
        for (String entry : entries()) {
            int colon = entry.lastIndexOf(':');
            if (portName != null && portName.endsWith(entry.substring(0, colon))) {
                return Integer.parseInt(entry.substring(colon + 1));
            }
        }
        throw new IOException("No such port: " + portName);
    }

    public static String[] getPortList() throws IOException {
        String[] entries = entries();
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].substring(0, entries[i].lastIndexOf(':'));
        }
        return names;
    }

    /** The library must be told of a name it did not list; every name listed here opens. */
    public static void addPortName(String portName) {
    }

    public int getLibVer() {
        return LIB_VERSION;
    }

    public void setTimeoutRx(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    /** The library counts bytes read since its last buffer check; nothing here keeps that count. */
    public void clearReadSinceRxBufCheck() {
    }

    /** The library counts bytes sent since its buffer was last empty; nothing here keeps that count. */
    public void clearSendSinceTxBufEmpty() {
    }

    /** A TCP line has no DTR signal to set. */
    public void setDTR(boolean on) {
    }

    public void putByte(byte b) throws IOException {
        txBuffer.write(b);
    }

    /** Sends every byte put so far and waits until it has left. */
    public void txDrain() throws IOException {
        txBuffer.writeTo(out);
        txBuffer.reset();
        out.flush();
    }

    /** Drops the bytes put but not sent. */
    public void txFlush() throws IOException {
        txBuffer.reset();
    }

    /** Drops the bytes received but not read. */
    public void rxFlush() throws IOException {
        while (in.available() > 0) {
            in.skip(in.available());
        }
    }

    public int rxReadyCount() throws IOException {
        return in.available();
    }

    /** Next received byte, 0 to 255; waits up to the receive timeout. */
    public int getByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Port closed");
        }
        return b;
    }

    public void close() throws IOException {
        socket.close();
    }
}
