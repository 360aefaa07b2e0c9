/*
 * Runs the program's batch mode as a separate process against DeviceStandIn servers on loopback
 * ports and checks what it prints, word for word. Each test starts a device with its options and
 * passes a NAME:TCPPORT list, so the port names the program sees lead to that device. Where the
 * device object is kept, the test also checks how many data commands and bytes it received. Each
 * device() call starts a new server and port() reads the latest one, so each run must come after
 * the device it talks to.
 */
package cc.lrp.fwupdate1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.DeviceStandIn;

import java.io.File;

import org.junit.Test;

/**
 * Batch mode against the device stand-in, started as the README starts it.
 */
public class BatchModeTest extends DeviceTestSupport {

    @Test
    public void identifiesTheDeviceOnThePortOfTheSettings() throws Exception {
        device("--type", "2", "--serial", "300", "--key", "3");
        // The name ttyUSB0 is tied to the last device's TCP port, and -port=ttyUSB0 selects it by
        // that name.
        String ports = "ttyUSB0:" + port();
        assertEquals("Device type: Sensor board\n", run(ports, "-batch", "-port=ttyUSB0"));
        // With -id only the type code given by --type is printed, with no line end.
        assertEquals("2", run(ports, "-batch", "-port=ttyUSB0", "-id"));
    }

    @Test
    public void detectsTheUsbModemPortOnMac() throws Exception {
        device();
        // On MAC the usbmodem port is picked out of the listed names; with only the
        // Bluetooth-Incoming name no device port is found.
        assertEquals("Device type: Controller\n", run("Bluetooth-Incoming:1,usbmodem14101:" + port(), "-batch", "-platform=MAC"));
        assertEquals("No device port was found. Check that the device is connected.\n",
            run("Bluetooth-Incoming:" + port(), "-batch", "-platform=MAC"));
    }

    @Test
    public void sendsEveryBlockOfANewerFileAndAlignsDottedVersions() throws Exception {
        DeviceStandIn device = device("--version", "1.0", "--key", "2");
        String ports = "ttyUSB0:" + port();
        // A dotted version with a patch part, 21 blocks and an alignment of 4.
        String output = run(ports, "-batch", "-port=ttyUSB0", "-alignment=4", firmware("--version", "4.2-1", "--blocks", "21").getPath());
        assertTrue(output, output.startsWith("Device type: Controller\nFile info: Brand: NOSRAM   Type: 1 (Controller)   Version: 4.2-1   Serial: 1\n"));
        assertTrue(output, output.endsWith("100% completed."));
        // Each 8-byte block goes to the device as one data command.
        assertEquals(21, device.dataCommands);
        // three queries, 21 blocks and the alignment bytes: the padding loop sends one less than asked
        assertEquals(3 * 8 + 21 * 8 + 3, device.bytes);

        // an old version code is compact: no alignment bytes
        device = device("--version", "40");
        // Both versions here are old one-number codes.
        output = run("ttyUSB0:" + port(), "-batch", "-port=ttyUSB0", "-alignment=4", firmware("--version", "50").getPath());
        assertTrue(output, output.endsWith("100% completed."));
        // One query and 21 blocks: 8 + 168 = 176 bytes, against 24 + 168 + 3 = 195 in the dotted
        // run above.
        assertEquals(8 + 21 * 8, device.bytes);
    }

    @Test
    public void simulationModeNeedsNoDevice() throws Exception {
        String output = run("", "-batch", "-simulate", firmware().getPath());
        // Progress lines are redrawn after a carriage return, so the text before the first one is
        // the device and file lines, and the last redraw ends the output.
        assertEquals("Device type: Controller\nFile info: Brand: NOSRAM   Type: 1 (Controller)   Version: 4.2   Serial: 1\n", output.substring(0, output.indexOf('\r')));
        assertTrue(output, output.endsWith("\r100% completed."));
    }

    /**
     * The limit covers all the cases together, several of which wait for the device to time out.
     */
    @Test(timeout = 120000)
    public void reportsDeviceAndPortFaults() throws Exception {
        File file = firmware();
        // A silent device never answers, an echo device answers wrongly, and type 9 is not a known
        // type.
        device("--fault", "silent");
        assertEquals("The device does not answer. Check the connection and try again.\n", run("ttyUSB0:" + port(), "-batch", "-port=ttyUSB0"));
        device("--fault", "echo");
        assertEquals("The device answered wrongly. Check the connection and try again.\n", run("ttyUSB0:" + port(), "-batch", "-port=ttyUSB0"));
        device("--type", "9");
        assertEquals("Invalid device type: 9\nCorrupt firmware?\n", run("ttyUSB0:" + port(), "-batch", "-port=ttyUSB0"));
        device("--fault", "reply");
        String output = run("ttyUSB0:" + port(), "-batch", "-port=ttyUSB0", file.getPath());
        // The device's response during the update is printed in hex before the restart.
        assertTrue(output, output.endsWith("Device response during update. Restarting. Response: FF 01 00 00 01 01 00\n"));
        // no echo of the alignment bytes after one query and 21 blocks: the update and the program end
        device("--fault", "silent:" + (8 + 21 * 8));
        output = run("ttyUSB0:" + port(), "-batch", "-port=ttyUSB0", "-alignment=4", file.getPath());
        assertTrue(output, output.endsWith("Timeout while waiting for echo of block 1\n"));
        // The port is read before stopDevices closes every server, so it now points to nothing.
        int closed = port();
        stopDevices();
        assertEquals("The port of the device could not be opened.\n", run("ttyUSB0:" + closed, "-batch", "-port=ttyUSB0"));
        device();
        // The device is identified before the file is read, so the type line comes before the read
        // error.
        assertEquals("Device type: Controller\nCannot read file missing.fw\n", run("ttyUSB0:" + port(), "-batch", "-port=ttyUSB0", "missing.fw"));
    }
}
