/*
 * Stores each completed fiscal receipt as one JSON string in a private SharedPreferences file,
 * keyed by the caller's attempt key, and rebuilds it on read. save writes the receipt, its
 * payment, item and refund-item lists and the fiscal result numbers. For a sale with a non-blank
 * order id, save also writes the same JSON under a prefixed copy key. get parses one entry back
 * into a Completed, and findOriginalByOrderId tries that copy key first and then scans every
 * entry. All public methods are synchronized on the instance.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyletra.fiscalprinter.fiscal.FiscalReceipt;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists completed fiscal receipts by attempt key, plus the original sale for each order id. */
public final class DigitalCompletedStore {
    private static final String PREFS = "cyletra_digital_completed";
    /**
     * Prepended to a trimmed order id to form the copy key, so original-sale copies sit in the
     * same file as attempt entries under keys of their own.
     */
    private static final String ORIGINAL_PREFIX = "__original_sale__|";
    private final SharedPreferences prefs;

    public DigitalCompletedStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent or the JSON cannot be rebuilt: a missing required field
     * (total, businessId, branchId, posId, location, applicationId, items, couponId,
     * transactionNo, verificationNo, qrCode) or an unknown enum name throws inside the try and is
     * swallowed at the catch.
     */
    public synchronized Completed get(String attemptKey) {
        String raw = prefs.getString(attemptKey, null);
        if (raw == null) return null;
        try {
            JSONObject data = new JSONObject(raw);
            FiscalReceipt receipt = new FiscalReceipt();
            receipt.total = data.getString("total");
            // save passes null fields to JSONObject.put, which drops the key, so optional fields
            // come back through these null fallbacks.
            receipt.billNo = data.optString("billNo", null);
            receipt.refundBillNo = data.optString("refundBillNo", null);
            receipt.refundTime = data.optString("refundTime", null);
            receipt.refundTotal = data.optString("refundTotal", null);
            receipt.orderId = data.optString("orderId", null);
            receipt.businessId = data.getString("businessId");
            receipt.businessName = data.optString("businessName", "");
            receipt.branchId = data.getString("branchId");
            receipt.posId = data.getString("posId");
            receipt.location = data.getString("location");
            receipt.operatorName = data.optString("operatorName", null);
            receipt.operatorId = data.optString("operatorId", null);
            receipt.applicationId = data.getString("applicationId");
            // A missing type or payment falls back to SALE or CASH, but a name that is not an enum
            // constant makes valueOf throw and the whole entry reads as null.
            receipt.type = FiscalReceipt.Type.valueOf(data.optString("type", "SALE"));
            receipt.referenceNo = data.optLong("referenceNo", 0);
            receipt.payment = FiscalReceipt.Payment.valueOf(data.optString("payment", "CASH"));
            receipt.totalDiscount = data.optString("totalDiscount", null);
            // payments and refundItems may be absent, while items is read with getJSONArray, so an
            // entry without it fails the whole read.
            JSONArray payments = data.optJSONArray("payments");
            if (payments != null) for (int i = 0; i < payments.length(); i++) {
                JSONObject p = payments.getJSONObject(i);
                receipt.payments.add(new FiscalReceipt.PaymentLine(
                        FiscalReceipt.Payment.valueOf(p.optString("type", "CASH")),
                        p.optString("label", "Cash"), p.optString("amount", "0")));
            }
            JSONArray items = data.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // productId may be absent and addon defaults to false, but each item needs name,
                // quantity, unitPrice and vatRate.
                receipt.items.add(new FiscalReceipt.Item(item.optString("productId", null), item.getString("name"),
                        item.getString("quantity"), item.getString("unitPrice"),
                        item.getString("vatRate"), item.optBoolean("addon", false)));
            }
            JSONArray refundItems = data.optJSONArray("refundItems");
            if (refundItems != null) {
                for (int i = 0; i < refundItems.length(); i++) {
                    JSONObject item = refundItems.getJSONObject(i);
                    receipt.refundItems.add(new FiscalReceipt.Item(item.optString("productId", null), item.getString("name"),
                            item.getString("quantity"), item.getString("unitPrice"),
                            item.getString("vatRate"), item.optBoolean("addon", false)));
                }
            }
            return new Completed(receipt, data.getLong("couponId"),
                    data.getLong("transactionNo"), data.getString("verificationNo"), data.getString("qrCode"));
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Blank or null ids return null. For " A12 ", the trimmed "A12" is tried under the prefixed
     * key first, and that copy counts only if it parses, has a positive couponId and is a SALE.
     */
    public synchronized Completed findOriginalByOrderId(String orderId) {
        if (orderId == null || orderId.trim().isEmpty()) return null;
        String wanted = orderId.trim();
        Completed direct = get(ORIGINAL_PREFIX + wanted);
        if (direct != null && direct.couponId > 0L && direct.receipt != null
                && direct.receipt.type == FiscalReceipt.Type.SALE)
            return direct;
        // A SALE match with a positive couponId returns at once, so it beats any refund for the
        // order. Otherwise the first other match is kept as a fallback, with "first" following
        // getAll's iteration order.
        Completed fallback = null;
        // getAll includes the prefixed copies, and each matching entry is parsed twice, once here
        // and again through get.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String)) continue;
            try {
                JSONObject data = new JSONObject((String) value);
                // The trimmed id is compared with the stored orderId exactly as saved, untrimmed.
                if (!wanted.equals(data.optString("orderId", null))) continue;
                Completed completed = get(entry.getKey());
                if (completed == null || completed.couponId <= 0L) continue;
                if (completed.receipt != null && completed.receipt.type == FiscalReceipt.Type.SALE)
                    return completed;
                if (fallback == null) fallback = completed;
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    /**
     * Any failure, such as a null type, payment or result, is rethrown as IllegalStateException
     * before apply, so nothing is written.
     */
    public synchronized void save(String attemptKey, FiscalReceipt receipt, DigitalFiscalResult result) {
        try {
            JSONObject data = new JSONObject();
            // A null in a field that get reads with getString is dropped here, and the saved entry
            // will later read back as null.
            data.put("total", receipt.total);
            data.put("billNo", receipt.billNo);
            data.put("refundBillNo", receipt.refundBillNo);
            data.put("refundTime", receipt.refundTime);
            data.put("refundTotal", receipt.refundTotal);
            data.put("orderId", receipt.orderId);
            data.put("businessId", receipt.businessId);
            data.put("businessName", receipt.businessName);
            data.put("branchId", receipt.branchId);
            data.put("posId", receipt.posId);
            data.put("location", receipt.location);
            data.put("operatorName", receipt.operatorName);
            data.put("operatorId", receipt.operatorId);
            data.put("applicationId", receipt.applicationId);
            data.put("type", receipt.type.name());
            data.put("referenceNo", receipt.referenceNo);
            data.put("payment", receipt.payment.name());
            data.put("totalDiscount", receipt.totalDiscount);
            JSONArray payments = new JSONArray();
            for (FiscalReceipt.PaymentLine line : receipt.payments) {
                JSONObject p = new JSONObject();
                p.put("type", line.type.name());
                p.put("label", line.label);
                p.put("amount", line.amount);
                payments.put(p);
            }
            data.put("payments", payments);
            JSONArray items = new JSONArray();
            for (FiscalReceipt.Item item : receipt.items) {
                JSONObject json = new JSONObject();
                json.put("productId", item.productId);
                json.put("name", item.name);
                json.put("quantity", item.quantity);
                json.put("unitPrice", item.unitPrice);
                json.put("vatRate", item.vatRate);
                json.put("addon", item.addon);
                items.put(json);
            }
            data.put("items", items);
            JSONArray refundItems = new JSONArray();
            for (FiscalReceipt.Item item : receipt.refundItems) {
                JSONObject json = new JSONObject();
                json.put("productId", item.productId);
                json.put("name", item.name);
                json.put("quantity", item.quantity);
                json.put("unitPrice", item.unitPrice);
                json.put("vatRate", item.vatRate);
                json.put("addon", item.addon);
                refundItems.put(json);
            }
            data.put("refundItems", refundItems);
            data.put("couponId", result.couponId);
            data.put("transactionNo", result.transactionNo);
            data.put("verificationNo", result.verificationNo);
            data.put("qrCode", result.qrCode);
            // Both keys go through one editor, so the attempt entry and the copy are applied
            // together.
            SharedPreferences.Editor editor = prefs.edit().putString(attemptKey, data.toString());
            // Only a sale with a non-blank order id gets a copy, keyed by the trimmed id; a later
            // sale for the same order replaces it, and refunds never touch it.
            if (receipt.type == FiscalReceipt.Type.SALE && receipt.orderId != null
                    && !receipt.orderId.trim().isEmpty())
                editor.putString(ORIGINAL_PREFIX + receipt.orderId.trim(), data.toString());
            editor.apply();
        } catch (Exception error) {
            throw new IllegalStateException("Unable to persist completed fiscal receipt", error);
        }
    }

    /**
     * Only the attempt entry is deleted; an original-sale copy stays, so findOriginalByOrderId can
     * still return that sale.
     */
    public synchronized void remove(String attemptKey) {
        prefs.edit().remove(attemptKey).apply();
    }

    public static final class Completed {
        public final FiscalReceipt receipt;
        public final long couponId, transactionNo;
        public final String verificationNo, qrCode;

        Completed(FiscalReceipt receipt, long couponId, long transactionNo,
                  String verificationNo, String qrCode) {
            this.receipt = receipt;
            this.couponId = couponId;
            this.transactionNo = transactionNo;
            this.verificationNo = verificationNo;
            this.qrCode = qrCode;
        }
    }
}
