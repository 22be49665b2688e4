/*
 * Plain holder for fiscalisation settings; a new instance is disabled, uses an 80 mm paper width
 * and has empty key and printer fields.
 */
package com.cyletra.fiscalprinter.digital;

/** Local fiscalisation settings. */
public final class DigitalFiscalConfig {
    public boolean enabled;
    public String fiscalizationUrl = "https://fiskalizimi-test.atk-ks.org";
    public String privateKeyPath = "";
    public String usbPrinterKey = "";
    public String usbPrinterName = "";
    public int paperWidthMm = 80;
}
