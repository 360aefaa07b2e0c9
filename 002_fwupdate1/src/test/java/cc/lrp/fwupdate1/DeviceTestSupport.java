package cc.lrp.fwupdate1;

import device.DeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts device stand-ins on free loopback ports, writes firmware files and runs the program's
 * batch mode as its own process, as the README starts it.
 */
public abstract class DeviceTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<ServerSocket> servers = new ArrayList<>();

    @After
    public void stopDevices() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    /** Starts a device stand-in with the given options; returns it with its TCP port. */
    protected DeviceStandIn device(String... options) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(server);
        DeviceStandIn device = new DeviceStandIn(options);
        Thread thread = new Thread(() -> device.serve(server));
        thread.setDaemon(true);
        thread.start();
        return device;
    }

    /** TCP port of the last device started. */
    protected int port() {
        return servers.get(servers.size() - 1).getLocalPort();
    }

    /** Writes a firmware file; options as FirmwareWriter's command line. */
    protected File firmware(String... options) throws Exception {
        File file = folder.newFile();
        String[] args = new String[options.length + 1];
        args[0] = file.getPath();
        System.arraycopy(options, 0, args, 1, options.length);
        FirmwareWriter.main(args);
        return file;
    }

    /** Runs the program with the serial ports given, as NAME:TCPPORT list; returns what it printed. */
    protected String run(String ports, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Duser.language=en",
            "-Duser.home=" + folder.getRoot(), "-Dserialio.ports=" + ports, "cc.lrp.fwupdate1.Main"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    protected String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
