package cc.lrp.fwupdate1;

import device.DeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts device stand-ins on free loopback ports, writes firmware files and runs the program's
 * batch mode as its own process, as the README starts it.
 */
public abstract class DeviceTestSupport {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final List<ServerSocket> servers = new ArrayList<>();

    @AfterClass
    public static void stopDevices() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    /** Starts a device stand-in with the given options; returns it with its TCP port. */
    protected static DeviceStandIn device(String... options) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        DeviceStandIn device = new DeviceStandIn(options);
        Thread thread = new Thread(() -> device.serve(server));
        thread.setDaemon(true);
        thread.start();
        return device;
    }

    /** TCP port of the last device started. */
    protected static int port() {
        return servers.get(servers.size() - 1).getLocalPort();
    }

    /** Writes a firmware file; options as FirmwareWriter's command line. */
    protected static File firmware(String... options) throws Exception {
        File file = folder.newFile();
        String[] args = new String[options.length + 1];
        args[0] = file.getPath();
        System.arraycopy(options, 0, args, 1, options.length);
        FirmwareWriter.main(args);
        return file;
    }

    /** Runs the program with the serial ports given, as NAME:TCPPORT list; returns what it printed. */
    protected static String run(String ports, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Duser.language=en",
            "-Duser.home=" + folder.getRoot(), "-Dserialio.ports=" + ports, "cc.lrp.fwupdate1.Main"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
