/*
 * Maps an Android UsbDevice to its sysfs topology name and to the root port number within that
 * name. getTopology takes the bus and device numbers from the /dev/bus/usb path. It then scans
 * /sys/bus/usb/devices for a directory whose busnum and devnum files match, and returns that
 * directory's name. extractRootPort takes the first number after the dash in such a name, and
 * getPhysicalPort and describe chain the two steps. Parse and lookup failures return null or -1
 * instead of throwing.
 */
package com.cyletra.fiscalprinter.usb;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UsbPortResolver {

    private static final String TAG = "CYLETRA_USB_PORT";
    private static final String SYS_USB = "/sys/bus/usb/devices";

    private UsbPortResolver() {
    }

    /**
     * Ricava la porta fisica dalla topologia sysfs.
     * Esempio:
     * topology = 1-1.3 -> port = 1
     */
    public static int getPhysicalPort(UsbDevice device) {
        String topology = getTopology(device);
        if (topology == null || topology.trim().isEmpty()) {
            return -1;
        }
        return extractRootPort(topology);
    }

    public static String getTopology(UsbDevice device) {
        if (device == null) {
            return null;
        }

        String deviceName = device.getDeviceName();
        if (deviceName == null || deviceName.trim().isEmpty()) {
            return null;
        }

        // Both fields are three digits, so /dev/bus/usb/001/005 gives bus 1 and device 5 once
        // parseInt drops the leading zeros.
        Matcher matcher = Pattern.compile("/dev/bus/usb/(\\d{3})/(\\d{3})").matcher(deviceName);
        if (!matcher.find()) {
            Log.w(TAG, "Unable to parse USB device path: " + deviceName);
            return null;
        }

        int busNum;
        int devNum;
        try {
            busNum = Integer.parseInt(matcher.group(1));
            devNum = Integer.parseInt(matcher.group(2));
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse USB bus/device: " + deviceName, e);
            return null;
        }

        File usbRoot = new File(SYS_USB);
        File[] nodes = usbRoot.listFiles();
        if (nodes == null) {
            Log.w(TAG, "Cannot read " + SYS_USB);
            return null;
        }

        // The first matching directory wins. Directories without readable integer busnum and
        // devnum files are skipped.
        for (File node : nodes) {
            if (node == null || !node.isDirectory()) {
                continue;
            }

            Integer sysBus = readIntegerFile(new File(node, "busnum"));
            Integer sysDev = readIntegerFile(new File(node, "devnum"));

            if (sysBus == null || sysDev == null) {
                continue;
            }

            // The Integer values are unboxed here, so this compares numbers, not references.
            if (sysBus == busNum && sysDev == devNum) {
                String topology = node.getName();
                Log.i(TAG, "USB DEVICE " + deviceName + " -> TOPOLOGY " + topology);
                return topology;
            }
        }

        Log.w(TAG, "No sysfs topology found for " + deviceName);
        return null;
    }

    public static int extractRootPort(String topology) {
        if (topology == null) {
            return -1;
        }

        // The pattern is anchored to the start of the name. For "1-1.3" group 1 is "1", giving
        // port 1. A name with no dash, such as "usb1", gives -1.
        Matcher matcher = Pattern.compile("^\\d+-(\\d+)").matcher(topology.trim());
        if (!matcher.find()) {
            return -1;
        }

        try {
            return Integer.parseInt(matcher.group(1));
        } catch (Exception e) {
            Log.e(TAG, "Unable to extract root port from: " + topology, e);
            return -1;
        }
    }

    public static String describe(UsbDevice device) {
        if (device == null) {
            return "USB device = null";
        }

        String topology = getTopology(device);
        // extractRootPort accepts null, so a failed lookup shows topology=null and port=-1 instead
        // of throwing.
        int port = extractRootPort(topology);

        return "USB "
                + device.getDeviceName()
                + " -> topology="
                + topology
                + " -> port="
                + port;
    }

    /**
     * Only the first line is parsed. A missing, empty or non-integer file gives null, which makes
     * the scan skip that node.
     */
    private static Integer readIntegerFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String value = reader.readLine();
            if (value == null) {
                return null;
            }
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }
}
