/*
 * Keeps an in-memory table from article names to PLU code strings. Every method is synchronized on
 * the instance, so callers on different threads see one consistent map. Names are keyed in a
 * normalized form, so lookups ignore surrounding spaces, runs of whitespace and letter case, while
 * PLU codes are only trimmed.
 */
package com.cyletra.fiscalprinter.fiscal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the mapping between order item names and Mirivo PLU codes.
 */
public final class FiscalItemMapping {

    private final Map<String, String> mappings = new HashMap<>();

    /**
     * A blank name or PLU throws IllegalArgumentException. An existing key is overwritten, so
     * "Cola  Zero " and "cola zero" share one entry.
     */
    public synchronized void put(String articleName, String pluCode) {
        String normalizedArticle = normalize(articleName);
        String normalizedPlu = normalizePlu(pluCode);

        if (normalizedArticle.isEmpty()) {
            throw new IllegalArgumentException("Article name cannot be empty");
        }

        if (normalizedPlu.isEmpty()) {
            throw new IllegalArgumentException("PLU code cannot be empty");
        }

        mappings.put(normalizedArticle, normalizedPlu);
    }

    public synchronized String getPlu(String articleName) {
        String normalizedArticle = normalize(articleName);

        if (normalizedArticle.isEmpty()) {
            return null;
        }

        return mappings.get(normalizedArticle);
    }

    public synchronized boolean contains(String articleName) {
        return getPlu(articleName) != null;
    }

    public synchronized void remove(String articleName) {
        String normalizedArticle = normalize(articleName);

        if (normalizedArticle.isEmpty()) {
            return;
        }

        mappings.remove(normalizedArticle);
    }

    /**
     * The old contents are cleared first, so a null argument leaves the table empty. Unlike put,
     * entries whose name or PLU is null or blank are skipped without an error.
     */
    public synchronized void replaceAll(Map<String, String> newMappings) {
        mappings.clear();

        if (newMappings == null) {
            return;
        }

        for (Map.Entry<String, String> entry : newMappings.entrySet()) {
            String article = normalize(entry.getKey());
            String plu = normalizePlu(entry.getValue());

            if (!article.isEmpty() && !plu.isEmpty()) {
                mappings.put(article, plu);
            }
        }
    }

    public synchronized Map<String, String> getAll() {
        // Returns a read-only copy, so later changes to the table do not show in it.
        return Collections.unmodifiableMap(new HashMap<>(mappings));
    }

    public synchronized void clear() {
        mappings.clear();
    }

    private String normalize(String value) {
        if (value == null) {
            return "";
        }

        // Example: "  Coca\t Cola " becomes "coca cola". toLowerCase uses the default locale.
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
}
