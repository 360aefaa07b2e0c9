/*
 * Device stand-in: a small program that plays the device's bootloader on a loopback TCP port, for
 * the Serialio stand-in in stubs/ to connect to. It echoes every byte twice. When the last eight
 * bytes are its query key (one of FirmwareInfo.queries) it follows the echo with its identity in
 * FirmwareInfo's layout: the version (an old code, or 0xFF major minor patch), the type, the serial
 * low byte and high byte. Other 8-byte commands are firmware data; once data has come, it answers
 * with its after-update identity, on this and later connections.
 *
 *   java -cp target/fwupdate1.jar device.DeviceStandIn [--port 7070] [--key 0] [--version 1.0]
 *       [--type 1] [--serial 1] [--after VERSION] [--fault echo|silent|silent:N|reply]
 *
 * --key is the index of the query key in FirmwareInfo.queries; --after defaults to --version.
 * --fault echo: every echo is wrong; silent: nothing is echoed; silent:N: nothing after the first N
 * bytes; reply: a reply follows the first data command. When the updater closes the line, it
 * prints how many bytes and data commands came.
 */
package device;

import cc.lrp.fwupdate1.core.FirmwareInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class DeviceStandIn {

    private final Map<String, String> options = new HashMap<>();
    private final byte[] key;
    private final String fault;
    private final long echoed;
    private volatile boolean dataSeen;
    /** Bytes and data commands received on the last connection. */
    public volatile long bytes;
    public volatile int dataCommands;

    public DeviceStandIn(String... args) {
        options.put("port", "7070");
        options.put("key", "0");
        options.put("version", "1.0");
        options.put("type", "1");
        options.put("serial", "1");
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].substring(2), args[i + 1]);
        }
        key = FirmwareInfo.queries[Integer.parseInt(options.get("key"))];
        fault = options.getOrDefault("fault", "");
        echoed = fault.startsWith("silent:") ? Long.parseLong(fault.substring(7)) : Long.MAX_VALUE;
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn(args);
        ServerSocket server = new ServerSocket(Integer.parseInt(device.options.get("port")), 50, InetAddress.getLoopbackAddress());
        System.out.println("Device stand-in listening on port " + server.getLocalPort());
        device.serve(server);
    }

    /** Answers one connection after the other until the server socket is closed. */
    public void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                talk(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // the updater closed the line, or the server was closed
            }
        }
    }

    private void talk(InputStream in, OutputStream out) throws IOException {
        byte[] window = new byte[8];
        bytes = 0;
        dataCommands = 0;
        int b;
        while ((b = in.read()) >= 0) {
            System.arraycopy(window, 1, window, 0, 7);
            window[7] = (byte) b;
            bytes++;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (!fault.equals("silent") && bytes <= echoed) {
                int echo = fault.equals("echo") ? b ^ 0xFF : b;
                reply.write(echo);
                reply.write(echo);
            }
            if (Arrays.equals(window, key)) {
                reply.write(identity(options.get(dataSeen ? "after" : "version")));
            } else if (bytes % 8 == 0 && !isQuery(window)) {
                dataCommands++;
                if (!dataSeen && fault.equals("reply")) {
                    reply.write(identity(options.get("version")));
                }
                dataSeen = true;
            }
            out.write(reply.toByteArray());
            out.flush();
        }
        System.out.println("Line closed: " + bytes + " bytes received, " + dataCommands + " data commands");
    }

    private static boolean isQuery(byte[] command) {
        for (byte[] query : FirmwareInfo.queries) {
            if (Arrays.equals(query, command)) {
                return true;
            }
        }
        return false;
    }

    private byte[] identity(String version) {
        if (version == null) {
            version = options.get("version");
        }
        int serial = Integer.parseInt(options.get("serial"));
        int type = Integer.parseInt(options.get("type"));
        String[] parts = version.split("[.-]");
        if (parts.length == 1) {
            return new byte[]{(byte) Integer.parseInt(parts[0]), (byte) type, (byte) serial, (byte) (serial >> 8)};
        }
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        return new byte[]{(byte) 0xFF, (byte) Integer.parseInt(parts[0]), (byte) Integer.parseInt(parts[1]), (byte) patch,
            (byte) type, (byte) serial, (byte) (serial >> 8)};
    }
}
