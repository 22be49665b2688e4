/*
 * Loads and saves DigitalFiscalConfig as separate keys in a private SharedPreferences file, with
 * defaults for any key not yet stored.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;
import android.content.SharedPreferences;

public final class DigitalFiscalConfigStore {
    private static final String PREFS = "cyletra_digital_fiscal";
    private final SharedPreferences prefs;

    public DigitalFiscalConfigStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public DigitalFiscalConfig load() {
        DigitalFiscalConfig config = new DigitalFiscalConfig();
        config.enabled = prefs.getBoolean("enabled", false);
        // Only the url falls back to the class default. Because save writes "" for a null url,
        // such a value reads back empty, not as the default.
        config.fiscalizationUrl = prefs.getString("url", config.fiscalizationUrl);
        config.privateKeyPath = prefs.getString("private_key_path", "");
        config.usbPrinterKey = prefs.getString("usb_printer_key", "");
        config.usbPrinterName = prefs.getString("usb_printer_name", "");
        config.paperWidthMm = prefs.getInt("paper_width_mm", 80);
        return config;
    }

    /**
     * Nulls are stored as "", so every string field loads back non-null. apply updates memory at
     * once and writes to disk later.
     */
    public void save(DigitalFiscalConfig config) {
        prefs.edit().putBoolean("enabled", config.enabled)
                .putString("url", config.fiscalizationUrl == null ? "" : config.fiscalizationUrl)
                .putString("private_key_path", config.privateKeyPath == null ? "" : config.privateKeyPath)
                .putString("usb_printer_key", config.usbPrinterKey == null ? "" : config.usbPrinterKey)
                .putString("usb_printer_name", config.usbPrinterName == null ? "" : config.usbPrinterName)
                .putInt("paper_width_mm", config.paperWidthMm).apply();
    }
}
