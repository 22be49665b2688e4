/*
 * Maps product ids to printer PLU numbers, and product ids to VAT rates, in one private
 * SharedPreferences file under "product_" or "vat_" plus the trimmed id. put is the only method
 * that stores a PLU. It keeps each PLU a whole number from 1 to 6800, stored without leading zeros
 * and held by at most one product. getOrCreatePlu reads those entries back but never assigns a
 * number itself.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Local map: Product ID -> printer PLU.
 */
public final class ProductIdPluStore {

    private static final String PREFS_NAME = "fiscal_product_plu";
    private static final String KEY_PREFIX = "product_";
    private static final String VAT_PREFIX = "vat_";

    private static final int MIN_PLU = 1;
    private static final int MAX_PLU = 6800;

    private final SharedPreferences prefs;

    public ProductIdPluStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized String getPlu(String productId) {
        if (productId == null || productId.trim().isEmpty()) {
            return null;
        }
        return prefs.getString(KEY_PREFIX + productId.trim(), null);
    }

    /**
     * Returns the stored PLU. When none exists it throws IllegalStateException, so a PLU must
     * already have been stored through put.
     */
    public synchronized String getOrCreatePlu(String productId) {
        if (productId == null || productId.trim().isEmpty()) {
            throw new IllegalArgumentException("Product ID is empty");
        }

        String normalizedId = productId.trim();
        String existing = getPlu(normalizedId);

        if (existing != null && !existing.isEmpty()) {
            return existing;
        }

        // No new PLU is invented here; new PLUs are allocated by Mirivo Command 107/X.
        throw new IllegalStateException(
                "No physical Mirivo PLU is assigned yet for Product ID " + normalizedId + ". "
                        + "New PLUs must be allocated by Mirivo Command 107/X."
        );
    }

    /**
     * Compares against each product's PLU; vat_ entries are skipped.
     */
    public synchronized boolean isPluUsed(String plu) {
        if (plu == null || plu.trim().isEmpty()) {
            return false;
        }

        // The argument is only trimmed, not parsed, so it must match the stored form: "7" rather
        // than "007".
        String normalized = plu.trim();
        Map<String, ?> all = prefs.getAll();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Object value = entry.getValue();
            if (!entry.getKey().startsWith(KEY_PREFIX)) continue;
            if (value != null && normalized.equals(String.valueOf(value))) {
                return true;
            }
        }

        return false;
    }

    public synchronized String getVat(String productId) {
        if (productId == null || productId.trim().isEmpty()) {
            return null;
        }
        return prefs.getString(VAT_PREFIX + productId.trim(), null);
    }

    public synchronized void putVat(String productId, String vatRate) {
        if (productId == null || productId.trim().isEmpty()) {
            throw new IllegalArgumentException("Product ID is empty");
        }
        // A blank product id throws, but a null or blank rate returns without error and keeps any
        // earlier rate. A rate such as "10,5" is stored as "10.5".
        if (vatRate == null || vatRate.trim().isEmpty()) {
            return;
        }
        prefs.edit().putString(VAT_PREFIX + productId.trim(), vatRate.trim().replace(',', '.')).apply();
    }

    /**
     * Returns only product id to PLU pairs, with the "product_" prefix cut off; VAT entries are
     * left out.
     */
    public synchronized Map<String, String> getAll() {
        Map<String, String> result = new HashMap<>();

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(KEY_PREFIX)) {
                continue;
            }

            Object value = entry.getValue();
            if (value == null) {
                continue;
            }

            String productId = entry.getKey().substring(KEY_PREFIX.length());
            result.put(productId, String.valueOf(value));
        }

        return result;
    }

    public synchronized void put(String productId, String plu) {
        if (productId == null || productId.trim().isEmpty()) {
            throw new IllegalArgumentException("Product ID is empty");
        }
        if (plu == null || plu.trim().isEmpty()) {
            throw new IllegalArgumentException("PLU is empty");
        }

        int number;
        try {
            // A non-number, or a value too large for int such as "99999999999", becomes
            // IllegalArgumentException.
            number = Integer.parseInt(plu.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid PLU: " + plu);
        }

        if (number < MIN_PLU || number > MAX_PLU) {
            throw new IllegalArgumentException("PLU must be between " + MIN_PLU + " and " + MAX_PLU);
        }

        String normalizedId = productId.trim();
        // Parsing and printing again gives the canonical form, so "0042" is stored as "42".
        String normalizedPlu = String.valueOf(number);

        // Scans all PLU entries so one number is never held by two products. Example: if product
        // "A" holds 5, put("B", "5") throws, while put("A", "05") stores "5" again for A.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(KEY_PREFIX)) {
                continue;
            }

            String existingId = entry.getKey().substring(KEY_PREFIX.length());
            Object existingPlu = entry.getValue();

            if (existingPlu != null
                    && normalizedPlu.equals(String.valueOf(existingPlu))
                    && !normalizedId.equals(existingId)) {
                throw new IllegalArgumentException(
                        "PLU " + normalizedPlu + " is already assigned to Product ID " + existingId
                );
            }
        }

        prefs.edit().putString(KEY_PREFIX + normalizedId, normalizedPlu).apply();
    }

    public synchronized void remove(String productId) {
        if (productId == null || productId.trim().isEmpty()) {
            return;
        }
        prefs.edit()
                .remove(KEY_PREFIX + productId.trim())
                .remove(VAT_PREFIX + productId.trim())
                .apply();
    }

    public synchronized void clear() {
        // Wipes PLU and VAT entries together.
        prefs.edit().clear().apply();
    }
}
