/*
 * Finds an attached Mirivo printer among the devices Android's UsbManager reports, and formats a
 * device for logs. find walks getDeviceList and returns the first device that isMirivo accepts. It
 * returns null when the manager is null or reports no devices. isMirivo requires product 0x0100
 * together with either of two vendor IDs.
 */
package com.cyletra.fiscalprinter.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Map;

public final class MirivoUsbFinder {

    private static final int MIRIVO_VENDOR_ID_FFF0 = 0xFFF0;
    private static final int MIRIVO_VENDOR_ID_FFF8 = 0xFFF8;
    private static final int MIRIVO_PRODUCT_ID = 0x0100;

    private MirivoUsbFinder() {
    }

    public static UsbDevice find(UsbManager usbManager) {
        if (usbManager == null) {
            return null;
        }

        Map<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices == null || devices.isEmpty()) {
            return null;
        }

        // Map iteration order is not defined, so with two matching printers attached, which one
        // comes back is not fixed.
        for (UsbDevice device : devices.values()) {
            if (isMirivo(device)) {
                return device;
            }
        }

        return null;
    }

    public static boolean isMirivo(UsbDevice device) {
        if (device == null) {
            return false;
        }

        int vendorId = device.getVendorId();
        int productId = device.getProductId();

        // The product is checked first, so vendor 0xFFF8 with product 0x0101 is rejected before
        // any vendor is compared.
        if (productId != MIRIVO_PRODUCT_ID) {
            return false;
        }

        return vendorId == MIRIVO_VENDOR_ID_FFF0
                || vendorId == MIRIVO_VENDOR_ID_FFF8;
    }

    public static String describe(UsbDevice device) {
        if (device == null) {
            return "No USB device";
        }

        // %04X pads to four uppercase hex digits, so vendor 0xFFF0 prints as FFF0 and product
        // 0x0100 prints as 0100.
        return device.getDeviceName()
                + " VID=" + String.format("%04X", device.getVendorId())
                + " PID=" + String.format("%04X", device.getProductId());
    }
}
