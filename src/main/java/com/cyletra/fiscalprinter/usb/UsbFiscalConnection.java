/*
 * Opens a USB link to a Mirivo fiscal printer, builds an FMP10KOS printer over bulk streams, and
 * owns those resources until close. open checks permission and then calls openOnce. openOnce picks
 * a CDC control interface and a bulk data interface, claims them, configures the serial line,
 * clears endpoint halts and builds the streams and the printer. If that attempt fails with
 * anything but SecurityException, open deauthorizes and reauthorizes the device through root sysfs
 * writes, looks it up again and calls openOnce once more. close releases the interfaces in reverse
 * of the order they were claimed.
 */
package com.cyletra.fiscalprinter.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.mirivo.fiscalprinter.kos.FMP10KOS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Instances come only from openOnce, through open; each holds one opened UsbDeviceConnection with
 * its claimed interfaces, and close must be called to give them back.
 */
public final class UsbFiscalConnection implements AutoCloseable {

    private static final String TAG = "CYLETRA_USB_DEBUG";

    private static final int INIT_ATTEMPTS = 1;

    /**
     * findMirivoDevice accepts only this vendor ID when it locates the printer again after
     * recovery, and the sysfs search compares against the same value written as the text fff0.
     */
    private static final int MIRIVO_VENDOR_ID = 0xFFF0;
    private static final int MIRIVO_PRODUCT_ID = 0x0100;

    /**
     * Passed as the timeout to both the UsbInputStream and the UsbOutputStream constructors.
     */
    private static final int USB_TIMEOUT_MS = 15000;

    /**
     * Used after authorized=1 is written and again in open before the device list is searched, so
     * with the 1000 ms pause after deauthorizing, a recovery waits at least 1000 + 1500 + 1500 =
     * 4000 ms.
     */
    private static final long USB_SOFTWARE_REENUMERATION_WAIT_MS = 1500L;

    private static final int CDC_BAUD_RATE = 115200;

    /**
     * Slept after the endpoint halts are cleared; at zero, Thread.sleep returns at once.
     */
    private static final long USB_STABILIZE_DELAY_MS = 0L;

    // Request recipients of the USB specification, which UsbConstants does not name.
    private static final int USB_RECIP_INTERFACE = 0x01;

    /**
     * Recipient bits for the CLEAR_FEATURE requests, whose wIndex carries the endpoint address.
     */
    private static final int USB_RECIP_ENDPOINT = 0x02;

    /**
     * Closed in close, or by openOnce itself when setup fails before an instance exists.
     */
    private final UsbDeviceConnection connection;
    /**
     * Null when the device has no communications-class interface; close then skips releasing it.
     */
    private final UsbInterface controlInterface;
    /**
     * The claimed interface that holds the chosen bulk endpoints; it is never null, because
     * openOnce throws before construction when no such interface exists.
     */
    private final UsbInterface usbInterface;
    private final UsbInputStream input;
    private final UsbOutputStream output;
    /**
     * Built over input and output, the same stream objects that getInput and getOutput return.
     */
    private final FMP10KOS printer;

    private UsbFiscalConnection(
            UsbDeviceConnection connection,
            UsbInterface controlInterface,
            UsbInterface usbInterface,
            UsbInputStream input,
            UsbOutputStream output,
            FMP10KOS printer
    ) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.usbInterface = usbInterface;
        this.input = input;
        this.output = output;
        this.printer = printer;
    }

    public static UsbFiscalConnection open(
            Context context,
            UsbDevice device
    ) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        if (device == null) {
            throw new IllegalArgumentException("USB device is null");
        }

        // A missing manager or permission throws before the try below, so neither case triggers
        // recovery.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new IOException("USB manager unavailable");
        }

        // Checking permission up front makes a missing grant fail fast instead of running root
        // recovery for a problem it cannot solve.
        if (!manager.hasPermission(device)) {
            throw new SecurityException("USB permission not granted");
        }

        Log.i(TAG, "Opening Mirivo FP-700 USB connection");

        try {
            return openOnce(
                    context,
                    manager,
                    device
            );
        } catch (SecurityException e) {
            // Rethrown ahead of the generic catch, so a permission failure never starts recovery.
            throw e;
        } catch (Exception firstException) {
            Log.e(
                    TAG,
                    "NORMAL USB OPEN FAILED - starting software USB recovery",
                    firstException
            );

            try {
                // Any exception inside recovery becomes false rather than a throw, including a
                // missing sysfs entry or a failed su command.
                boolean recovered = softwareUsbRecovery();

                if (!recovered) {
                    Log.e(TAG, "USB SOFTWARE RECOVERY FAILED");
                    // Thrown inside the inner try, this lands in the catch below with
                    // recoveryException being firstException itself, which is why that catch
                    // compares identities.
                    throw firstException;
                }

                // Gives the host time to enumerate the reauthorized device before the device list
                // is read.
                sleepQuietly(USB_SOFTWARE_REENUMERATION_WAIT_MS);

                // The retry uses this freshly listed device, not the original object.
                UsbDevice recoveredDevice = findMirivoDevice(manager);
                if (recoveredDevice == null) {
                    // The catch below attaches firstException to this one as suppressed, so both
                    // failures stay visible.
                    throw new IOException("Mirivo FP-700 not found after software USB recovery");
                }

                Log.i(
                        TAG,
                        "FP-700 FOUND AFTER SOFTWARE RECOVERY: " + describeDevice(recoveredDevice)
                );

                // Checked again because the retry opens this newly found object, not the device
                // the caller passed.
                if (!manager.hasPermission(recoveredDevice)) {
                    throw new SecurityException("USB permission not granted after software USB recovery");
                }

                Log.i(TAG, "Retrying fresh FP-700 USB connection after recovery");

                return openOnce(
                        context,
                        manager,
                        recoveredDevice
                );
            } catch (SecurityException e) {
                throw e;
            } catch (Exception recoveryException) {
                Log.e(
                        TAG,
                        "USB SOFTWARE RECOVERY / REOPEN FAILED",
                        recoveryException
                );

                // Throwable.addSuppressed throws IllegalArgumentException on self-suppression, so
                // the identity check prevents that when firstException was rethrown unchanged.
                if (recoveryException != firstException) {
                    recoveryException.addSuppressed(firstException);
                }
                throw recoveryException;
            }
        }
    }

    private static UsbFiscalConnection openOnce(
            Context context,
            UsbManager manager,
            UsbDevice device
    ) throws Exception {
        // Start time for the total duration, which is logged only on success.
        long openOnceStart = System.currentTimeMillis();

        Log.i(
                TAG,
                "USB DEVICE: "
                        + describeDevice(device)
                        + " interfaces="
                        + device.getInterfaceCount()
        );

        // openDevice reports failure by returning null, not by throwing, so the null check is the
        // only failure signal here.
        UsbDeviceConnection connection = manager.openDevice(device);

        if (connection == null) {
            throw new IOException("Unable to open USB device");
        }

        UsbInterface control = null;
        UsbInterface data = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;

        // These flags record what was actually claimed, so the cleanup catch releases only those
        // interfaces.
        boolean controlClaimed = false;
        boolean dataClaimed = false;

        // Every failure from here on reaches the outer catch, which releases what was claimed and
        // closes the connection before rethrowing.
        try {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);

                Log.i(
                        TAG,
                        "INTERFACE "
                                + i
                                + ": class="
                                + usbInterface.getInterfaceClass()
                                + " subclass="
                                + usbInterface.getInterfaceSubclass()
                                + " protocol="
                                + usbInterface.getInterfaceProtocol()
                                + " endpoints="
                                + usbInterface.getEndpointCount()
                );

                // This loop only logs; the selection loop below walks the same endpoints again.
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(j);

                    Log.i(
                            TAG,
                            "  ENDPOINT "
                                    + j
                                    + ": address="
                                    + String.format("0x%02X", ep.getAddress())
                                    + " type="
                                    + ep.getType()
                                    + " direction="
                                    + (ep.getDirection() == UsbConstants.USB_DIR_IN
                                    ? "IN"
                                    : "OUT")
                                    + " maxPacket="
                                    + ep.getMaxPacketSize()
                    );
                }

                // The first communications-class interface becomes the control interface, and
                // later ones are ignored.
                if (control == null
                        && usbInterface.getInterfaceClass()
                        == UsbConstants.USB_CLASS_COMM) {
                    control = usbInterface;
                }

                UsbEndpoint inCandidate = null;
                UsbEndpoint outCandidate = null;

                // When an interface has several bulk endpoints in one direction, the last one
                // listed wins, because each match overwrites the candidate.
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(j);

                    if (ep.getType()
                            == UsbConstants.USB_ENDPOINT_XFER_BULK) {

                        if (ep.getDirection()
                                == UsbConstants.USB_DIR_IN) {
                            inCandidate = ep;
                        }

                        if (ep.getDirection()
                                == UsbConstants.USB_DIR_OUT) {
                            outCandidate = ep;
                        }
                    }
                }

                // The first interface with both a bulk IN and a bulk OUT endpoint becomes the data
                // interface; for example, interface 0 (comm class, interrupt IN only) and
                // interface 1 (bulk IN and OUT) give control 0 and data 1.
                if (inCandidate != null
                        && outCandidate != null
                        && data == null) {
                    data = usbInterface;
                    in = inCandidate;
                    out = outCandidate;
                }
            }

            // With no bulk pair nothing can be streamed, so setup aborts and the outer catch
            // closes the connection.
            if (data == null) {
                throw new IOException("No USB bulk IN/OUT endpoints found. Printer may use CDC/serial USB transport.");
            }

            Log.i(
                    TAG,
                    "Selected data interface="
                            + data.getId()
                            + " IN="
                            + String.format("0x%02X", in.getAddress())
                            + " OUT="
                            + String.format("0x%02X", out.getAddress())
            );

            if (control != null) {
                Log.i(
                        TAG,
                        "CDC control interface detected: "
                                + control.getId()
                );

                long controlClaimStart = System.currentTimeMillis();

                // true forces the claim, so Android disconnects a kernel driver from the interface
                // if one is bound.
                controlClaimed = connection.claimInterface(
                        control,
                        true
                );

                Log.i(
                        TAG,
                        "CDC CONTROL CLAIM TIME: "
                                + (System.currentTimeMillis() - controlClaimStart)
                                + " ms"
                );

                Log.i(
                        TAG,
                        "CDC control interface claim result="
                                + controlClaimed
                );

                // A control interface that exists but cannot be claimed is fatal, while a missing
                // one only logs a warning below.
                if (!controlClaimed) {
                    throw new IOException(
                            "Unable to claim CDC control interface "
                                    + control.getId()
                    );
                }

                // The line coding and the DTR/RTS toggle are sent before the data interface is
                // claimed.
                initializeCdcControlLine(
                        connection,
                        control
                );
            } else {
                Log.w(
                        TAG,
                        "No CDC control interface detected; continuing with bulk data interface only"
                );
            }

            // Claimed with force like the control interface; failure here also goes to the outer
            // catch, which releases the already claimed control interface.
            dataClaimed = connection.claimInterface(
                    data,
                    true
            );

            Log.i(
                    TAG,
                    "USB data interface claim result="
                            + dataClaimed
            );

            if (!dataClaimed) {
                throw new IOException("Unable to claim USB interface " + data.getId());
            }

            Log.i(TAG, "Clearing USB bulk endpoint HALT state...");

            long clearOutStart = System.currentTimeMillis();

            // Standard CLEAR_FEATURE(ENDPOINT_HALT) request on each bulk endpoint
            int clearOut = connection.controlTransfer(
                    UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT | USB_RECIP_ENDPOINT,
                    0x01,
                    0,
                    out.getAddress(),
                    null,
                    0,
                    1000
            );

            // Both results are only logged; controlTransfer returns a negative value on failure,
            // and setup continues even if neither endpoint accepted the request.
            long clearInStart = System.currentTimeMillis();

            int clearIn = connection.controlTransfer(
                    UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT | USB_RECIP_ENDPOINT,
                    0x01,
                    0,
                    in.getAddress(),
                    null,
                    0,
                    1000
            );

            Log.i(
                    TAG,
                    "CLEAR OUT TIME: "
                            + (System.currentTimeMillis() - clearOutStart)
                            + " ms"
            );

            Log.i(
                    TAG,
                    "CLEAR IN TIME: "
                            + (System.currentTimeMillis() - clearInStart)
                            + " ms"
            );

            Log.i(
                    TAG,
                    "USB endpoint recovery result: OUT="
                            + clearOut
                            + " IN="
                            + clearIn
            );

            sleepQuietly(USB_STABILIZE_DELAY_MS);

            // Both streams share the one connection and the same timeout.
            UsbInputStream input = new UsbInputStream(
                    connection,
                    in,
                    USB_TIMEOUT_MS
            );

            UsbOutputStream output = new UsbOutputStream(
                    connection,
                    out,
                    USB_TIMEOUT_MS
            );

            Log.i(TAG, "Creating FMP10KOS and starting Mirivo INIT...");

            // FMP10KOS is built only after the interfaces are claimed and the halts cleared; an
            // exception from its constructor is logged here and rethrown to the outer catch for
            // cleanup.
            try {
                FMP10KOS printer = new FMP10KOS(
                        input,
                        output
                );

                Log.i(TAG, "FMP10KOS initialization SUCCESS");
                Log.i(
                        TAG,
                        "USB openOnce TOTAL TIME: "
                                + (System.currentTimeMillis() - openOnceStart)
                                + " ms"
                );

                // From this return on, the new object owns the connection and both claimed
                // interfaces, and the cleanup catch no longer applies.
                return new UsbFiscalConnection(
                        connection,
                        control,
                        data,
                        input,
                        output,
                        printer
                );
            } catch (Exception initException) {
                Log.e(TAG, "FMP10KOS initialization FAILED", initException);
                throw initException;
            }
        } catch (Exception exception) {
            // Data is released before control, the same order as close; each step swallows its own
            // error, so the connection still gets closed and the original exception is the one
            // that propagates.
            if (dataClaimed && data != null) {
                try {
                    connection.releaseInterface(data);
                } catch (Exception ignored) {
                }
            }

            if (controlClaimed && control != null) {
                try {
                    connection.releaseInterface(control);
                } catch (Exception ignored) {
                }
            }

            try {
                connection.close();
            } catch (Exception ignored) {
            }

            throw exception;
        }
    }

    /**
     * Sends three CDC class requests to the control interface: SET_LINE_CODING (0x20), then
     * SET_CONTROL_LINE_STATE (0x22) with value 0 to drop DTR and RTS, then the same request with
     * 0x03 to raise them, pausing 100 ms and then 200 ms. The results are logged but not checked,
     * so a device that rejects them does not stop openOnce; only an interrupted sleep throws.
     */
    private static void initializeCdcControlLine(
            UsbDeviceConnection connection,
            UsbInterface controlInterface
    ) throws IOException {
        int interfaceId = controlInterface.getId();

        // CDC line coding: little-endian baud rate, 1 stop bit, no parity, 8 data bits
        byte[] lineCoding = new byte[7];

        // 115200 is 0x0001C200, so bytes 0 to 3 become 0x00, 0xC2, 0x01, 0x00.
        lineCoding[0] = (byte) (CDC_BAUD_RATE & 0xFF);
        lineCoding[1] = (byte) ((CDC_BAUD_RATE >> 8) & 0xFF);
        lineCoding[2] = (byte) ((CDC_BAUD_RATE >> 16) & 0xFF);
        lineCoding[3] = (byte) ((CDC_BAUD_RATE >> 24) & 0xFF);
        lineCoding[4] = 0;
        lineCoding[5] = 0;
        lineCoding[6] = 8;

        // CDC class requests are addressed to an interface, so wIndex carries the control
        // interface number.
        int lineCodingResult = connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE,
                0x20,
                0,
                interfaceId,
                lineCoding,
                lineCoding.length,
                1000
        );

        Log.i(
                TAG,
                "CDC SET_LINE_CODING result="
                        + lineCodingResult
                        + " baud="
                        + CDC_BAUD_RATE
        );

        int dtrRtsOff = connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE,
                0x22,
                0,
                interfaceId,
                null,
                0,
                1000
        );

        Log.i(
                TAG,
                "CDC DTR/RTS OFF result="
                        + dtrRtsOff
        );

        sleepQuietly(100L);

        // 0x03 sets bit 0 (DTR) and bit 1 (RTS) of the control line state.
        int dtrRtsOn = connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE,
                0x22,
                0x03,
                interfaceId,
                null,
                0,
                1000
        );

        Log.i(
                TAG,
                "CDC DTR/RTS ON result="
                        + dtrRtsOn
        );

        sleepQuietly(200L);
    }

    // Re-enumerates the printer by toggling its sysfs "authorized" flag as root
    private static boolean softwareUsbRecovery() {
        // Every exception inside, including a failed su call, ends in a return of false, leaving
        // open to decide whether to rethrow the first failure.
        Log.w(TAG, "Starting software USB recovery for Mirivo FP-700");

        try {
            String sysfsPath = findMirivoSysfsPath();

            if (sysfsPath == null) {
                Log.e(TAG, "Unable to find Mirivo FP-700 sysfs path");
                return false;
            }

            String authorizedPath = sysfsPath + "/authorized";

            Log.i(TAG, "Mirivo sysfs path: " + sysfsPath);
            Log.i(TAG, "Mirivo authorized path: " + authorizedPath);

            // A failing su or cat throws here, ending recovery before anything is written.
            String before = runRootCat(authorizedPath);
            Log.i(TAG, "USB authorized BEFORE recovery: " + before);

            Log.w(TAG, "USB SOFTWARE DISCONNECT: authorized=0");
            // Writing 0 to authorized makes the kernel detach the device, and the later 1 lets it
            // enumerate again.
            runRootTee(authorizedPath, "0");

            // The read-back only logs; the flag file can go with the deauthorized device, and the
            // printer must still be authorized again below.
            try {
                sleepQuietly(1000L);

                String afterDisable = runRootCat(authorizedPath);
                Log.i(TAG, "USB authorized AFTER disable: " + afterDisable);
            } catch (Exception e) {
                Log.w(TAG, "USB authorized AFTER disable unreadable", e);
            }

            Log.w(TAG, "USB SOFTWARE CONNECT: authorized=1");
            String reconnectPath = sysfsPath;

            // If the authorized file went away with the deauthorized device, the directory is
            // located again by vendor and product ID.
            if (!new File(authorizedPath).exists()) {
                reconnectPath = findMirivoSysfsPath();
            }

            if (reconnectPath == null) {
                Log.e(TAG, "Mirivo sysfs path disappeared after deauthorization");
                return false;
            }

            String reconnectAuthorizedPath = reconnectPath + "/authorized";
            runRootTee(reconnectAuthorizedPath, "1");

            sleepQuietly(USB_SOFTWARE_REENUMERATION_WAIT_MS);

            String afterEnable = runRootCat(reconnectAuthorizedPath);
            Log.i(TAG, "USB authorized AFTER recovery: " + afterEnable);

            // Success requires the flag to read back as exactly 1 after trimming; any other
            // content counts as failure.
            boolean success = "1".equals(afterEnable.trim());

            if (success) {
                Log.i(TAG, "USB SOFTWARE RECOVERY SUCCESS");
            } else {
                Log.e(TAG, "USB SOFTWARE RECOVERY FAILED: authorized=" + afterEnable);
            }

            return success;
        } catch (Exception e) {
            Log.e(TAG, "USB SOFTWARE RECOVERY EXCEPTION", e);
            return false;
        }
    }

    /**
     * Scans /sys/bus/usb/devices for a directory whose idVendor and idProduct files read fff0 and
     * 0100, and returns its absolute path, or null if none matches. Entries that lack either file,
     * or whose files cannot be read, are skipped. Values are trimmed and lowercased, so FFF0
     * followed by a newline still matches. An unlistable directory throws IOException, which
     * softwareUsbRecovery turns into false.
     */
    private static String findMirivoSysfsPath() throws IOException {
        File root = new File("/sys/bus/usb/devices");
        File[] entries = root.listFiles();

        if (entries == null) {
            throw new IOException("Unable to list /sys/bus/usb/devices");
        }

        // listFiles does not promise an order, so with two matching printers either directory may
        // be returned.
        for (File entry : entries) {
            if (entry == null || !entry.isDirectory()) {
                continue;
            }

            File idVendor = new File(entry, "idVendor");
            File idProduct = new File(entry, "idProduct");

            if (!idVendor.isFile() || !idProduct.isFile()) {
                continue;
            }

            String vendor = readSmallFile(idVendor);
            String product = readSmallFile(idProduct);

            if (vendor == null || product == null) {
                continue;
            }

            vendor = vendor.trim().toLowerCase();
            product = product.trim().toLowerCase();

            if (vendor.equals("fff0") && product.equals("0100")) {
                Log.i(TAG, "Mirivo FP-700 sysfs device found: " + entry.getAbsolutePath());
                return entry.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Returns the first line of the file, or null for an empty file or on any read error; the
     * reader is closed in every case.
     */
    private static String readSmallFile(File file) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                    new java.io.InputStreamReader(
                            new java.io.FileInputStream(file),
                            StandardCharsets.UTF_8
                    )
            );

            return reader.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs cat as uid 0 through su and returns its whole output, trimmed. Stderr is merged into
     * stdout, so error text appears in the exception message. The output is read to the end before
     * waitFor, so a full pipe cannot stall the child. A nonzero exit becomes an IOException, and
     * the process is destroyed in finally even after success.
     */
    private static String runRootCat(String path) throws Exception {
        Log.i(TAG, "ROOT CAT: " + path);

        Process process = null;

        try {
            process = new ProcessBuilder(
                    "su",
                    "0",
                    "cat",
                    path
            )
                    .redirectErrorStream(true)
                    .start();

            StringBuilder output = new StringBuilder();

            BufferedReader reader = new BufferedReader(
                    new java.io.InputStreamReader(
                            process.getInputStream(),
                            StandardCharsets.UTF_8
                    )
            );

            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }

            int exitCode = process.waitFor();
            String result = output.toString().trim();

            Log.i(TAG, "ROOT CAT EXIT=" + exitCode + " OUTPUT=" + result);

            if (exitCode != 0) {
                throw new IOException(
                        "Root cat failed. exit=" + exitCode + " output=" + result
                );
            }

            return result;
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes value plus a newline to the path through tee running as root; tee also copies its
     * input to stdout, so a successful call normally returns the value itself. Failures follow
     * runRootCat: stderr is merged and a nonzero exit throws IOException.
     */
    private static String runRootTee(
            String path,
            String value
    ) throws Exception {
        Log.i(TAG, "ROOT TEE: " + path + " <- " + value);

        Process process = null;

        try {
            process = new ProcessBuilder(
                    "su",
                    "0",
                    "tee",
                    path
            )
                    .redirectErrorStream(true)
                    .start();

            OutputStream stdin = process.getOutputStream();
            stdin.write(value.getBytes(StandardCharsets.UTF_8));
            stdin.write('\n');
            stdin.flush();
            // Closing stdin signals end of input; without it tee would keep waiting and the read
            // loop below would never end.
            stdin.close();

            StringBuilder output = new StringBuilder();

            BufferedReader reader = new BufferedReader(
                    new java.io.InputStreamReader(
                            process.getInputStream(),
                            StandardCharsets.UTF_8
                    )
            );

            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }

            int exitCode = process.waitFor();
            String result = output.toString().trim();

            Log.i(TAG, "ROOT TEE EXIT=" + exitCode + " OUTPUT=" + result);

            if (exitCode != 0) {
                throw new IOException(
                        "Root tee failed. exit=" + exitCode + " output=" + result
                );
            }

            return result;
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The same search as MirivoUsbFinder.find, but it accepts only vendor 0xFFF0, matching the
     * sysfs lookup, and skips null entries in the map.
     */
    private static UsbDevice findMirivoDevice(UsbManager manager) {
        if (manager == null) {
            return null;
        }

        Map<String, UsbDevice> devices = manager.getDeviceList();

        if (devices == null || devices.isEmpty()) {
            return null;
        }

        for (UsbDevice device : devices.values()) {
            if (device == null) {
                continue;
            }

            if (device.getVendorId() == MIRIVO_VENDOR_ID
                    && device.getProductId() == MIRIVO_PRODUCT_ID) {
                return device;
            }
        }

        return null;
    }

    /**
     * Matches MirivoUsbFinder.describe except for the text returned for null.
     */
    private static String describeDevice(UsbDevice device) {
        if (device == null) {
            return "null";
        }

        return device.getDeviceName()
                + " VID="
                + String.format("%04X", device.getVendorId())
                + " PID="
                + String.format("%04X", device.getProductId());
    }

    /**
     * The interrupt flag is restored before InterruptedException is wrapped in IOException, so
     * callers that catch Exception still leave the interruption visible on the thread.
     */
    private static void sleepQuietly(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for USB initialization", e);
        }
    }

    public FMP10KOS getPrinter() {
        return printer;
    }

    /**
     * The same UsbInputStream that was passed to the FMP10KOS constructor, not a separate channel.
     */
    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }

    @Override
    public void close() {
        try {
            printer.close();
        } catch (Exception ignored) {
        }

        try {
            connection.releaseInterface(usbInterface);
        } catch (Exception ignored) {
        }

        if (controlInterface != null) {
            try {
                connection.releaseInterface(controlInterface);
            } catch (Exception ignored) {
            }
        }

        try {
            connection.close();
        } catch (Exception ignored) {
        }
    }
}
