/*
 * Builds a firmware file from option pairs on the command line. The body holds the two minimum
 * versions, a SHA-256 hash of the key name, six header fields and the data blocks encrypted with a
 * random AES key, then that key and the IV, each encrypted with RSA. A SHA-256 digest of the whole
 * body is written in front of it. block() gives the exact bytes of each data block, so the blocks
 * a device receives can be predicted.
 */
package cc.lrp.fwupdate1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes firmware files in the layout FirmwareFile reads (shared/firmware-format.md), encrypted
 * with the public half of the project's key. The tests use it, and the README to make files for
 * the device stand-in:
 *
 *   java -cp target/classes:target/test-classes cc.lrp.fwupdate1.FirmwareWriter FILE [--version 4.2]
 *       [--model ABCD1] [--serial 1] [--brand NOSRAM] [--min-updater V] [--min-firmware V]
 *       [--key fwupdate1] [--blocks 21] [--bad-digest true]
 *
 * A minimum version is dotted (written as 0xFF major minor patch) or an old code; none is 0.
 */
public final class FirmwareWriter {

    /**
     * Modulus of the RSA public key; write() pairs it with the exponent 65537.
     */
    private static final BigInteger MODULUS = new BigInteger("cf75028f7d516708d26e391820861585e3977efff78ecd71fa74f77ab09390934be499e22b4e9f040d7d74ba778cfe9450ca652cdb774cbe70fdba9fd2df685bf9ab891692f04f0131d53058614501971621ab67156c4bbf9c5dc3bb9d8aa62d1f4d9535fb93600d39c10b9360cd567de15ecd5cf0f803c1e0abb627fa49bb09", 16);
    /**
     * Fills the second half of the last record when the block count is odd.
     */
    private static final byte[] END_MARKER = {0x2A, 0x32, 0x39, 0x64, 0x4D, 0x73, 0x6C, 0x25};

    /**
     * Defaults used for any option not given.
     */
    String version = "4.2";
    String model = "ABCD1";
    String serial = "1";
    String brand = "NOSRAM";
    String minUpdater = "0";
    String minFirmware = "0";
    String key = "fwupdate1";
    int blocks = 21;
    boolean badDigest;

    public static void main(String[] args) throws Exception {
        FirmwareWriter writer = new FirmwareWriter();
        // Options are read in pairs from index 1, since args[0] is the output path; a last option
        // with no value is ignored, and an unknown one throws.
        for (int i = 1; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--version": writer.version = value; break;
                case "--model": writer.model = value; break;
                case "--serial": writer.serial = value; break;
                case "--brand": writer.brand = value; break;
                case "--min-updater": writer.minUpdater = value; break;
                case "--min-firmware": writer.minFirmware = value; break;
                case "--key": writer.key = value; break;
                case "--blocks": writer.blocks = Integer.parseInt(value); break;
                case "--bad-digest": writer.badDigest = Boolean.parseBoolean(value); break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        writer.write(new File(args[0]));
    }

    /** The 8-byte data block number i, as the device receives it. */
    static byte[] block(int i) {
        byte[] b = new byte[8];
        for (int j = 0; j < 8; j++) {
            // Block i holds the bytes i*8+1 to i*8+8, e.g. block 2 is 17 to 24; the cast wraps, so
            // block 32 starts at 257, written as 1.
            b[j] = (byte) (i * 8 + j + 1);
        }
        return b;
    }

    File write(File file) throws IOException, GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        // Without padding, every update must be a whole number of 16-byte units, so each field is
        // formatted to 16 characters and each record is 16 bytes.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        // One cipher runs across the header fields and then the records, so the CBC chain carries
        // on from the header into the data.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(MODULUS, BigInteger.valueOf(65537)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(minimumVersion(minUpdater));
        body.write(minimumVersion(minFirmware));
        // Only the hash of the key name is stored, so another --key gives a hash the updater does
        // not recognise.
        body.write(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        for (String field : new String[]{brand, model, serial, version, "20260801 120000", "test firmware"}) {
            body.write(aes.update(String.format("%-16s", field).getBytes(StandardCharsets.UTF_8)));
        }
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        body.write(rsa.doFinal(aesKey));
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        body.write(rsa.doFinal(iv));
        // Two blocks go in each 16-byte record: 21 blocks make 11 records, the last holding block
        // 20 and END_MARKER, while an even count writes no marker.
        for (int i = 0; i < blocks; i += 2) {
            byte[] record = new byte[16];
            System.arraycopy(block(i), 0, record, 0, 8);
            System.arraycopy(i + 1 < blocks ? block(i + 1) : END_MARKER, 0, record, 8, 8);
            body.write(aes.update(record));
        }
        // The digest covers the whole body, encrypted parts included.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray());
        if (badDigest) {
            // Flipping one bit is enough for the digest not to match the body.
            digest[0] ^= 1;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(digest);
            body.writeTo(out);
        }
        return file;
    }

    private static byte[] minimumVersion(String text) {
        // Splits at dots and dashes: "2.0.7" gives FF 02 00 07, "1.0" gives FF 01 00 00, and "0"
        // stays a single part.
        String[] parts = text.split("[.-]");
        if (parts.length == 1) {
            // A single number is written as a one-byte old code.
            return new byte[]{(byte) Integer.parseInt(text)};
        }
        return new byte[]{(byte) 0xFF, (byte) Integer.parseInt(parts[0]), (byte) Integer.parseInt(parts[1]),
            (byte) (parts.length > 2 ? Integer.parseInt(parts[2]) : 0)};
    }
}
