/*
 * Remembers which receipts were printed, for 90 days, as one SharedPreferences string set of
 * "key|timestamp" entries. The key is built from the receipt's order id plus its bill number when
 * there is one. Each operation decodes the whole set into a map, changes it, and encodes it back
 * as a new set. cleanupExpired runs in the constructor, at the start of isPrinted, and in
 * markPrinted before the write, removing entries older than the retention window.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ReceiptStore {

    private static final String PREFS_NAME = "fiscal_receipts";
    private static final String KEY_PRINTED_RECEIPTS = "printed_receipts";
    private static final long RETENTION_DAYS = 90L;
    /**
     * The 24L literal keeps the product in long arithmetic: 90 days is 7,776,000,000 ms.
     */
    private static final long RETENTION_MS = RETENTION_DAYS * 24L * 60L * 60L * 1000L;

    private final SharedPreferences preferences;

    public ReceiptStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stale entries are pruned as soon as a store is built.
        cleanupExpired();
    }

    /**
     * Example: orderId " A12 " with billNo "7" gives "A12|7", and with a blank billNo gives "A12".
     * A null receipt or blank orderId gives null, meaning the receipt cannot be tracked.
     */
    public String createReceiptKey(FiscalReceipt receipt) {
        if (receipt == null) {
            return null;
        }

        String orderId = normalize(receipt.orderId);
        if (orderId.isEmpty()) {
            return null;
        }

        String billNo = normalize(receipt.billNo);
        if (!billNo.isEmpty()) {
            return orderId + "|" + billNo;
        }
        return orderId;
    }

    public synchronized boolean isPrinted(FiscalReceipt receipt) {
        cleanupExpired();

        String key = createReceiptKey(receipt);
        // A receipt without a key is never reported as printed.
        if (key == null) {
            return false;
        }

        Map<String, Long> stored = getPrintedReceipts();
        Long timestamp = stored.get(key);
        if (timestamp == null) {
            return false;
        }

        // Checks the stored time against the window inclusively, using the current time.
        return isStillValid(timestamp);
    }

    public synchronized void markPrinted(FiscalReceipt receipt) {
        String key = createReceiptKey(receipt);
        if (key == null) {
            return;
        }

        cleanupExpired();

        Map<String, Long> receipts = getPrintedReceipts();
        // put replaces any earlier timestamp for the same key, so printing again restarts its 90
        // days.
        receipts.put(key, Long.valueOf(System.currentTimeMillis()));
        savePrintedReceipts(receipts);
    }

    public synchronized void cleanupExpired() {
        Map<String, Long> receipts = getPrintedReceipts();
        if (receipts.isEmpty()) {
            return;
        }

        // Example: at now = 10,000,000,000 the cutoff is 2,224,000,000. Entries strictly older are
        // removed, and one exactly at the cutoff survives, matching the >= in isStillValid.
        long expirationTime = System.currentTimeMillis() - RETENTION_MS;
        boolean changed = false;

        Iterator<Map.Entry<String, Long>> iterator = receipts.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            Long timestamp = entry.getValue();

            if (timestamp == null || timestamp.longValue() < expirationTime) {
                iterator.remove();
                changed = true;
            }
        }

        // Storage is written only when something was removed.
        if (changed) {
            savePrintedReceipts(receipts);
        }
    }

    private Map<String, Long> getPrintedReceipts() {
        Map<String, Long> result = new HashMap<>();
        Map<String, ?> all = preferences.getAll();
        Object storedObject = all.get(KEY_PRINTED_RECEIPTS);
        // Reading through getAll and checking the type means a missing or non-set value under the
        // key yields an empty map.
        if (!(storedObject instanceof Set)) {
            return result;
        }

        // Entries are stored as "key|timestamp"
        Set<?> storedSet = (Set<?>) storedObject;
        for (Object value : storedSet) {
            if (!(value instanceof String)) {
                continue;
            }

            String entry = (String) value;
            // The last '|' is used because keys can contain '|': "A12|7|5000" splits into key
            // "A12|7" and time 5000. An empty key or empty time skips the entry.
            int separator = entry.lastIndexOf('|');
            if (separator <= 0 || separator >= entry.length() - 1) {
                continue;
            }

            String key = entry.substring(0, separator);
            String timestampText = entry.substring(separator + 1);
            try {
                long timestamp = Long.parseLong(timestampText);
                result.put(key, Long.valueOf(timestamp));
            } catch (NumberFormatException ignored) {
            }
        }

        return result;
    }

    private void savePrintedReceipts(Map<String, Long> receipts) {
        Set<String> stored = new HashSet<>();
        for (Map.Entry<String, Long> entry : receipts.entrySet()) {
            // Keys that are blank and timestamps that are null are left out of the stored set.
            if (entry.getKey() != null && !entry.getKey().trim().isEmpty() && entry.getValue() != null) {
                stored.add(entry.getKey() + "|" + String.valueOf(entry.getValue()));
            }
        }

        // putStringSet replaces the whole stored set with the freshly built one.
        preferences.edit().putStringSet(KEY_PRINTED_RECEIPTS, stored).apply();
    }

    private boolean isStillValid(long timestamp) {
        return timestamp >= System.currentTimeMillis() - RETENTION_MS;
    }

    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }
}
