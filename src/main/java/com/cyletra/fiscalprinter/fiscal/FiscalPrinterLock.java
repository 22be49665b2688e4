package com.cyletra.fiscalprinter.fiscal;

/**
 * Global lock for all Mirivo fiscal/printer operations.
 */
public final class FiscalPrinterLock {

    /**
     * Shared monitor object. Operations synchronized on it run one at a time.
     */
    public static final Object LOCK = new Object();

    private FiscalPrinterLock() {
        // Utility class.
    }
}
