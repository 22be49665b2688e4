/*
 * Remembers one chosen USB printer in a private SharedPreferences file. save records the device's
 * vendor id, product id, device name and serial, and saveUsbPort records a physical port number
 * separately. matches tests a connected UsbDevice against the stored ids. Getters return -1 or
 * null for values never saved, and clear forgets the device and the port together.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;

/**
 * Persists the selected Mirivo printer.
 */
public final class MirivoPrinterStore {

    private static final String PREFS = "mirivo_printer_store";

    private static final String KEY_VENDOR_ID = "vendor_id";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_USB_PORT = "usb_physical_port";

    private final SharedPreferences preferences;

    public MirivoPrinterStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(UsbDevice device) {
        if (device == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_VENDOR_ID, device.getVendorId());
        editor.putInt(KEY_PRODUCT_ID, device.getProductId());
        editor.putString(KEY_DEVICE_NAME, device.getDeviceName());

        String serial = null;
        // getSerialNumber can throw SecurityException when the app lacks permission for the
        // device; the catch treats that as no serial.
        try {
            serial = device.getSerialNumber();
        } catch (Exception ignored) {
        }

        // Removing the key when no serial is read stops a serial from an earlier device staying
        // paired with the new ids.
        if (serial != null) {
            editor.putString(KEY_SERIAL, serial);
        } else {
            editor.remove(KEY_SERIAL);
        }

        editor.apply();
    }

    /**
     * Saves the physical USB port number of the printer (1 to 6).
     */
    public void saveUsbPort(int physicalPort) {
        // Only 1 through 6 are accepted; anything else throws and leaves the stored port
        // unchanged.
        if (physicalPort < 1 || physicalPort > 6) {
            throw new IllegalArgumentException("USB port must be between 1 and 6");
        }
        preferences.edit().putInt(KEY_USB_PORT, physicalPort).apply();
    }

    public int getUsbPort() {
        return preferences.getInt(KEY_USB_PORT, -1);
    }

    public boolean hasUsbPort() {
        int port = getUsbPort();
        return port >= 1 && port <= 6;
    }

    public boolean hasSavedPrinter() {
        return preferences.contains(KEY_VENDOR_ID)
                && preferences.contains(KEY_PRODUCT_ID);
    }

    public int getVendorId() {
        return preferences.getInt(KEY_VENDOR_ID, -1);
    }

    public int getProductId() {
        return preferences.getInt(KEY_PRODUCT_ID, -1);
    }

    public String getDeviceName() {
        return preferences.getString(KEY_DEVICE_NAME, null);
    }

    public String getSerial() {
        return preferences.getString(KEY_SERIAL, null);
    }

    /**
     * Compares only vendor id and product id, ignoring device name and serial, so any device of
     * the same model matches.
     */
    public boolean matches(UsbDevice device) {
        if (device == null || !hasSavedPrinter()) {
            return false;
        }

        if (device.getVendorId() != getVendorId()) {
            return false;
        }

        return device.getProductId() == getProductId();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
