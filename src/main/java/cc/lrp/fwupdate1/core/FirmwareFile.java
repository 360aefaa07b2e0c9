/*
 * Reads a firmware file, verifies it and turns its encrypted payload into a list of 8-byte blocks
 * for DeviceConnection to send. The constructor runs the whole parse: openVerified checks the
 * stored digest and returns a stream positioned just past it. readBlocks then reads the minimum
 * updater and firmware versions, picks an RSA private key by digest and uses it to unwrap the key
 * and IV for an AesDecryptor. It then decrypts six 16-byte metadata records and the data records.
 * Every field is filled during construction, so the getters only return stored values, and
 * failures surface as CatalogException or LocalizedMessageException carrying message keys.
 */
package cc.lrp.fwupdate1.core;

import cc.lrp.fwupdate1.Main;
import cc.lrp.fwupdate1.util.AesDecryptor;
import cc.lrp.fwupdate1.util.CatalogException;
import cc.lrp.fwupdate1.util.Charsets;
import cc.lrp.fwupdate1.util.LocalizedMessageException;
import cc.lrp.fwupdate1.util.RsaKeys;
import cc.lrp.fwupdate1.util.StringPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public final class FirmwareFile {

    private static final Logger log = Updater.LOG;

    /**
     * Decrypted value that ends the data; it is compared with the second half of each record and
     * is never added to the blocks.
     */
    private static final byte[] endMarker = new byte[]{(byte) 0x2A, (byte) 0x32, (byte) 0x39, (byte) 0x64, (byte) 0x4D, (byte) 0x73, (byte) 0x6C, (byte) 0x25};
    private final File file;
    private DeviceFamily brand;
    private String model;
    private int type;
    private int serial;
    private FirmwareVersion version;
    private FirmwareVersion minSwVersion;
    private FirmwareVersion minFwVersion;
    /**
     * Filled once in the constructor; each element is an 8-byte array.
     */
    private final List blocks;
    private final LocalizedMessages messages;

    /**
     * Creates an object from a file
     *
     * @param file
     * @param oldVersionParsing
     * @throws CatalogException
     * @throws LocalizedMessageException
     */
    public FirmwareFile(File file, boolean oldVersionParsing) throws CatalogException, LocalizedMessageException {
        this.messages = Main.messages;
        this.file = file;
        // Checked up front so an unreadable file gets its own message instead of an I/O error.
        if (!this.file.canRead()) {
            throw new LocalizedMessageException(messages, "err_cannot_read_file");
        }
        this.blocks = this.readBlocks(oldVersionParsing);
    }

    /**
     * Layout after the 32-byte digest: a minimum-updater version byte (plus three bytes when it is
     * 0xFF), the same for the minimum firmware version, a 32-byte key digest, six 16-byte metadata
     * records, two 128-byte RSA blocks, then 16-byte data records.
     */
    private synchronized List readBlocks(boolean oldVersionParsing) throws CatalogException, LocalizedMessageException {
        log.info("Reading file " +file +" oldVersionParsing=" +oldVersionParsing);
        FileInputStream in = null;
        try {
            in = openVerified();
            log.info("File checked");

            int b = readByte(in);
            // 0xFF marks a three-byte version and any other nonzero byte is a single-byte version,
            // while 0 means no minimum and leaves the field null.
            if (b == 0xFF) {
                // new format for SW version
                log.info("New version format for minSwVersion");
                byte[] vbuff = readBytes(in, 3);
                minSwVersion = new FirmwareVersion(vbuff[0], vbuff[1], vbuff[2]);
            } else if (b > 0) {
                // old format for SW version
                minSwVersion = new FirmwareVersion(b);
            }
            log.info("MinSwVersion: " +minSwVersion);
            // A file that needs a newer updater than Constants.VERSION is refused before any
            // decryption.
            if (minSwVersion != null && minSwVersion.compareTo(Constants.VERSION) > 0) {
                throw new LocalizedMessageException(messages,"msg_update_fwupdater");
            }

            b = readByte(in);
            if (b == 0xFF) {
                // new format for FW version
                log.info("New version format for minFwVersion");
                byte[] vbuff = readBytes(in, 3);
                minFwVersion = new FirmwareVersion(vbuff[0], vbuff[1], vbuff[2]);
            } else if (b > 0) {
                // old format for FW version
                minFwVersion = new FirmwareVersion(b);
            }
            log.info("MinFwVersion: " +minFwVersion);
            // These 32 bytes select one of the built-in keys by digest; they are not key material
            // themselves.
            PrivateKey key = loadKey(readBytes(in,32));
            byte[][] buffers = new byte[6][];
            for (int i = 0; i < buffers.length; ++i) {
                buffers[i] = readBytes(in, 16);
            }
            // The two RSA blocks follow the metadata in the file, so the six metadata records have
            // to be buffered before they can be decrypted.
            final AesDecryptor dec = decryptorFor(key, in);
            log.info("Data processors initialized");
            byte[] buf = dec.decrypt(buffers[0]);
            // After trimming and upper-casing, the brand text must name a DeviceFamily constant;
            // otherwise valueOf throws an IllegalArgumentException, which is not caught here.
            brand = DeviceFamily.valueOf(new String(buf, Charsets.charset).trim().toUpperCase(Locale.ENGLISH));

            buf = dec.decrypt(buffers[1]);
            model = new String(buf, Charsets.charset).trim();
            // The type is the number after the first four characters, so a model of ABCD12 gives
            // 12; a shorter or non-numeric model throws.
            type = Integer.parseInt(model.substring(4));

            buf = dec.decrypt(buffers[2]);
            serial = Integer.parseInt(new String(buf, Charsets.charset ).trim());

            buf = dec.decrypt(buffers[3]);
            // The old form has no dot: the last character is the minor part, so 123 becomes 12.3.
            if (oldVersionParsing) {
                String str = new String(buf, Charsets.charset).trim();
                String minor = str.substring(str.length() - 1);
                String major = str.substring(0, str.length() - 1);
                version = new FirmwareVersion(major + "." + minor);
            } else {
                version = new FirmwareVersion(new String(buf, Charsets.charset).trim());
            }
            // The file is refused when its own version is below the minimum firmware version it
            // declares.
            if (minFwVersion != null && minFwVersion.compareTo(version) > 0) {
                throw new CatalogException(messages.formatMessage("msg_update_fw", minFwVersion.toString()));
            }
            buf = dec.decrypt(buffers[4]);
            try {
                // The build date only has to parse; its value is not kept.
                new SimpleDateFormat("yyyyMMdd HHmmss").parse(new String(buf, Charsets.charset).trim());
            } catch (ParseException ex) {
                throw new CatalogException(messages.getMessage("err_invalid_file"), ex);
            }
            buf = dec.decrypt(buffers[5]);
            String comment = new String(buf).trim();
            log.info("Metadata ok");

            //read data
            List blocks = new ArrayList(2048);
            byte[] record = new byte[16];
            // Each 16-byte record decrypts to two blocks; the first half is always kept, while the
            // second is dropped when it equals endMarker, which stops reading, so the marker
            // record contributes one block.
            while (in.read(record) != -1) {
                buf = dec.decrypt(record);
                byte[] firstBlock = new byte[8];
                System.arraycopy(buf, 0, firstBlock, 0, 8);
                blocks.add(firstBlock);
                byte[] secondBlock = new byte[8];
                System.arraycopy(buf, 8, secondBlock, 0, 8);

                if (Arrays.equals(endMarker, secondBlock)) {
                    break;
                }
                blocks.add(secondBlock);
            }
            log.info("Data ok " +blocks.size());
            return blocks;
        } catch (IOException ex) {
            // Only IOException is mapped here; the stream is closed in every case.
            throw new CatalogException(messages, "err_io_reading_file", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    log.warn("Error while closing is");
                }
            }
        }
    }

    /**
     * Compares the leading 32 bytes with what LocalizedMessages.digestStream returns for the
     * stream positioned right after them, then opens a second stream past those bytes; the caller
     * owns the returned stream and must close it.
     */
    private FileInputStream openVerified() throws CatalogException, LocalizedMessageException, IOException {
        FileInputStream digestIn = null;
        try {
            digestIn = new FileInputStream(file);
            byte[] b32 = readBytes(digestIn, 32);
            byte[] hash = LocalizedMessages.digestStream(digestIn, 0);
            if (!Arrays.equals(b32, hash)) {
                throw new LocalizedMessageException(Main.messages, "err_invalid_file", new CatalogException("Invalid digest"));
            }
        } catch (FileNotFoundException ex) {
            throw new LocalizedMessageException(Main.messages, "err_cannot_read_file", ex);
        } finally {
            if (digestIn != null) {
                try {
                    digestIn.close();
                } catch (IOException ex) {
                    log.warn("Error while closing digest is");
                }
            }
        }
        FileInputStream in = new FileInputStream(file);
        // skip may move fewer bytes than asked, so anything other than exactly 32 is treated as an
        // invalid file.
        if (32L != in.skip(32L)) {
            throw new LocalizedMessageException(Main.messages, "err_invalid_file", new CatalogException("Could not skip digest"));        
        }
        return in;
    }

    /**
     * Hashes each key name in Constants.KEYS with LocalizedMessages.digest and takes the pair
     * whose hash matches the file's 32 bytes; with no match, this updater holds no key for the
     * file.
     */
    private PrivateKey loadKey(byte[] keydigest) throws CatalogException, LocalizedMessageException {
        StringPair pkey = null;
        for (String k : Constants.KEYS.keySet()) {
            byte[] b32 = LocalizedMessages.digest(k.getBytes(Charsets.charset));
            if (Arrays.equals(keydigest, b32)) {
                pkey = Constants.KEYS.get(k);
                break;
            }
        }
        if (pkey == null) {
            throw new LocalizedMessageException(messages, "msg_update_fwupdater2");
        }
            
        try {
            return RsaKeys.buildPrivateKey(pkey.getSecond(), pkey.getFirst());
        } catch (GeneralSecurityException ex) {
            throw new CatalogException(messages, "err_decryption", ex);
        }
    }

    /**
     * RSA-decrypts the two 128-byte blocks with the selected key into the AesDecryptor's key and
     * initialization vector; a security failure here is reported as an invalid file.
     */
    private AesDecryptor decryptorFor(PrivateKey key, FileInputStream in) throws CatalogException, IOException {
        byte[] keyBlock = readBytes(in, 128);
        byte[] ivBlock = readBytes(in, 128);
        try {
            byte[] aesKey = RsaKeys.decrypt(keyBlock, key);
            byte[] initVector = RsaKeys.decrypt(ivBlock, key);
            return new AesDecryptor(aesKey, initVector, AesDecryptor.transformations[2]);
        } catch (GeneralSecurityException ex) {
            throw new CatalogException(messages, "err_invalid_file", ex);
        }
    }
    
    /**
     * Throws err_invalid_file when the stream is already at its end; otherwise it returns the
     * array filled by a single read call.
     */
    private byte[] readBytes(FileInputStream in, int cnt) throws CatalogException, IOException {
        byte[] b = new byte[cnt];
        if (in.read(b) == -1) {
            throw new CatalogException(messages, "err_invalid_file");
        }
        return b;
    }
    
    private int readByte(FileInputStream in) throws CatalogException, IOException {
        int b = in.read();
        if (b == -1) {
            throw new CatalogException(messages, "err_invalid_file");
        }
        return b;
    }

    /**
     * Returns the brand
     */
    public final DeviceFamily getBrand() {
        return brand;
    }

    /**
     * Gets the firmware serial
     *
     * @return the serial
     */
    public final int getSerial() {
        return serial;
    }

    /**
     * Gets the firmware version
     *
     * @return the version
     */
    public final FirmwareVersion getVersion() {
        return version;
    }

    /**
     * @return the minFwVersion
     */
    public final FirmwareVersion getMinFwVersion() {
        return minFwVersion;
    }

    public final int getType() {
        return type;
    }

    /**
     * Returns a read-only view of the internal list; the byte arrays inside are the same objects,
     * not copies.
     */
    public final List getBlocks() {
        return Collections.unmodifiableList(blocks);
    }

    @Override
    public final String toString() {
        // brand.getDeviceType turns the numeric type into a name for display.
        return "Brand: " + brand + "   Type: " + type + " (" + brand.getDeviceType(type) + ")   Version: " + version + "   Serial: " + serial;
    }
}
