/*
 * Drives a fiscal printer through its SDK object for three jobs: fiscal reports, sale receipts,
 * and the article (PLU) table those receipts depend on. A receipt is validated, then each item is
 * tied to a printer PLU, then the receipt is opened, items registered, paid and closed. Each
 * item's PLU is found by checking a stored product-ID mapping against the printer, then a full
 * table snapshot, and otherwise by taking the first free slot and programming it. Results are
 * written back to the product-ID store, the in-memory item mapping and the optional mapping store.
 * Every public printer operation is synchronized on the manager, so commands from different
 * threads do not interleave on the printer.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.util.Log;

import com.mirivo.fiscalprinter.FiscalResponse;
import com.mirivo.fiscalprinter.kos.FMP10KOS;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one printer and its mapping stores; the optional stores may be null, but receipt printing
 * later needs the product-ID store (see ensurePluConfigured).
 */
public final class FiscalPrinterManager {

    private static final String TAG = "CYLETRA_FISCAL_DEBUG";
    /**
     * Name length cap applied before programming and before name comparison, so a stored
     * 32-character name can match a longer item name.
     */
    private static final int MIRIVO_FMP10KS_MAX_ARTICLE_NAME_LENGTH = 32;

    /**
     * Thrown when the fiscal protocol response is missing, malformed or not confirmed.
     */
    public static final class FiscalPrinterException extends RuntimeException {
        public FiscalPrinterException(String message) {
            super(message);
        }

        public FiscalPrinterException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final FMP10KOS printer;
    /**
     * In-memory article-name to PLU map; required and updated every time an item gets a verified
     * or newly programmed PLU.
     */
    private final FiscalItemMapping itemMapping;
    /**
     * Optional persistent article-name to PLU map, written only when non-null and only when a PLU
     * is reused from the snapshot or newly programmed.
     */
    private final FiscalItemMappingStore itemMappingStore;
    /**
     * Product ID to PLU and VAT store; printReceipt reads PLUs from it, so without it every
     * receipt fails in ensurePluConfigured.
     */
    private final ProductIdPluStore productIdPluStore;
    /**
     * Optional snapshot of the printer's PLU table; when null, no snapshot is read and unmatched
     * items go straight to new-slot allocation.
     */
    private final FiscalPrinterPluStore fiscalPrinterPluStore;

    /**
     * Convenience constructors fill the missing stores with null and delegate to the five-argument
     * constructor, which does all checks.
     */
    public FiscalPrinterManager(
            FMP10KOS printer,
            FiscalItemMapping itemMapping
    ) {
        this(
                printer,
                itemMapping,
                null,
                null,
                null
        );
    }

    public FiscalPrinterManager(
            FMP10KOS printer,
            FiscalItemMapping itemMapping,
            FiscalItemMappingStore itemMappingStore
    ) {
        this(
                printer,
                itemMapping,
                itemMappingStore,
                null,
                null
        );
    }

    public FiscalPrinterManager(
            FMP10KOS printer,
            FiscalItemMapping itemMapping,
            FiscalItemMappingStore itemMappingStore,
            ProductIdPluStore productIdPluStore
    ) {
        this(
                printer,
                itemMapping,
                itemMappingStore,
                productIdPluStore,
                null
        );
    }

    /**
     * Only printer and itemMapping are mandatory; the three stores are kept as given, null
     * included, and each use of them checks for null or fails with a message.
     */
    public FiscalPrinterManager(
            FMP10KOS printer,
            FiscalItemMapping itemMapping,
            FiscalItemMappingStore itemMappingStore,
            ProductIdPluStore productIdPluStore,
            FiscalPrinterPluStore fiscalPrinterPluStore
    ) {
        // Failing here keeps every later method free of printer and mapping null checks.
        if (printer == null) {
            throw new IllegalArgumentException("Printer cannot be null");
        }
        if (itemMapping == null) {
            throw new IllegalArgumentException("Item mapping cannot be null");
        }

        this.printer = printer;
        this.itemMapping = itemMapping;
        this.itemMappingStore = itemMappingStore;
        this.productIdPluStore = productIdPluStore;
        this.fiscalPrinterPluStore = fiscalPrinterPluStore;
    }

    /**
     * Starts with an empty item mapping and no stores, which is enough for reports but not for
     * printReceipt.
     */
    public FiscalPrinterManager(FMP10KOS printer) {
        this(printer, new FiscalItemMapping());
    }

    /**
     * Prints X report.
     *
     * MIRIVO command 69 with report type "2".
     */
    public synchronized void printXReport() throws Exception {
        // Report type "2" is sent through command 69; any exception is logged as a warning and
        // swallowed, so the caller sees a normal return even if the command failed.
        Log.i(TAG, "PRINTING X REPORT");
        try {
            printer.command69Variant0Version0(
                    "2",
                    "",
                    ""
            );
            Log.i(TAG, "X REPORT COMPLETED");
        } catch (Exception e) {
            Log.w(TAG, "X REPORT RESPONSE PARSING ERROR: " + e.getMessage(), e);
            Log.i(TAG, "X REPORT PRINT COMMAND FINISHED");
        }
    }

    /**
     * Prints Z report.
     *
     * MIRIVO command 69 with report type "0".
     */
    public synchronized void printZReport() throws Exception {
        Log.i(TAG, "PRINTING Z REPORT");
        // Same pattern as the X report but with type "0"; exceptions are logged and not rethrown.
        try {
            printer.command69Variant0Version0(
                    "0",
                    "",
                    ""
            );
            Log.i(TAG, "Z REPORT COMPLETED");
        } catch (Exception e) {
            Log.w(TAG, "Z REPORT RESPONSE PARSING ERROR: " + e.getMessage(), e);
            Log.i(TAG, "Z REPORT PRINT COMMAND FINISHED");
        }
    }

    /**
     * Sends type "0" with "N" as the second argument and, unlike the other Z report, lets any
     * exception reach the caller.
     */
    public synchronized void printZReportWithoutOperatorClear() throws Exception {
        Log.i(TAG, "PRINTING Z REPORT WITHOUT OPERATOR CLEAR");

        printer.command69Variant0Version0(
                "0",
                "N",
                ""
        );

        Log.i(TAG, "Z REPORT WITHOUT OPERATOR CLEAR COMPLETED");
    }

    /**
     * Both dates must be exactly six digits; trim is used only for the empty check, so " 123456"
     * passes that check but fails the digit match, as do "12345" or "1234567".
     */
    public synchronized void printDateRangeReport(
            String fromDate,
            String toDate
    ) throws Exception {

        if (fromDate == null || fromDate.trim().isEmpty()) {
            throw new IllegalArgumentException("From date cannot be empty");
        }

        if (toDate == null || toDate.trim().isEmpty()) {
            throw new IllegalArgumentException("To date cannot be empty");
        }

        // String.matches needs the whole string to match, so surrounding spaces or extra
        // characters are rejected here.
        if (!fromDate.matches("\\d{6}")
                || !toDate.matches("\\d{6}")) {

            throw new IllegalArgumentException(
                    "Date must be in DDMMYY format"
            );
        }

        Log.i(
                TAG,
                "PRINTING DATE RANGE FISCAL MEMORY REPORT: "
                        + fromDate
                        + " -> "
                        + toDate
        );

        try {
            // Command 79 is sent with the two dates unchanged; the method then waits before
            // returning.
            printer.command79Variant0Version0(
                    fromDate,
                    toDate
            );

            Log.i(
                    TAG,
                    "DATE RANGE REPORT COMMAND 79 SENT SUCCESSFULLY"
            );

            try {
                // Fixed 2000 ms pause after the command; if interrupted, the interrupt flag is
                // restored and the method goes on without finishing the wait.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

            Log.i(
                    TAG,
                    "DATE RANGE REPORT PRINT COMMAND FINISHED"
            );

        } catch (Exception e) {

            Log.w(
                    TAG,
                    "DATE RANGE REPORT RESPONSE/PRINT ERROR: "
                            + e.getMessage(),
                    e
            );

            // The exception is logged and then rethrown, so callers still see report failures.
            throw e;
        }
    }

    /**
     * Same date checks as printDateRangeReport; the report goes through command 94 with an empty
     * first argument, followed by the same 2000 ms pause and rethrow on error.
     */
    public synchronized void printDetailedReport(
            String fromDate,
            String toDate
    ) throws Exception {

        if (fromDate == null
                || fromDate.trim().isEmpty()) {

            throw new IllegalArgumentException(
                    "From date cannot be empty"
            );
        }

        if (toDate == null
                || toDate.trim().isEmpty()) {

            throw new IllegalArgumentException(
                    "To date cannot be empty"
            );
        }

        if (!fromDate.matches("\\d{6}")
                || !toDate.matches("\\d{6}")) {

            throw new IllegalArgumentException(
                    "Date must be in DDMMYY format"
            );
        }

        Log.i(
                TAG,
                "PRINTING DETAILED FISCAL MEMORY REPORT: "
                        + fromDate
                        + " -> "
                        + toDate
        );

        try {

            printer.command94Variant0Version0(
                    "",
                    fromDate,
                    toDate
            );

            Log.i(
                    TAG,
                    "DETAILED REPORT COMMAND 94 SENT SUCCESSFULLY"
            );

            try {
                // Interruption cuts the wait short but keeps the thread's interrupt status set for
                // the caller.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

            Log.i(
                    TAG,
                    "DETAILED REPORT PRINT COMMAND FINISHED"
            );

        } catch (Exception e) {

            Log.w(
                    TAG,
                    "DETAILED REPORT RESPONSE/PRINT ERROR: "
                            + e.getMessage(),
                    e
            );

            throw e;
        }
    }

    /**
     * MIRIVO fiscal receipt flow:
     *
     * 1. Make sure every item has a programmed PLU
     *
     * 2. Open fiscal receipt
     *
     * 3. Register items
     *
     * 4. Payment
     *
     * 5. Close fiscal receipt
     */
    public synchronized void printReceipt(FiscalReceipt receipt) throws Exception {
        // Input checks run before any printer I/O, so a null receipt, an empty item list or a
        // blank total never opens a fiscal receipt.
        if (receipt == null) {
            throw new IllegalArgumentException("Receipt cannot be null");
        }

        if (receipt.items == null || receipt.items.isEmpty()) {
            throw new IllegalArgumentException("Receipt contains no items");
        }

        if (receipt.total == null || receipt.total.trim().isEmpty()) {
            throw new IllegalArgumentException("Receipt total is empty");
        }
        Log.i(
                TAG,
                "============================================="
        );
        Log.i(
                TAG,
                "START FISCAL RECEIPT"
        );
        Log.i(
                TAG,
                "Order ID: " + receipt.orderId
        );
        Log.i(
                TAG,
                "Bill No: " + receipt.billNo
        );
        Log.i(
                TAG,
                "Total: " + receipt.total
        );
        Log.i(
                TAG,
                "Payment: " + receipt.payment
        );
        Log.i(
                TAG,
                "Items: " + receipt.items.size()
        );
        Log.i(
                TAG,
                "============================================="
        );

        // First pass only validates items and logs existing mappings; it talks to the printer only
        // indirectly through productIdPluStore lookups, so a missing product ID fails before any
        // PLU is programmed.
        for (FiscalReceipt.Item item : receipt.items) {
            validateItem(item);

            String article =
                    item.name.trim();

            String productId =
                    item.productId == null
                            ? null
                            : item.productId.trim();

            /*
             * Product ID mapping is required.
             */
            if (productId == null || productId.isEmpty()) {
                throw new FiscalPrinterException(
                        "No Product ID for article: "
                                + article
                );
            }

            // A missing store or mapping is logged as pending here; ensurePluConfigured in the
            // next pass is what resolves or fails it.
            String plu =
                    productIdPluStore == null
                            ? null
                            : productIdPluStore.getPlu(productId);

            Log.i(
                    TAG,
                    "PLU MAPPING: "
                            + article
                            + " ProductID="
                            + productId
                            + " -> "
                            + (plu == null
                            ? "PENDING_MIRIVO_ALLOCATION"
                            : plu)
            );

        }

        /*
         * Resolve/allocate and program PLUs before opening the fiscal receipt.
         */
        for (FiscalReceipt.Item item : receipt.items) {
            long pluStart =
                    System.currentTimeMillis();

            ensurePluConfigured(item);

            long pluTime =
                    System.currentTimeMillis() - pluStart;

            Log.i(
                    TAG,
                    "PLU CHECK TIME: "
                            + item.name
                            + " = "
                            + pluTime
                            + " ms"
            );
        }

        Log.i(
                TAG,
                "OPENING FISCAL RECEIPT"
        );

        long command48Start =
                System.currentTimeMillis();

        // Opens the fiscal receipt with fixed arguments; from here on a failure leaves an open
        // receipt, which the finally block only logs.
        printer.command48Variant0Version0(
                "1",
                "0000",
                "1"
        );

        long command48Time =
                System.currentTimeMillis() - command48Start;

        Log.i(
                TAG,
                "COMMAND 48 TIME: "
                        + command48Time
                        + " ms"
        );

        // Set true only after command 56 returns, so any exception from registration, payment or
        // closing triggers the error log in finally.
        boolean completed = false;

        try {

            int itemIndex = 0;

            for (FiscalReceipt.Item item : receipt.items) {

                itemIndex++;

                Log.i(
                        TAG,
                        "REGISTER ITEM #"
                                + itemIndex
                                + "/"
                                + receipt.items.size()
                );

                String article =
                        item.name.trim();

                String productId =
                        item.productId == null
                                ? null
                                : item.productId.trim();

                // Re-reads the PLU from the store instead of reusing the first pass, because
                // ensurePluConfigured may have just stored a new or different PLU for this product
                // ID.
                String plu =
                        productIdPluStore == null
                                ? null
                                : productIdPluStore.getPlu(productId);

                /*
                 * Register sale item.
                 */
                Log.i(
                        TAG,
                        "REGISTER ITEM"
                );

                Log.i(
                        TAG,
                        "  Article: "
                                + article
                );

                Log.i(
                        TAG,
                        "  Product ID: "
                                + productId
                );

                Log.i(
                        TAG,
                        "  PLU: "
                                + plu
                );

                Log.i(
                        TAG,
                        "  Quantity: "
                                + item.quantity
                );

                Log.i(
                        TAG,
                        "  Unit Price: "
                                + item.unitPrice
                );

                long command58Start =
                        System.currentTimeMillis();

                // Each item is sold by PLU with its raw quantity and unit price strings; the PLU's
                // programmed price is not sent here.
                printer.command58Variant0Version1(
                        "",
                        plu,
                        item.quantity,
                        item.unitPrice
                );

                long command58Time =
                        System.currentTimeMillis() - command58Start;

                Log.i(
                        TAG,
                        "COMMAND 58 TIME: "
                                + article
                                + " = "
                                + command58Time
                                + " ms"
                );

                Log.i(
                        TAG,
                        "ITEM REGISTERED: " + article
                );
            }

            /*
             * Payment.
             */
            String mode = resolvePaymentMode(receipt.payment);

            Log.i(
                    TAG,
                    "PAYMENT MODE: "
                            + mode
            );

            Log.i(
                    TAG,
                    "PAYMENT AMOUNT: "
                            + receipt.total
            );

            long command53Start =
                    System.currentTimeMillis();

            // Pays the full receipt total in one call; the response fields paidCode and
            // outputAmount are read only for the success check and the log.
            FiscalResponse response =
                    printer.command53Variant0Version0(
                            mode,
                            receipt.total
                    );

            long command53Time =
                    System.currentTimeMillis() - command53Start;

            String paidCode =
                    response == null
                            ? null
                            : response.get("paidCode");

            String outputAmount =
                    response == null
                            ? null
                            : response.get("outputAmount");

            Log.i(
                    TAG,
                    "COMMAND 53 RESPONSE: paidCode="
                            + paidCode
                            + ", outputAmount="
                            + outputAmount
            );

            Log.i(
                    TAG,
                    "COMMAND 53 TIME: "
                            + command53Time
                            + " ms"
            );

            // A missing, blank or "F" paidCode counts as failure; any other value, for example
            // "P", lets the receipt proceed to closing.
            if (paidCode == null
                    || paidCode.trim().isEmpty()
                    || "F".equalsIgnoreCase(paidCode)) {

                throw new FiscalPrinterException(
                        "MIRIVO COMMAND 53 PAYMENT FAILED OR NO RESPONSE: "
                                + "total="
                                + receipt.total
                                + ", paidCode="
                                + paidCode
                                + ", outputAmount="
                                + outputAmount
                );
            }

            /*
             * Close fiscal receipt.
             */
            Log.i(
                    TAG,
                    "CLOSING FISCAL RECEIPT"
            );

            long command56Start =
                    System.currentTimeMillis();

            // Closes the receipt; its return value is not inspected, so only an exception counts
            // as a close failure.
            printer.command56Variant0Version0();

            long command56Time =
                    System.currentTimeMillis() - command56Start;

            Log.i(
                    TAG,
                    "COMMAND 56 TIME: "
                            + command56Time
                            + " ms"
            );

            Log.i(
                    TAG,
                    "COMMAND 56 RETURNED - FAST MODE"
            );

            completed = true;

            Log.i(
                    TAG,
                    "============================================="
            );
            Log.i(
                    TAG,
                    "FISCAL RECEIPT COMPLETED SUCCESSFULLY"
            );

            Log.i(
                    TAG,
                    "Order ID: "
                            + receipt.orderId
            );

            Log.i(
                    TAG,
                    "============================================="
            );

        } finally {
            // Only logs; the original exception, if any, keeps propagating to the caller after
            // this runs.
            if (!completed) {
                Log.e(
                        TAG,
                        "FISCAL RECEIPT DID NOT COMPLETE"
                );
            }
        }
    }

    /**
     * Reads the Mirivo PLU table with MIRIVO command 107 string commands
     * and replaces the contents of the given store with it.
     * Invalid records throw FiscalPrinterException.
     */
    public synchronized int synchronizeExistingPrinterPlus(FiscalPrinterPluStore store) throws Exception {
        // Walks the whole printer PLU table with command 107 ("F1" for the first record, then "N"
        // repeatedly) and replaces the store contents only after the walk ends normally.
        if (store == null) {
            throw new IllegalArgumentException("Fiscal printer PLU store cannot be null");
        }

        Log.i(TAG, "MIRIVO PLU SNAPSHOT: START");

        // The "I" response is only logged; nothing below depends on it.
        String infoRaw = printer.customCommand(107, "I");
        Log.i(TAG, "MIRIVO COMMAND 107/I RAW RESPONSE: " + infoRaw);

        ListBuilder entries = new ListBuilder();

        /*
         * Find first programmed PLU using command 107 with parameter F1.
         */
        String firstRaw = printer.customCommand(107, "F1");
        Log.i(TAG, "MIRIVO COMMAND 107/F1 RAW RESPONSE: " + firstRaw);

        // An empty table still replaces the store, with an empty list, so stale entries from an
        // earlier snapshot are cleared.
        if (isNotFoundResponse(firstRaw)) {
            store.replaceAll(entries.values);
            Log.i(TAG, "MIRIVO PLU SNAPSHOT: NO PROGRAMMED PLUs");
            return 0;
        }

        // A first record that fails parsing throws before the store is touched, so a failed
        // snapshot leaves the previous store contents in place.
        addRawPluEntry(firstRaw, entries);

        /*
         * Continue using N until the printer returns F.
         * A response that adds no new PLU to the snapshot is treated as an error.
         */
        while (true) {
            // Loop ends only on a not-found response, which returns, or on an exception from
            // parsing or a repeated PLU.
            String nextRaw = printer.customCommand(107, "N");
            Log.i(TAG, "MIRIVO COMMAND 107/N RAW RESPONSE: " + nextRaw);

            if (isNotFoundResponse(nextRaw)) {
                store.replaceAll(entries.values);
                Log.i(TAG, "MIRIVO PLU SNAPSHOT: FINISHED count=" + entries.values.size());
                return entries.values.size();
            }

            int beforeSize = entries.values.size();
            addRawPluEntry(nextRaw, entries);

            // ListBuilder drops records whose PLU is already present, so an unchanged size means
            // the printer returned a PLU already seen and the loop would otherwise never end.
            if (entries.values.size() == beforeSize) {
                throw new FiscalPrinterException(
                        "MIRIVO PLU SNAPSHOT: invalid repeated response="
                                + nextRaw
                );
            }
        }
    }
    /**
     * Parses a command 107 PLU record and adds it to the entries.
     * Fields used:
     * [0] status + PLU number, [1] tax group, [3] price, [8] name (falls back to [7]).
     * Invalid or partial records throw FiscalPrinterException.
     */
    private void addRawPluEntry(String raw, ListBuilder entries) throws Exception {
        // Blank input is an error here, unlike in isNotFoundResponse, because callers check for
        // the not-found case first.
        if (raw == null || raw.trim().isEmpty()) {
            throw new FiscalPrinterException("MIRIVO PLU SNAPSHOT: empty response");
        }

        // The -1 limit keeps trailing empty fields, so "P5,C,,1.00,,,,," yields nine fields and
        // passes the count check even though the last ones are empty.
        String[] fields = raw.trim().split("[,\\t]", -1);
        if (fields.length < 9) {
            throw new FiscalPrinterException("MIRIVO PLU SNAPSHOT: incomplete response=" + raw);
        }

        String errorAndPlu = fields[0];
        // The first field must be the status letter "P" followed by at least one character; "P12"
        // gives PLU "12", while "F" or "E3" throw.
        if (errorAndPlu.length() < 2 || !"P".equalsIgnoreCase(errorAndPlu.substring(0, 1))) {
            throw new FiscalPrinterException("MIRIVO PLU SNAPSHOT: unsuccessful response=" + raw);
        }

        String plu = errorAndPlu.substring(1).trim();
        String taxGroup = stripResponsePrefix(fields[1]);
        String price = stripResponsePrefix(fields[3]);
        String name = stripResponsePrefix(fields[8]);
        // Field 8 is preferred and field 7 is the fallback when it is blank; with nine or more
        // fields index 7 always exists.
        if (name.trim().isEmpty() && fields.length > 7) {
            name = stripResponsePrefix(fields[7]);
        }

        if (plu.isEmpty() || name.trim().isEmpty()) {
            throw new FiscalPrinterException("MIRIVO PLU SNAPSHOT: missing PLU/name=" + raw);
        }

        entries.add(new FiscalPrinterPluStore.Entry(
                plu,
                taxGroup,
                price,
                name
        ));
    }

    /**
     * Only trims the value and turns null into an empty string.
     */
    private String stripResponsePrefix(String value) {
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Null or blank counts as not found, as does a lone "F" or "f"; "F1" or "P12,..." do not.
     */
    private boolean isNotFoundResponse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return true;
        }

        String s = raw.trim();
        return s.length() == 1 && "F".equalsIgnoreCase(s);
    }

    /**
     * Reads a single PLU from the printer with command 107 R<PLU>.
     * Returns null when the PLU is empty, not programmed or the response is empty.
     * Field positions used:
     * [0] P + PLU number
     * [1] tax group
     * [3] price
     * [8] name (falls back to [7])
     */
    private FiscalPrinterPluStore.Entry readPhysicalPlu(String plu) throws Exception {
        // Unlike addRawPluEntry, this returns null for blank input or an "F" status instead of
        // throwing, since callers treat an unreadable slot as "do not reuse".
        if (plu == null || plu.trim().isEmpty()) {
            return null;
        }

        String pluValue = plu.trim();
        // Sends "R" plus the trimmed PLU, so " 12 " becomes "R12".
        String raw = printer.customCommand(107, "R" + pluValue);
        Log.i(TAG, "MIRIVO COMMAND 107/R" + pluValue + " RAW RESPONSE: " + raw);

        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        String[] fields = raw.trim().split("[,\\t]", -1);
        if (fields.length == 0) {
            return null;
        }

        // first is non-empty past this check, so substring(0, 1) below is always valid.
        String first = fields[0].trim();
        if (first.isEmpty()) {
            return null;
        }

        /*
         * In single PLU read mode F means not programmed / invalid.
         * That is not a fatal error; it simply means this PLU cannot be reused.
         */
        if ("F".equalsIgnoreCase(first.substring(0, 1))) {
            return null;
        }

        // Any status letter other than F or P, or a P record with fewer than nine fields, is an
        // error rather than a not-found.
        if (!"P".equalsIgnoreCase(first.substring(0, 1)) || fields.length < 9) {
            throw new FiscalPrinterException("MIRIVO PLU READ: invalid response=" + raw);
        }

        String name = fields[8].trim();
        if (name.isEmpty() && fields.length > 7) {
            name = fields[7].trim();
        }

        // The PLU number is taken from the printer's answer, not from the requested plu argument.
        return new FiscalPrinterPluStore.Entry(
                first.substring(1).trim(),
                fields[1].trim(),
                fields[3].trim(),
                name
        );
    }

    /**
     * Checks that a physically read PLU has the item's name, price and tax group.
     */
    private boolean physicalPluMatchesItem(
            FiscalPrinterPluStore.Entry entry,
            FiscalReceipt.Item item,
            String vatRate
    ) {
        // The item name is cut to the printer's 32-character limit before comparison, so a long
        // item name can still match the shortened name stored on the printer.
        if (entry == null || item == null) {
            return false;
        }

        String truncatedName = truncateMirivoArticleName(item.name.trim());
        String actualName = FiscalPrinterPluStore.normalizeName(entry.name);
        String expectedName = FiscalPrinterPluStore.normalizeName(truncatedName);

        String actualPrice = FiscalPrinterPluStore.normalizePrice(entry.price);
        String expectedPrice = FiscalPrinterPluStore.normalizePrice(item.unitPrice);

        String actualGroup = FiscalPrinterPluStore.normalizeTaxGroup(entry.taxGroup);
        // vatRate goes through resolveTaxGroup, so an unsupported rate throws
        // IllegalArgumentException instead of returning false.
        String expectedGroup = FiscalPrinterPluStore.normalizeTaxGroup(resolveTaxGroup(vatRate));

        return expectedName.equals(actualName)
                && expectedPrice.equals(actualPrice)
                && expectedGroup.equals(actualGroup);
    }

    /**
     * Makes sure the item has a printer PLU with the same name, price and tax group, trying three
     * sources in order: the product-ID mapping, the table snapshot, then a newly programmed slot.
     * Each success updates the mappings so registration can look the PLU up by product ID.
     */
    private void ensurePluConfigured(FiscalReceipt.Item item) throws Exception {
        // Repeats the receipt checks because programPlu-related paths need non-blank name and
        // price even if this is called from elsewhere.
        validateItem(item);
        String article =
                item.name.trim();

        String productId =
                item.productId == null
                        ? null
                        : item.productId.trim();

        if (productId == null || productId.isEmpty()) {
            throw new FiscalPrinterException("No Product ID for article: " + article);
        }

        if (productIdPluStore == null) {
            throw new FiscalPrinterException(
                    "Product ID -> PLU store is unavailable for article: " + article
            );
        }

        // Normalization and tax group lookup run before any printer I/O, so an unsupported VAT
        // rate fails without reading or programming anything.
        String vatRate = normalizeVatRate(item.vatRate);
        String taxGroup = resolveTaxGroup(vatRate);
        String truncatedName = truncateMirivoArticleName(article);

        String localPlu =
                productIdPluStore.getPlu(productId);

        String localVat =
                productIdPluStore.getVat(productId);

        /*
         * The locally mapped PLU is reused only if the printer still holds it
         * with the same name, price and tax group, and the stored VAT matches.
         */
        if (localPlu != null && !localPlu.trim().isEmpty()) {
            localPlu = localPlu.trim();
            FiscalPrinterPluStore.Entry physical = readPhysicalPlu(localPlu);
            // All of these must hold: the printer returns the slot, its fields match the item, a
            // VAT was stored, and that stored VAT normalizes to the item's rate; for example
            // stored "18,0" and item "18.0" both become "18.0" and pass.
            if (physical != null && physicalPluMatchesItem(physical, item, vatRate) && localVat != null && vatRate.equals(normalizeVatRate(localVat))) {
                // This path refreshes only the in-memory mapping; itemMappingStore is not written
                // because the mapping already existed.
                itemMapping.put(article, localPlu);
                Log.i(TAG, "PHYSICAL PLU VERIFIED - NO 107 NEEDED: " + article + " -> PLU=" + localPlu);
                return;
            }
            Log.w(TAG,"LOCAL PLU INVALID/STALE - ALLOCATING NEW PHYSICAL PLU: " + article + " ProductID=" + productId + " oldPLU=" + localPlu);
        }

        /*
         * The printer PLU snapshot is used to find an existing matching PLU.
         * Even here the same physical PLU read is required before reuse.
         */
        if (fiscalPrinterPluStore != null) {
            // Each item that reaches this branch triggers a full table read, so receipts with many
            // unmapped items make many 107 round trips.
            synchronizeExistingPrinterPlus( fiscalPrinterPluStore );

            // Lookup uses the truncated name and the resolved tax group letter; how matches are
            // chosen lies inside findUniquePlu.
            String existingPlu = fiscalPrinterPluStore.findUniquePlu(truncatedName, item.unitPrice, taxGroup);

            if (existingPlu != null && !existingPlu.trim().isEmpty()) {
                existingPlu =
                        existingPlu.trim();

                FiscalPrinterPluStore.Entry physical = readPhysicalPlu(existingPlu);
                // The snapshot may be stale, so the slot is read again and compared before the
                // product ID is pointed at it.
                if (physical != null && physicalPluMatchesItem(physical, item, vatRate)) {
                    productIdPluStore.put( productId, existingPlu );
                    productIdPluStore.putVat( productId, vatRate );
                    itemMapping.put( article, existingPlu );
                    if (itemMappingStore != null) {
                        itemMappingStore.put( article, existingPlu );
                    }
                    Log.i( TAG, "EXISTING PHYSICAL MIRIVO PLU REUSED: " + article + " -> PLU=" + existingPlu );
                    return;
                }
            }
        }

        /*
         * New PLU must be physically programmed through MIRIVO 107.
         */
        String pluCode = allocateFirstFreePhysicalPlu();
        Log.i(TAG, "MIRIVO ALLOCATED FIRST FREE PLU: " + pluCode + " for ProductID=" + productId);

        // Group "1", empty replace option and quantity "100" are fixed for every newly programmed
        // article.
        programPlu(
            taxGroup,
            pluCode,
            "1",
            item.unitPrice,
            "",
                "100",
                truncatedName
        );

        // Mappings are written only after programPlu returns without exception, so a failed
        // program never leaves a product ID pointing at an unprogrammed slot.
        productIdPluStore.put(productId, pluCode);
        productIdPluStore.putVat(productId, vatRate);
        itemMapping.put(article, pluCode);
        if (itemMappingStore != null) {
            itemMappingStore.put(article, pluCode);
        }
        Log.i(
                TAG,
                "PLU + VAT MAPPING PERSISTED: "
                        + "ProductID="
                        + productId
                        + " -> PLU="
                        + pluCode
                        + ", VAT="
                        + vatRate
        );
    }

    /**
     * Only trims and swaps a decimal comma for a dot, for example " 8,5 " becomes "8.5"; it does
     * not check that the value is numeric.
     */
    private String normalizeVatRate(String vatRate) {
        if (vatRate == null || vatRate.trim().isEmpty()) {
            throw new IllegalArgumentException("VAT rate is missing");
        }

        return vatRate.trim().replace(',', '.');
    }

    /**
     * Accepts only 0, 8 and 18 written with zero, one or two decimal zeros; "8,00" becomes "8.00"
     * and maps to D, while "18.5" or "08" throw.
     */
    private String resolveTaxGroup(String vatRate) {
        if (vatRate == null || vatRate.trim().isEmpty()) {
            throw new IllegalArgumentException("VAT rate is missing for Mirivo PLU programming");
        }

        String vat = vatRate.trim().replace(',', '.');

        if ("0".equals(vat) || "0.0".equals(vat) || "0.00".equals(vat)) {
            return "C";
        }

        if ("8".equals(vat) || "8.0".equals(vat) || "8.00".equals(vat)) {
            return "D";
        }

        if ("18".equals(vat) || "18.0".equals(vat) || "18.00".equals(vat)) {
            return "E";
        }

        throw new IllegalArgumentException("Unsupported Kosovo VAT rate for Mirivo: " + vatRate);
    }

    /**
     * Checks only presence; quantity and price are not parsed, so malformed numbers reach the
     * printer unchanged.
     */
    private void validateItem(FiscalReceipt.Item item) {
        if (item == null) {
            throw new IllegalArgumentException("Receipt contains a null item");
        }

        if (item.name == null || item.name.trim().isEmpty()) {
            throw new IllegalArgumentException("Receipt item name is empty");
        }

        if (item.quantity == null || item.quantity.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Quantity is empty for article: " + item.name
            );
        }

        if (item.unitPrice == null || item.unitPrice.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Price is empty for article: " + item.name
            );
        }
    }

    /**
     * Payment mode is always P.
     */
    private String resolvePaymentMode(FiscalReceipt.Payment payment) {
        // The payment argument is ignored, so every receipt is paid with mode "P" whatever the
        // receipt says.
        return "P";
    }

    /**
     * Deletes all programmed articles from Mirivo/F-Link.
     * MIRIVO command:
     * 107 DA
     * IMPORTANT:
     * Mirivo/F-Link does NOT allow deleting articles with accumulated sales.
     * In that case DA returns a non-P error response and this method throws
     * FiscalPrinterException.
     */
    public synchronized void clearAllArticles() throws Exception {
        Log.i(TAG, "CLEARING ALL MIRIVO ARTICLES / PLU");

        // "DA" is sent as a raw 107 string command; only the first character of the reply is
        // checked.
        String raw = printer.customCommand(107, "DA");
        Log.i(TAG, "CLEAR ARTICLES RAW RESPONSE: " + raw);

        if (raw == null || raw.trim().isEmpty()) {
            throw new FiscalPrinterException(
                    "MIRIVO CLEAR ARTICLES FAILED: empty response"
            );
        }

        // Safe from an index error because the blank case was rejected just above, so the trimmed
        // reply has at least one character.
        String errorCode = raw.trim().substring(0, 1);

        if (!"P".equalsIgnoreCase(errorCode)) {
            throw new FiscalPrinterException(
                    "MIRIVO CLEAR ARTICLES FAILED: errorCode="
                            + errorCode
                            + ", response="
                            + raw
                            + ". Mirivo/F-Link does not delete articles with accumulated sales."
            );
        }

        Log.i(TAG, "MIRIVO ARTICLES / PLU CLEARED SUCCESSFULLY: errorCode=P");
    }

    /**
     * Index is compared as exact strings, so "01" or " 1" are rejected even though they look
     * numeric.
     */
    public synchronized void setReceiptLanguage(String languageIndex) throws Exception {
        /*
         * MIRIVO command 66; the language index must be 0, 1 or 2.
         */
        if (!"0".equals(languageIndex)
                && !"1".equals(languageIndex)
                && !"2".equals(languageIndex)) {

            throw new IllegalArgumentException(
                    "Invalid Mirivo receipt language index: " + languageIndex
            );
        }

        FiscalResponse response =
                printer.command66Variant0Version0(
                        "",
                        languageIndex
                );

        String errorCode =
                response == null
                        ? null
                        : response.get("errorCode");

        Log.i(
                TAG,
                "MIRIVO BILL LANGUAGE SET: index="
                        + languageIndex
                        + ", errorCode="
                        + errorCode
        );

        // A null response or a missing errorCode is treated as success; only an explicit non-P
        // code throws.
        if (errorCode != null
                && !"P".equalsIgnoreCase(errorCode)) {

            throw new FiscalPrinterException(
                    "MIRIVO BILL LANGUAGE CHANGE FAILED: "
                            + "index="
                            + languageIndex
                            + ", errorCode="
                            + errorCode
            );
        }
    }

    /**
     * Programs a physical PLU into Mirivo/F-Link using MIRIVO command 107.
     *
     * <p>
     * The item name is truncated to 32 characters and sent as all three name lines.
     * </p>
     */
    public synchronized void programPlu(
            String taxGroup,
            String pluCode,
            String groupNumber,
            String singularPrice,
            String replaceOption,
            String availableQuantity,
            String itemName
    ) throws Exception {
        // Arguments are checked before anything is logged or sent; replaceOption may be empty
        // because it is not checked.
        validatePluProgrammingArguments(
                taxGroup,
                pluCode,
                groupNumber,
                singularPrice,
                replaceOption,
                availableQuantity,
                itemName
        );

        String originalItemName =
                itemName.trim();
        String truncatedItemName =
                truncateMirivoArticleName(originalItemName);
        // The warning fires only when the trimmed name exceeds the cap, for example a 40-character
        // name sent as its first 32 characters.
        if (!originalItemName.equals(truncatedItemName)) {
            Log.w(TAG,"MIRIVO PLU NAME TRUNCATED: originalLength="+originalItemName.length()+", maximum="+ MIRIVO_FMP10KS_MAX_ARTICLE_NAME_LENGTH+", original="+originalItemName+", sent="+truncatedItemName);
        }
        Log.i(
                TAG,
                "============================================="
        );

        Log.i(
                TAG,
                "PROGRAMMING MIRIVO PLU"
        );

        Log.i(
                TAG,
                "Tax Group: "
                        + taxGroup
        );

        Log.i(
                TAG,
                "PLU: "
                        + pluCode
        );

        Log.i(
                TAG,
                "Group: "
                        + groupNumber
        );

        Log.i(
                TAG,
                "Price: "
                        + singularPrice
        );

        Log.i(
                TAG,
                "Replace: "
                        + replaceOption
        );

        Log.i(
                TAG,
                "Available Qty: "
                        + availableQuantity
        );

        Log.i(
                TAG,
                "Name: "
                        + truncatedItemName
        );

        FiscalResponse response;

        try {
            /*
             * MIRIVO 107 uses 3 Alpha lines.
             */
            String nameLine1 =
                    truncatedItemName;

            String nameLine2 =
                    truncatedItemName;

            String nameLine3 =
                    truncatedItemName;

            // The same truncated name is sent as all three name lines.
            response = printer.command107Variant1Version1(
                    taxGroup,
                    pluCode,
                    groupNumber,
                    singularPrice,
                    replaceOption,
                    availableQuantity,
                    nameLine1,
                    nameLine2,
                    nameLine3
            );

        } catch (RuntimeException e) {
            /*
             * If the SDK fails while parsing the 107 response
             * (length=1 / index=1), verify the PLU physically through
             * command 107 R<PLU> before treating it as programmed.
             */
            String message = e.getMessage();

            // Only a RuntimeException whose message contains both "length=1" and "index=1" is
            // retried as a read check; any other exception is rethrown unchanged.
            if (message == null
                    || !message.contains("length=1")
                    || !message.contains("index=1")) {

                throw e;
            }

            // Confirms that the slot now answers with a P record; its name, price and tax group
            // are not compared here.
            FiscalPrinterPluStore.Entry physical = readPhysicalPlu(pluCode);
            if (physical == null) {
                throw e;
            }

            Log.w(
                    TAG,
                    "MIRIVO 107 SDK response parsing quirk; PLU physically verified: "
                            + pluCode
            );

            // Builds a synthetic response with errorCode "P" so the common success check below
            // treats the verified PLU as programmed.
            response = new FiscalResponse(1);
            response.put("errorCode", "P");
        }

        String errorCode =
                response == null
                        ? null
                        : response.get("errorCode");

        Log.i(
                TAG,
                "MIRIVO PLU PROGRAM RESPONSE: errorCode="
                        + errorCode
        );

        // A null response or null errorCode also fails here, because equalsIgnoreCase on "P"
        // returns false for null.
        if (!"P".equalsIgnoreCase(errorCode)) {
            throw new FiscalPrinterException(
                    "MIRIVO PLU PROGRAMMING FAILED: PLU="
                            + pluCode
                            + ", errorCode="
                            + errorCode
                            + ", name="
                            + truncatedItemName
            );
        }

        Log.i(
                TAG,
                "MIRIVO PLU PROGRAMMED SUCCESSFULLY"
        );

        Log.i(
                TAG,
                "============================================="
        );
    }

    /**
     * Allocates PLU using first-free slot behavior.
     * Sends command 107 X1 and reads first valid free PLU slot.
     */
    private String allocateFirstFreePhysicalPlu() throws Exception {
        // Sends "X1" and keeps only the text before the first comma or tab; for "P0042,..." that
        // is "P0042", giving status "P" and number "0042".
        String raw = printer.customCommand(107, "X1");
        Log.i(TAG, "MIRIVO COMMAND 107/X RAW RESPONSE: " + raw);

        if (raw == null || raw.trim().isEmpty()) {
            throw new FiscalPrinterException("MIRIVO FIRST FREE PLU: empty response");
        }

        String first = raw.trim();
        int comma = first.indexOf(',');
        if (comma >= 0) first = first.substring(0, comma);
        int tab = first.indexOf('\t');
        if (tab >= 0) first = first.substring(0, tab);

        if (first.length() < 2) {
            throw new FiscalPrinterException("MIRIVO FIRST FREE PLU: invalid response=" + raw);
        }

        String errorCode = first.substring(0, 1);
        String pluNumber = first.substring(1).trim();

        if (!"P".equalsIgnoreCase(errorCode) || pluNumber.isEmpty()) {
            throw new FiscalPrinterException("MIRIVO FIRST FREE PLU FAILED: errorCode=" + errorCode + ", response=" + raw);
        }

        int value;
        try {
            // Parsing removes leading zeros, so "0042" is returned as "42" and matches PLUs read
            // back without padding.
            value = Integer.parseInt(pluNumber);
        } catch (NumberFormatException e) {
            throw new FiscalPrinterException("MIRIVO FIRST FREE PLU INVALID: " + pluNumber);
        }

        // Numbers outside 1 to 6800 are rejected before any programming is attempted.
        if (value < 1 || value > 6800) {
            throw new FiscalPrinterException("MIRIVO FIRST FREE PLU OUT OF RANGE: " + value);
        }

        return String.valueOf(value);
    }

    /**
     * Mirivo article names are limited to 32 characters.
     */
    private String truncateMirivoArticleName(String itemName) {
        // Null passes through as null; other names are trimmed first, so trailing spaces do not
        // count toward the 32-character cap.
        if (itemName == null) {
            return null;
        }

        String trimmed =
                itemName.trim();

        if (trimmed.length()
                <= MIRIVO_FMP10KS_MAX_ARTICLE_NAME_LENGTH) {

            return trimmed;
        }

        return trimmed.substring(
                0,
                MIRIVO_FMP10KS_MAX_ARTICLE_NAME_LENGTH
        );
    }

    /**
     * Every argument except replaceOption must be non-null and non-blank; a failure throws
     * IllegalArgumentException instead of FiscalPrinterException.
     */
    private void validatePluProgrammingArguments(
            String taxGroup,
            String pluCode,
            String groupNumber,
            String singularPrice,
            String replaceOption,
            String availableQuantity,
            String itemName
    ) {
        if (taxGroup == null || taxGroup.trim().isEmpty()) {
            throw new IllegalArgumentException("Tax group is empty");
        }

        if (pluCode == null || pluCode.trim().isEmpty()) {
            throw new IllegalArgumentException("PLU code is empty");
        }

        if (groupNumber == null || groupNumber.trim().isEmpty()) {
            throw new IllegalArgumentException("Group number is empty");
        }

        if (singularPrice == null
                || singularPrice.trim().isEmpty()) {

            throw new IllegalArgumentException("PLU price is empty");
        }

        if (availableQuantity == null
                || availableQuantity.trim().isEmpty()) {

            throw new IllegalArgumentException("Available quantity is empty");
        }

        if (itemName == null || itemName.trim().isEmpty()) {
            throw new IllegalArgumentException("Item name is empty");
        }

    }

    /**
     * Exposes the same printer instance, so commands sent through it bypass this manager's
     * synchronization.
     */
    public FMP10KOS getPrinter() {
        return printer;
    }

    public FiscalItemMapping getItemMapping() {
        return itemMapping;
    }

    /**
     * Snapshot list that keeps the first record seen for each PLU.
     */
    private static final class ListBuilder {
        final List<FiscalPrinterPluStore.Entry> values = new ArrayList<>();

        /**
         * Linear scan per add, so a snapshot of n records costs about n squared string
         * comparisons; a duplicate PLU is dropped without error, which the caller uses to detect
         * repeats.
         */
        void add(FiscalPrinterPluStore.Entry entry) {
            for (FiscalPrinterPluStore.Entry value : values) if (value.plu.equals(entry.plu)) return;
            values.add(entry);
        }
    }
}
