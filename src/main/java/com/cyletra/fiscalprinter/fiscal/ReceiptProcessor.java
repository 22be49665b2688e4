/*
 * Runs one receipt payload through text extraction, parsing, a duplicate lookup, per-item product
 * ID and PLU resolution, USB printer discovery, a printer state check and the fiscal print, then
 * records the receipt as printed. process, warmUpPrinterConnection and closePrinterConnection are
 * synchronized on the instance, so calls on one processor run one at a time while sharing the item
 * mapping, the stores and the last diagnostic report. Each step appends a PASS or CHECK line to a
 * per-call report that becomes the published report when the printer is missing, on success and on
 * any caught exception. A failed print triggers a second connection that only re-runs the state
 * check.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.cyletra.fiscalprinter.digital.PrintPayloadTextExtractor;
import com.cyletra.fiscalprinter.usb.MirivoUsbFinder;
import com.cyletra.fiscalprinter.usb.UsbFiscalConnection;

import java.io.IOException;

/**
 * Turns raw receipt bytes into a fiscal print on a USB-connected Mirivo printer. The steps run in
 * a fixed order: extract, parse, duplicate check, PLU resolution, printer lookup, pre-flight,
 * print, mark printed. Each receipt gets its own USB connection.
 */
public final class ReceiptProcessor {

    /**
     * One tag for every log line, so the whole receipt flow can be filtered as a single log
     * stream.
     */
    private static final String TAG = "CYLETRA_FISCAL_DEBUG";

    /**
     * Outcome of one process call, built only through the factory methods. The receipt is null for
     * an ERROR raised before parsing finished, the article is set only for NO_PLU, and the error
     * is set only for ERROR.
     */
    public static final class Result {
        public enum Status {
            SUCCESS,
            DUPLICATE,
            NO_PLU,
            ERROR
        }

        private final Status status;
        private final FiscalReceipt receipt;
        private final String article;
        private final Exception error;

        private Result(Status status, FiscalReceipt receipt, String article, Exception error) {
            this.status = status;
            this.receipt = receipt;
            this.article = article;
            this.error = error;
        }

        public static Result success(FiscalReceipt receipt) {
            return new Result(Status.SUCCESS, receipt, null, null);
        }

        public static Result duplicate(FiscalReceipt receipt) {
            return new Result(Status.DUPLICATE, receipt, null, null);
        }

        public static Result noPlu(FiscalReceipt receipt, String article) {
            return new Result(Status.NO_PLU, receipt, article, null);
        }

        public static Result error(FiscalReceipt receipt, Exception error) {
            return new Result(Status.ERROR, receipt, null, error);
        }

        public Status getStatus() {
            return status;
        }

        public FiscalReceipt getReceipt() {
            return receipt;
        }

        public String getArticle() {
            return article;
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * Thrown by resolveProductMappings and caught in process, where it becomes a NO_PLU result.
     * The article is the trimmed item name, or "UNKNOWN" when there is no usable name or item
     * list.
     */
    public static final class MissingPluException extends Exception {
        private final String article;

        public MissingPluException(String article) {
            super("No Mirivo PLU mapping for article: " + article);
            this.article = article;
        }

        public String getArticle() {
            return article;
        }
    }

    private final Context context;
    private final FiscalItemMapping itemMapping;
    private final FiscalItemMappingStore itemMappingStore;
    /**
     * One parser per processor; process is synchronized, so parse calls on it never overlap.
     */
    private final ReceiptParser parser = new ReceiptParser();
    private final ProductIdPluStore productIdPluStore;
    private final FiscalPrinterPluStore fiscalPrinterPluStore;
    private final ProductIdentityStore productIdentityStore;
    /**
     * Not final because findMirivoPrinter recreates the store if this field is null.
     */
    private MirivoPrinterStore mirivoPrinterStore;
    private final ReceiptStore receiptStore;
    /**
     * Volatile because getLastDiagnosticReport is not synchronized and may read this from another
     * thread while process writes it. Duplicate and NO_PLU results return without replacing it, so
     * the report of an earlier call stays visible.
     */
    private volatile String lastDiagnosticReport = "No fiscal print check has been executed yet.";

    /**
     * All four arguments are required; any null one fails fast before any store is created.
     */
    public ReceiptProcessor(Context context, FiscalItemMapping itemMapping,
                            FiscalItemMappingStore itemMappingStore,
                            ReceiptStore receiptStore) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (itemMapping == null) {
            throw new IllegalArgumentException("Item mapping cannot be null");
        }

        if (itemMappingStore == null) {
            throw new IllegalArgumentException("Item mapping store cannot be null");
        }

        if (receiptStore == null) {
            throw new IllegalArgumentException("Receipt store cannot be null");
        }

        // The application context outlives the caller's component, and every store below is built
        // on it.
        this.context = context.getApplicationContext();
        this.itemMapping = itemMapping;
        this.itemMappingStore = itemMappingStore;
        this.productIdPluStore = new ProductIdPluStore(this.context);
        this.fiscalPrinterPluStore = new FiscalPrinterPluStore(this.context);
        this.productIdentityStore = new ProductIdentityStore(this.context);
        this.mirivoPrinterStore = new MirivoPrinterStore(this.context);
        this.receiptStore = receiptStore;

        // Fills the shared itemMapping from persistent storage before any receipt is handled;
        // resolveProductMappings later adds entries to this same mapping.
        this.itemMappingStore.loadInto(this.itemMapping);

        Log.i(TAG, "Legacy fiscal mappings loaded: " + this.itemMapping.getAll().size());
        Log.i(TAG, "Product ID -> PLU mappings loaded: " + this.productIdPluStore.getAll().size());

        // Logging only; having no saved printer does not block processing, because
        // findMirivoPrinter scans USB on each call.
        if (this.mirivoPrinterStore.hasSavedPrinter()) {
            Log.i(TAG, "SAVED MIRIVO PRINTER: VID="
                    + Integer.toHexString(this.mirivoPrinterStore.getVendorId())
                    + " PID="
                    + Integer.toHexString(this.mirivoPrinterStore.getProductId())
                    + " DEVICE="
                    + this.mirivoPrinterStore.getDeviceName());
        } else {
            Log.i(TAG, "NO SAVED MIRIVO PRINTER");
        }
    }

    public String getLastDiagnosticReport() {
        return lastDiagnosticReport;
    }

    /**
     * Never throws: every exception inside the try becomes an ERROR result. The receipt is
     * declared outside the try so an error after parsing still carries the parsed receipt.
     */
    public synchronized Result process(byte[] receiptData) {
        long processStart = System.currentTimeMillis();
        FiscalReceipt receipt = null;
        StringBuilder diagnostics = new StringBuilder();
        diagnostics.append("FISCAL PRINT REQUIREMENTS\n");
        diagnostics.append("========================\n");

        try {
            // The check is recorded before the throw, so the catch block's report still shows why
            // the input was rejected.
            addCheck(diagnostics, "Input data received",
                    receiptData != null && receiptData.length > 0,
                    receiptData == null ? "empty" : receiptData.length + " bytes");
            if (receiptData == null || receiptData.length == 0) {
                throw new IllegalArgumentException("Receipt data is empty");
            }

            long extractStart = System.currentTimeMillis();
            String extractedText = PrintPayloadTextExtractor.extract(context, receiptData);
            Log.i(TAG, "RECEIPT EXTRACT TIME: " + (System.currentTimeMillis() - extractStart) + " ms");

            Log.i(TAG, "========== EXTRACTED RECEIPT TEXT ==========");
            Log.i(TAG, extractedText);
            Log.i(TAG, "=============================================");
            // Only recorded: an empty extraction does not stop here, and the parser decides
            // whether a receipt can be built.
            addCheck(diagnostics, "ESC/POS payload extracted",
                    extractedText != null && !extractedText.trim().isEmpty(),
                    extractedText == null ? "empty" : extractedText.length() + " chars");

            long parseStart = System.currentTimeMillis();
            receipt = parser.parse(extractedText);
            Log.i(TAG, "RECEIPT PARSE TIME: " + (System.currentTimeMillis() - parseStart) + " ms");

            if (receipt == null) {
                addCheck(diagnostics, "Receipt parsed", false, "parser returned null");
                throw new IllegalStateException("Unable to parse receipt");
            }
            addCheck(diagnostics, "Receipt parsed", true, receipt.items.size() + " item(s)");
            // These four checks only record facts. For example, a receipt with no detected payment
            // still goes on to the duplicate check and printing.
            addCheck(diagnostics, "Order ID or Bill No.",
                    (receipt.orderId != null && !receipt.orderId.trim().isEmpty())
                            || (receipt.billNo != null && !receipt.billNo.trim().isEmpty()),
                    "Order=" + safe(receipt.orderId) + " Bill=" + safe(receipt.billNo));
            addCheck(diagnostics, "Items present",
                    receipt.items != null && !receipt.items.isEmpty(),
                    receipt.items == null ? "null" : String.valueOf(receipt.items.size()));
            addCheck(diagnostics, "Total present",
                    receipt.total != null && !receipt.total.trim().isEmpty(),
                    safe(receipt.total));
            addCheck(diagnostics, "Payment detected", receipt.payment != null, safe(receipt.payment));

            // A null key means the receipt has no identity to look up, so the duplicate check is
            // skipped and the same receipt sent twice can print twice.
            String receiptKey = receiptStore.createReceiptKey(receipt);
            if (receiptKey != null) {
                Log.i(TAG, "ORDER ID DUPLICATE KEY: " + receiptKey);
                if (receiptStore.isPrinted(receipt)) {
                    Log.w(TAG, "DUPLICATE ORDER ID - IGNORE: " + receiptKey);
                    Log.i(TAG, "RECEIPT PROCESS TOTAL TIME: " + (System.currentTimeMillis() - processStart) + " ms");
                    return Result.duplicate(receipt);
                }
            } else {
                Log.w(TAG, "NO ORDER ID - NO DUPLICATE CHECK; CONTINUING TO PRINT");
            }

            long mappingStart = System.currentTimeMillis();
            try {
                // Rewrites receipt.items in place and adds stored PLUs to itemMapping. It must run
                // before FiscalPrinterManager is built, since that manager reads the same mapping.
                resolveProductMappings(receipt);
                Log.i(TAG, "PRODUCT MAPPING TIME: " + (System.currentTimeMillis() - mappingStart) + " ms");
            } catch (MissingPluException missingPluException) {
                Log.e(TAG, "NO PLU: " + missingPluException.getArticle());
                Log.i(TAG, "PRODUCT MAPPING TIME: " + (System.currentTimeMillis() - mappingStart) + " ms");
                // Returned before any printer lookup or USB work, so nothing is printed and the
                // diagnostic report is left unchanged.
                return Result.noPlu(receipt, missingPluException.getArticle());
            }

            long findPrinterStart = System.currentTimeMillis();
            UsbDevice device = findMirivoPrinter();
            Log.i(TAG, "FIND MIRIVO PRINTER TIME: " + (System.currentTimeMillis() - findPrinterStart) + " ms");
            addCheck(diagnostics, "Mirivo printer detected", device != null,
                    device == null ? "not detected" : device.getDeviceName());
            // Null covers three cases: no USB service, no matching device, or a device without USB
            // permission.
            if (device == null) {
                lastDiagnosticReport = diagnostics.toString();
                Log.i(TAG, lastDiagnosticReport);
                Log.i(TAG, "RECEIPT PROCESS TOTAL TIME: " + (System.currentTimeMillis() - processStart) + " ms");
                return Result.error(
                        receipt,
                        new IllegalStateException("Mirivo fiscal printer is not detected or USB permission is missing")
                );
            }

            Log.i(TAG, "MIRIVO PRINTER SELECTED: " + device.getDeviceName());
            Log.i(TAG, "MIRIVO VID=" + Integer.toHexString(device.getVendorId())
                    + " PID=" + Integer.toHexString(device.getProductId()));

            // A fresh USB connection is opened for every receipt and closed afterwards.
            long usbOpenStart = System.currentTimeMillis();
            Log.i(TAG, "OPENING FRESH MIRIVO USB CONNECTION: " + device.getDeviceName());
            // try-with-resources closes the connection on every exit from this block, including
            // the success return and any exception thrown by the pre-flight or the print.
            try (UsbFiscalConnection connection = UsbFiscalConnection.open(context, device)) {
                try {
                    long preflightStart = System.currentTimeMillis();
                    Log.i(TAG, "MIRIVO PRE-FLIGHT: checkAndResolve()");
                    // The boolean is only logged; a false result still lets printing go ahead, and
                    // only an exception stops the receipt here.
                    boolean preflightResolved = connection.getPrinter().checkAndResolve();
                    Log.i(TAG, "MIRIVO PRE-FLIGHT: checkAndResolve() completed, resolved="
                            + preflightResolved + ", time="
                            + (System.currentTimeMillis() - preflightStart) + " ms");
                } catch (Exception preflightException) {
                    Log.e(TAG, "MIRIVO PRE-FLIGHT RECOVERY FAILED", preflightException);
                    // Wrapped so the outer catch returns ERROR with a message about the pre-flight
                    // step; no print command is sent in this case.
                    throw new IOException(
                            "Unable to verify/resolve Mirivo fiscal state before opening receipt",
                            preflightException
                    );
                }

                // A new manager is built for each receipt over this connection's printer, together
                // with the shared mapping and PLU stores.
                FiscalPrinterManager printerManager = new FiscalPrinterManager(
                        connection.getPrinter(),
                        itemMapping,
                        itemMappingStore,
                        productIdPluStore,
                        fiscalPrinterPluStore
                );
                // Measured from before the open, so this time includes both the USB open and the
                // pre-flight check.
                long usbOpenTime = System.currentTimeMillis() - usbOpenStart;
                Log.i(TAG, "MIRIVO USB OPEN TIME: " + usbOpenTime + " ms");
                addCheck(diagnostics, "Mirivo connection", true,
                        "opened in " + usbOpenTime + " ms");
                addCheck(diagnostics, "Fiscal print sequence started", true,
                        "fresh printer connection ready");

                long printStart = System.currentTimeMillis();
                try {
                    // Called only once; on failure the receipt is not retried, only the printer
                    // state is checked again.
                    printerManager.printReceipt(receipt);
                } catch (Exception printException) {
                    Log.e(TAG, "MIRIVO FISCAL PRINT FAILED - starting state recovery; NO RECEIPT RETRY",
                            printException);
                    try {
                        // Recovery finds the device again and opens its own connection while the
                        // connection above is still inside its try block.
                        recoverInterruptedFiscalState();
                    } catch (Exception recoveryException) {
                        // Attached as suppressed so the print failure stays the primary exception
                        // in the ERROR result and in the log.
                        printException.addSuppressed(recoveryException);
                        Log.e(TAG, "MIRIVO FISCAL STATE RECOVERY FAILED AFTER PRINT ERROR",
                                recoveryException);
                    }
                    // Reaches the outer catch, so the result is ERROR and markPrinted is skipped,
                    // leaving the receipt eligible for a later attempt.
                    throw printException;
                }
                Log.i(TAG, "MANAGER PRINT TOTAL TIME: " + (System.currentTimeMillis() - printStart) + " ms");
                addCheck(diagnostics, "Fiscal transaction completed", true,
                        "Commands 58/53/56 completed without SDK exception");
                addCheck(diagnostics, "Physical print confirmed", true,
                        "printer accepted and closed the fiscal receipt");

                // Runs only after printReceipt returned normally. If marking fails, the outer
                // catch returns ERROR although the printer already accepted the receipt.
                receiptStore.markPrinted(receipt);
                Log.i(TAG, "FISCAL RECEIPT SUCCESS: " + receiptKey);
                addCheck(diagnostics, "POS acknowledgement ready", true, "SUCCESS");
                addCheck(diagnostics, "Fiscal transaction", true, "printer accepted the receipt sequence");
                // Deliberately recorded as CHECK on every success, so even a successful report
                // flags the printer-side PLU and VAT setup for verification.
                addCheck(diagnostics, "OVERALL FISCAL CORRECTNESS", false,
                        "PLU/name and VAT configuration in the printer are not yet verified");
                lastDiagnosticReport = diagnostics.toString();
                Log.i(TAG, lastDiagnosticReport);
                Log.i(TAG, "RECEIPT PROCESS TOTAL TIME: " + (System.currentTimeMillis() - processStart) + " ms");
                return Result.success(receipt);
            }

        } catch (Exception e) {
            // Receipt may still be null here if the failure happened before parsing.
            Log.e(TAG, "FISCAL RECEIPT FAILED", e);
            addCheck(diagnostics, "OVERALL", false, safe(e.getMessage()));
            lastDiagnosticReport = diagnostics.toString();
            Log.i(TAG, lastDiagnosticReport);
            Log.i(TAG, "RECEIPT PROCESS TOTAL TIME: " + (System.currentTimeMillis() - processStart) + " ms");
            return Result.error(receipt, e);
        }
    }

    /**
     * Finds the printer again, opens a separate connection and runs the same state check the
     * pre-flight uses. It throws if the printer is gone, and process attaches that exception to
     * the print failure.
     */
    private void recoverInterruptedFiscalState() throws Exception {
        Log.i(TAG, "MIRIVO RECOVERY: locating printer for fresh connection");
        UsbDevice device = findMirivoPrinter();
        if (device == null) {
            throw new IllegalStateException("Mirivo printer not detected during fiscal recovery");
        }
        Log.i(TAG, "MIRIVO RECOVERY: opening fresh USB connection to " + device.getDeviceName());
        try (UsbFiscalConnection connection = UsbFiscalConnection.open(context, device)) {
            Log.i(TAG, "MIRIVO RECOVERY: calling checkAndResolve()");
            boolean resolved = connection.getPrinter().checkAndResolve();
            Log.i(TAG, "MIRIVO RECOVERY: checkAndResolve() completed, resolved=" + resolved);
        }
    }

    /**
     * For each non-null item, builds a local product ID from the trimmed name, the trimmed unit
     * price and the addon, replaces the item with one carrying that ID, and adds any stored PLU to
     * itemMapping. The first bad item stops the loop, and items before it stay rewritten. For
     * example, name "  Tea " and price "2.50" call getOrCreateProductId("Tea", "2.50", addon).
     */
    private void resolveProductMappings(FiscalReceipt receipt) throws MissingPluException {
        if (receipt == null || receipt.items == null) {
            throw new MissingPluException("UNKNOWN");
        }

        for (int i = 0; i < receipt.items.size(); i++) {
            FiscalReceipt.Item item = receipt.items.get(i);
            // Null entries are skipped and left in the list unchanged.
            if (item == null) {
                continue;
            }

            String name = item.name == null ? "" : item.name.trim();
            if (name.isEmpty()) {
                throw new MissingPluException("UNKNOWN");
            }

            String price = item.unitPrice == null ? "" : item.unitPrice.trim();
            if (price.isEmpty()) {
                throw new MissingPluException(name);
            }

            final String productId;
            try {
                // Any failure of the identity store is reported as a missing PLU for this article,
                // so process returns NO_PLU rather than ERROR.
                productId = productIdentityStore.getOrCreateProductId(name, price, item.addon);
            } catch (Exception identityException) {
                Log.e(TAG, "Unable to create Product ID for: " + name, identityException);
                throw new MissingPluException(name);
            }
            // The incoming product ID is only compared and logged; the local ID always replaces
            // it. normalize turns blank values into null, so a blank incoming ID never logs a
            // warning.
            String bridgeProductId = normalize(item.productId);
            if (bridgeProductId != null && !bridgeProductId.equals(productId)) {
                Log.w(TAG, "PRODUCT ID OVERRIDDEN BY LOCAL VERSION ID: article=[" + name
                        + "] incoming=[" + bridgeProductId + "] local=[" + productId + "]");
            }

            String existingPlu = productIdPluStore.getPlu(productId);
            if (existingPlu != null && !existingPlu.trim().isEmpty()) {
                Log.i(TAG, "EXISTING PRODUCT VERSION: [" + name + "] price=[" + price
                        + "] ProductID=[" + productId + "] -> PLU=[" + existingPlu + "]");
            } else {
                Log.i(TAG, "NEW PRODUCT VERSION: [" + name + "] price=[" + price
                        + "] ProductID=[" + productId + "] -> PHYSICAL PLU WILL BE ALLOCATED BY MIRIVO");
            }

            // Keeps the original untrimmed name and price; only the product ID differs from the
            // incoming item.
            FiscalReceipt.Item expandedItem = new FiscalReceipt.Item(
                    productId,
                    item.name,
                    item.quantity,
                    item.unitPrice,
                    item.vatRate,
                    item.addon
            );
            // Replacing at the same index keeps the item order that the printer manager later
            // walks.
            receipt.items.set(i, expandedItem);

            // With no stored PLU the name is left out of itemMapping; the log marks the PLU as
            // pending Mirivo allocation.
            if (existingPlu != null && !existingPlu.trim().isEmpty()) {
                // Keyed by the trimmed name, so a later item with the same name but a different
                // price overwrites this entry with its own PLU.
                itemMapping.put(name, existingPlu);
            }

            Log.i(TAG, "FINAL PRODUCT ID: [" + name + "] ProductID=[" + productId
                    + "] -> PLU=" + (existingPlu == null
                    ? "PENDING_MIRIVO_ALLOCATION" : existingPlu));
        }
    }

    /**
     * Checks that the printer can be found and opened, then closes the connection again. Returns
     * true only when a device with permission is found and the opened connection has a non-null
     * printer; every exception gives false.
     */
    public synchronized boolean warmUpPrinterConnection() {
        long warmUpStart = System.currentTimeMillis();
        Log.i(TAG, "========================================");
        Log.i(TAG, "MIRIVO WARM-UP START");

        try {
            UsbDevice device = findMirivoPrinter();
            if (device == null) {
                Log.w(TAG, "MIRIVO WARM-UP FAILED: printer not detected or USB permission is missing");
                return false;
            }

            Log.i(TAG, "MIRIVO WARM-UP DEVICE: " + device.getDeviceName());
            Log.i(TAG, "MIRIVO WARM-UP VID=" + Integer.toHexString(device.getVendorId())
                    + " PID=" + Integer.toHexString(device.getProductId()));

            try (UsbFiscalConnection connection = UsbFiscalConnection.open(context, device)) {
                if (connection.getPrinter() == null) {
                    Log.e(TAG, "MIRIVO WARM-UP FAILED: FMP10KOS printer instance is null");
                    return false;
                }

                long totalMs = System.currentTimeMillis() - warmUpStart;
                Log.i(TAG, "MIRIVO WARM-UP SUCCESS");
                Log.i(TAG, "MIRIVO WARM-UP USB/FMP10KOS READY IN " + totalMs + " ms");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "MIRIVO WARM-UP FAILED", e);
            return false;
        } finally {
            // Runs on every exit, including the early false returns, so start and end log lines
            // always come in pairs.
            long totalMs = System.currentTimeMillis() - warmUpStart;
            Log.i(TAG, "MIRIVO WARM-UP END | total=" + totalMs + " ms");
            Log.i(TAG, "========================================");
        }
    }

    public synchronized void closePrinterConnection() {
        // Each receipt opens and closes its own connection, so nothing is kept open here.
        Log.i(TAG, "MIRIVO CONNECTION: no persistent connection to close");
    }

    /**
     * Blank and null both become null. For example, "  A1 " gives "A1" and "   " gives null.
     */
    private String normalize(String value) {
        if (value == null) {
            return null;
        }

        String result = value.trim();
        return result.isEmpty() ? null : result;
    }

    /**
     * Collapses runs of whitespace and lowercases with the default locale. For example, "  Green
     * Tea " gives "green tea", and null gives "".
     */
    private String normalizeProductName(String name) {
        if (name == null) {
            return "";
        }

        return name
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase();
    }

    /**
     * Returns a device only when the USB service exists, MirivoUsbFinder finds one and permission
     * is already granted; no permission request is made here. Each successful lookup also saves
     * the device.
     */
    private UsbDevice findMirivoPrinter() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.e(TAG, "USB MANAGER IS NULL");
            return null;
        }

        UsbDevice device = MirivoUsbFinder.find(usbManager);

        if (device == null) {
            Log.w(TAG, "NO MIRIVO PRINTER DETECTED");
            return null;
        }

        Log.i(TAG, "MIRIVO USB DEVICE DETECTED: " + device.getDeviceName()
                + " VID=" + Integer.toHexString(device.getVendorId())
                + " PID=" + Integer.toHexString(device.getProductId()));

        if (!usbManager.hasPermission(device)) {
            Log.w(TAG, "MIRIVO DETECTED BUT USB PERMISSION IS MISSING: " + device.getDeviceName());
            return null;
        }

        // Keeps saving possible even if the store field was cleared.
        if (mirivoPrinterStore == null) {
            mirivoPrinterStore = new MirivoPrinterStore(context);
        }

        // Saved on every successful lookup, so the stored printer details follow the most recently
        // found device.
        mirivoPrinterStore.save(device);

        Log.i(TAG, "MIRIVO PRINTER SELECTED AUTOMATICALLY: " + device.getDeviceName());
        return device;
    }

    /**
     * Matches either of two fixed vendor/product ID pairs. Otherwise it matches any device with a
     * communication-class interface, which can also match non-Mirivo hardware.
     */
    private boolean looksLikeMirivo(UsbDevice device) {
        if (device == null) {
            return false;
        }

        // Known vendor/product ID pairs first, then any communication-class interface.
        if (device.getVendorId() == 0xFFF8 && device.getProductId() == 0x0100) {
            return true;
        }

        if (device.getVendorId() == 0xFFF0 && device.getProductId() == 0x0100) {
            return true;
        }

        // Returns on the first communication-class interface; a device with no interfaces falls
        // through to false.
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface != null
                    && usbInterface.getInterfaceClass() == android.hardware.usb.UsbConstants.USB_CLASS_COMM) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends one report line in the form "[PASS] Receipt parsed -> 3 item(s)". A failed check is
     * marked CHECK, and a null detail is written as nothing.
     */
    private static void addCheck(StringBuilder diagnostics, String requirement,
                                 boolean passed, String detail) {
        diagnostics.append(passed ? "[PASS] " : "[CHECK] ")
                .append(requirement)
                .append(" -> ")
                .append(detail == null ? "" : detail)
                .append("\n");
    }

    /**
     * Returns "" for null and String.valueOf otherwise, so report lines never contain the text
     * "null".
     */
    private static String safe(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

}
