/*
 * Turns raw print payload bytes into a fiscalized and printed receipt, one call at a time. process
 * extracts text, parses it, fills in a refund's original coupon id and VAT split, validates, then
 * uses the receipt store's key for duplicate detection and as the key in the completed and pending
 * stores. A fiscal result is saved in DigitalCompletedStore before printing, so a print failure
 * can be retried without fiscalizing again. After a successful print the receipt is marked printed
 * and the completed entry removed; exceptions become error results carrying whatever receipt was
 * parsed.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;

import com.cyletra.fiscalprinter.fiscal.FiscalReceipt;
import com.cyletra.fiscalprinter.fiscal.ReceiptParser;
import com.cyletra.fiscalprinter.fiscal.ReceiptProcessor;
import com.cyletra.fiscalprinter.fiscal.ReceiptStore;

public final class DigitalReceiptProcessor {
    private static final String TAG = "CYLETRA_DIGITAL";
    private final Context context;
    private final ReceiptStore receiptStore;
    private final ReceiptParser parser = new ReceiptParser();

    public DigitalReceiptProcessor(Context context, ReceiptStore receiptStore) {
        this.context = context.getApplicationContext();
        this.receiptStore = receiptStore;
    }

    /**
     * Synchronized so two payloads cannot interleave the duplicate check, fiscalization and
     * markPrinted.
     */
    public synchronized ReceiptProcessor.Result process(byte[] payload) {
        FiscalReceipt receipt = null;
        try {
            if (payload == null || payload.length == 0) throw new IllegalArgumentException("Receipt data is empty.");
            String text = PrintPayloadTextExtractor.extract(context, payload);
            receipt = parser.parse(text);
            // Has to run before validate, which rejects a refund whose referenceNo is still 0.
            resolveRefundReference(receipt);
            applyRefundFinancialSummary(receipt);
            validate(receipt);

            String key = receiptStore.createReceiptKey(receipt);
            if (key == null) throw new IllegalStateException("Order ID is required for digital fiscalization duplicate protection.");
            // A receipt already marked printed returns duplicate before any network or printer
            // work.
            if (receiptStore.isPrinted(receipt)) return ReceiptProcessor.Result.duplicate(receipt);

            DigitalCompletedStore completedStore = new DigitalCompletedStore(context);
            DigitalCompletedStore.Completed completed = completedStore.get(key);
            DigitalFiscalResult fiscal;
            // A completed entry means an earlier call fiscalized but did not finish printing; its
            // stored receipt and ids are reused so the coupon is not sent twice.
            if (completed != null) {
                fiscal = DigitalFiscalResult.success(completed.couponId, completed.transactionNo, completed.verificationNo, completed.qrCode, "");
                receipt = completed.receipt;
            } else {
                DigitalFiscalConfig config = new DigitalFiscalConfigStore(context).load();
                DigitalFiscalProvider provider = new DigitalFiscalProvider(config, new DigitalFiscalIdStore(context), new DigitalPendingStore(context));
                fiscal = provider.fiscalize(receipt, key);
                // Offline pending results count as success here and go on to printing.
                if (!fiscal.success) return ReceiptProcessor.Result.error(receipt, new IllegalStateException(fiscal.error));
                // Saved before printing; this entry is what lets a failed print be retried without
                // a second fiscalization.
                completedStore.save(key, receipt, fiscal);
            }

            try {
                // transactionNo 0 on a successful result means the coupon is still pending with
                // the server.
                if (fiscal.transactionNo <= 0) {
                    android.util.Log.i(TAG, "OFFLINE FISCALIZATION PENDING -> PRINT LOCALLY coupon=" + fiscal.couponId);
                }
                new DigitalUsbThermalPrinter(context).print(receipt, fiscal);
            } catch (Exception printError) {
                android.util.Log.e(TAG, "FISCALIZATION SUCCEEDED BUT PRINT FAILED; receipt remains recoverable", printError);
                // The completed entry is left in place, so the next call for this key skips
                // straight to printing.
                return ReceiptProcessor.Result.error(receipt, printError);
            }

            // Marked printed before the completed entry is removed; in the other order, a failure
            // in between would let the next call fiscalize again.
            receiptStore.markPrinted(receipt);
            completedStore.remove(key);
            android.util.Log.i(TAG, "DIGITAL FISCALIZATION + PRINT SUCCESS coupon=" + fiscal.couponId + " transaction=" + fiscal.transactionNo);
            return ReceiptProcessor.Result.success(receipt);
        } catch (Exception e) {
            android.util.Log.e(TAG, "DIGITAL RECEIPT FAILED", e);
            return ReceiptProcessor.Result.error(receipt, e);
        }
    }

    /**
     * Acts only on non-sale receipts with no referenceNo and a non-blank order id, copying the
     * coupon id of the original completed entry; lookup errors are logged and ignored, leaving
     * validate to reject the receipt.
     */
    private void resolveRefundReference(FiscalReceipt receipt) {
        if (receipt == null || receipt.type == FiscalReceipt.Type.SALE || receipt.referenceNo > 0) return;
        if (receipt.orderId == null || receipt.orderId.trim().isEmpty()) return;
        try {
            DigitalCompletedStore.Completed original = new DigitalCompletedStore(context).findOriginalByOrderId(receipt.orderId);
            if (original != null && original.couponId > 0) {
                receipt.referenceNo = original.couponId;
                android.util.Log.i(TAG, "REFUND REFERENCE RESOLVED coupon=" + original.couponId + " order=" + receipt.orderId + " refundBill=" + receipt.refundBillNo);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Unable to resolve original refund reference", e);
        }
    }

    /**
     * Groups refunded gross by VAT rate (blank rate defaults to 18, rate A counts as 0), then
     * backs out net per group as gross / (1 + rate/100) rounded to 2 places and VAT as gross minus
     * net. Example: 2 x 5.90 at 18 gives gross 11.80, net 10.00, VAT 1.80.
     */
    private static void applyRefundFinancialSummary(FiscalReceipt receipt) {
        if (receipt == null || receipt.type == FiscalReceipt.Type.SALE || receipt.refundItems == null || receipt.refundItems.isEmpty()) return;
        // One unparseable quantity, price or rate abandons the whole summary, leaving totalExVat
        // and vatAmount as parsed.
        try {
            // Calculate VAT per rate from the refunded item lines.
            java.util.LinkedHashMap<String, java.math.BigDecimal> grossByVat = new java.util.LinkedHashMap<>();
            for (FiscalReceipt.Item item : receipt.refundItems) {
                // Decimal commas are accepted by swapping them for dots before parsing.
                java.math.BigDecimal qty = new java.math.BigDecimal(item.quantity.replace(',', '.'));
                java.math.BigDecimal price = new java.math.BigDecimal(item.unitPrice.replace(',', '.'));
                java.math.BigDecimal gross = qty.multiply(price);
                String vat = (item.vatRate == null || item.vatRate.trim().isEmpty()) ? "18" : item.vatRate.trim().replace(',', '.');
                grossByVat.put(vat, grossByVat.containsKey(vat) ? grossByVat.get(vat).add(gross) : gross);
            }
            java.math.BigDecimal ex = java.math.BigDecimal.ZERO;
            java.math.BigDecimal vat = java.math.BigDecimal.ZERO;
            for (java.util.Map.Entry<String, java.math.BigDecimal> e : grossByVat.entrySet()) {
                java.math.BigDecimal rate = "A".equalsIgnoreCase(e.getKey()) ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(e.getKey());
                // The rate fraction is kept to 10 places so the divisor does not add rounding of
                // its own before the 2-place division.
                java.math.BigDecimal divisor = java.math.BigDecimal.ONE.add(rate.divide(new java.math.BigDecimal("100"), 10, java.math.RoundingMode.HALF_UP));
                java.math.BigDecimal rateEx = e.getValue().divide(divisor, 2, java.math.RoundingMode.HALF_UP);
                java.math.BigDecimal rateVat = e.getValue().subtract(rateEx).setScale(2, java.math.RoundingMode.HALF_UP);
                ex = ex.add(rateEx);
                vat = vat.add(rateVat);
            }
            receipt.totalExVat = ex.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
            receipt.vatAmount = vat.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
        } catch (Exception ignored) {}
    }

    private static void validate(FiscalReceipt receipt) {
        if (receipt == null) throw new IllegalStateException("Unable to parse receipt.");
        if (receipt.items.isEmpty()) throw new IllegalStateException("Receipt contains no items.");
        if (receipt.total == null || receipt.total.trim().isEmpty()) throw new IllegalStateException("Receipt total is missing.");
        // Refund checks run only when a refund bill number is present; a non-sale receipt without
        // one still meets validateConfig's referenceNo check later.
        if (receipt.refundBillNo != null && !receipt.refundBillNo.trim().isEmpty()) {
            if (receipt.refundItems == null || receipt.refundItems.isEmpty()) {
                throw new IllegalStateException("Refund items could not be identified; refusing to fiscalize the entire original basket as a refund.");
            }
            if (receipt.referenceNo <= 0) {
                throw new IllegalStateException("Return/Cancel requires the original fiscal Coupon ID as Reference No.");
            }
            if (receipt.refundTotal == null || receipt.refundTotal.trim().isEmpty()) {
                throw new IllegalStateException("Refund Total is missing.");
            }
            double sum = 0;
            for (FiscalReceipt.Item item : receipt.refundItems) {
                try {
                    // A null quantity or price also throws inside this try and is reported as an
                    // invalid amount.
                    double qty = Double.parseDouble(item.quantity.replace(',', '.'));
                    double price = Double.parseDouble(item.unitPrice.replace(',', '.'));
                    sum += qty * price;
                } catch (Exception e) {
                    throw new IllegalStateException("Invalid refund item amount.", e);
                }
            }
            double expected = Double.parseDouble(receipt.refundTotal.replace(',', '.'));
            // The 0.01 tolerance absorbs double rounding: 3 x 0.10 sums to 0.30000000000000004 and
            // still matches a refund total of 0.30.
            if (Math.abs(sum - expected) > 0.01) {
                throw new IllegalStateException("Refund item total (" + String.format(java.util.Locale.US, "%.2f", sum) + ") does not match Refund Total (" + String.format(java.util.Locale.US, "%.2f", expected) + ").");
            }
        }
    }
}
