/*
 * Saves article-to-PLU and article-to-VAT-rate pairs in one private SharedPreferences file. Each
 * value is keyed by "plu_" or "vat_" plus the normalized article name, so both values for one
 * article sit side by side. Writes use apply, which updates the in-memory preferences at once and
 * writes to disk in the background, so a get straight after a put sees the new value. loadInto
 * copies only the PLU pairs into a FiscalItemMapping, filling the in-memory table from storage.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Persists article-to-PLU mappings.
 */
public final class FiscalItemMappingStore {

    private static final String PREFS_NAME = "fiscal_item_mapping";
    private static final String KEY_PREFIX = "plu_";
    private static final String VAT_KEY_PREFIX = "vat_";

    private final SharedPreferences preferences;

    public FiscalItemMappingStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void put(String articleName, String pluCode) {
        String normalizedArticle = normalize(articleName);
        String normalizedPlu = normalizePlu(pluCode);

        if (normalizedArticle.isEmpty()) {
            throw new IllegalArgumentException("Article name cannot be empty");
        }

        if (normalizedPlu.isEmpty()) {
            throw new IllegalArgumentException("PLU code cannot be empty");
        }

        // Key example: article " Cola  Zero" with PLU " 12 " is stored as "plu_cola zero" with
        // value "12".
        preferences.edit()
                .putString(KEY_PREFIX + normalizedArticle, normalizedPlu)
                .apply();
    }

    public synchronized String getPlu(String articleName) {
        String normalizedArticle = normalize(articleName);

        if (normalizedArticle.isEmpty()) {
            return null;
        }

        return preferences.getString(KEY_PREFIX + normalizedArticle, null);
    }


    /**
     * A blank name or rate throws IllegalArgumentException. The rate is trimmed and a decimal
     * comma becomes a dot, so "20,5" is stored as "20.5".
     */
    public synchronized void putVat(String articleName, String vatRate) {
        String normalizedArticle = normalize(articleName);
        String normalizedVat = normalizeVat(vatRate);

        if (normalizedArticle.isEmpty()) {
            throw new IllegalArgumentException("Article name cannot be empty");
        }

        if (normalizedVat.isEmpty()) {
            throw new IllegalArgumentException("VAT rate cannot be empty");
        }

        preferences.edit()
                .putString(VAT_KEY_PREFIX + normalizedArticle, normalizedVat)
                .apply();
    }

    public synchronized String getVat(String articleName) {
        String normalizedArticle = normalize(articleName);

        if (normalizedArticle.isEmpty()) {
            return null;
        }

        return preferences.getString(VAT_KEY_PREFIX + normalizedArticle, null);
    }

    public synchronized boolean containsVat(String articleName) {
        return getVat(articleName) != null;
    }

    public synchronized boolean contains(String articleName) {
        return getPlu(articleName) != null;
    }

    public synchronized void remove(String articleName) {
        String normalizedArticle = normalize(articleName);

        if (normalizedArticle.isEmpty()) {
            return;
        }

        // Removes both the PLU entry and the VAT entry of the article in one edit.
        preferences.edit()
                .remove(KEY_PREFIX + normalizedArticle)
                .remove(VAT_KEY_PREFIX + normalizedArticle)
                .apply();
    }

    /**
     * Clears the target first, so empty storage leaves an empty mapping. VAT keys and non-string
     * values are skipped. The "plu_" prefix is cut off, so the stored normalized name is what
     * reaches mapping.put.
     */
    public synchronized void loadInto(FiscalItemMapping mapping) {
        if (mapping == null) {
            throw new IllegalArgumentException("Mapping cannot be null");
        }

        mapping.clear();

        Map<String, ?> all = preferences.getAll();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();

            if (!key.startsWith(KEY_PREFIX)) {
                continue;
            }

            Object value = entry.getValue();

            if (!(value instanceof String)) {
                continue;
            }

            String article = key.substring(KEY_PREFIX.length());
            String plu = (String) value;

            if (!article.trim().isEmpty() && !plu.trim().isEmpty()) {
                mapping.put(article, plu);
            }
        }
    }

    public synchronized void clear() {
        // Deletes every key in the file, PLU and VAT entries alike.
        preferences.edit().clear().apply();
    }

    private String normalize(String value) {
        if (value == null) {
            return "";
        }

        return value
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase();
    }

    private String normalizePlu(String value) {
        if (value == null) {
            return "";
        }

        return value.trim();
    }

    private String normalizeVat(String value) {
        if (value == null) {
            return "";
        }

        return value.trim().replace(',', '.');
    }
}
