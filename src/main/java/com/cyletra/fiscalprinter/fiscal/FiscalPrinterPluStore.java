/*
 * Holds a snapshot of the printer's item list as one JSON array string under the key "items", each
 * Entry written as an object of plu, taxGroup, price and name strings. replaceAll overwrites the
 * whole snapshot, and load parses it again on every read, so count, getAll and findUniquePlu
 * reflect the last stored list. The public normalize helpers define how findUniquePlu compares
 * values.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists a local snapshot of items that are already known to exist on the physical
 * Mirivo fiscal printer.
 */
public final class FiscalPrinterPluStore {

    private static final String PREFS = "fiscal_printer_plu_snapshot";
    private static final String KEY_ITEMS = "items";

    /**
     * Entries built by a caller may hold null fields. Entries read back from storage have "" in
     * place of missing fields.
     */
    public static final class Entry {
        public final String plu;
        public final String taxGroup;
        public final String price;
        public final String name;

        public Entry(String plu, String taxGroup, String price, String name) {
            this.plu = plu;
            this.taxGroup = taxGroup;
            this.price = price;
            this.name = name;
        }
    }

    private final SharedPreferences prefs;

    public FiscalPrinterPluStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Entries that are null, or whose plu is null or blank, are dropped, and null fields are
     * stored as "". A null list stores an empty array, which reads back the same as a cleared
     * snapshot.
     */
    public synchronized void replaceAll(List<Entry> entries) {
        JSONArray array = new JSONArray();

        if (entries == null) {
            prefs.edit().putString(KEY_ITEMS, array.toString()).apply();
            return;
        }

        for (Entry entry : entries) {
            if (entry == null || entry.plu == null || entry.plu.trim().isEmpty()) {
                continue;
            }
            // JSONObject.put declares the checked JSONException; the catch drops just that entry.
            try {
                JSONObject object = new JSONObject();
                object.put("plu", entry.plu);
                object.put("taxGroup", entry.taxGroup == null ? "" : entry.taxGroup);
                object.put("price", entry.price == null ? "" : entry.price);
                object.put("name", entry.name == null ? "" : entry.name);
                array.put(object);
            } catch (Exception ignored) {
            }
        }

        prefs.edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    public synchronized void clear() {
        prefs.edit().remove(KEY_ITEMS).apply();
    }

    public synchronized int count() {
        return load().size();
    }

    /**
     * Returns a PLU only when the combination name + tax group + price maps to a
     * single PLU in the printer snapshot.
     */
    public synchronized String findUniquePlu(String articleName, String price, String taxGroup) {
        String expectedName = normalizeName(articleName);
        String expectedPrice = normalizePrice(price);
        String expectedTaxGroup = normalizeTaxGroup(taxGroup);

        // All three criteria are required; if any one is empty the result is null rather than a
        // looser match.
        if (expectedName.isEmpty() || expectedPrice.isEmpty() || expectedTaxGroup.isEmpty()) {
            return null;
        }

        String found = null;

        for (Entry entry : load()) {
            if (!expectedName.equals(normalizeName(entry.name))) {
                continue;
            }
            if (!expectedPrice.equals(normalizePrice(entry.price))) {
                continue;
            }
            if (!expectedTaxGroup.equals(normalizeTaxGroup(entry.taxGroup))) {
                continue;
            }

            // Example: two matching entries with PLUs 12 and 15 give null, while two matching
            // entries both with PLU 12 give "12". No match leaves found null.
            if (found != null && !found.equals(entry.plu)) {
                return null;
            }
            found = entry.plu;
        }

        return found;
    }

    public synchronized List<Entry> getAll() {
        return load();
    }

    private List<Entry> load() {
        List<Entry> out = new ArrayList<>();
        String raw = prefs.getString(KEY_ITEMS, null);
        if (raw == null || raw.trim().isEmpty()) {
            return out;
        }

        // A missing or blank value gives an empty list. A parse failure stops reading but keeps
        // the entries already added.
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                out.add(new Entry(
                        object.optString("plu", ""),
                        object.optString("taxGroup", ""),
                        object.optString("price", ""),
                        object.optString("name", "")
                ));
            }
        } catch (Exception ignored) {
        }

        return out;
    }

    public static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    public static String normalizePrice(String price) {
        if (price == null || price.trim().isEmpty()) {
            return "";
        }
        try {
            // Prices compare as text with two decimals, rounded half up: "1.5" gives "1.50" and
            // "2.345" gives "2.35". Text that BigDecimal cannot parse, such as "1,50", is returned
            // trimmed and only matches the same text.
            return new BigDecimal(price.trim()).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
        } catch (Exception ignored) {
            return price.trim();
        }
    }

    public static String normalizeTaxGroup(String taxGroup) {
        if (taxGroup == null) {
            return "";
        }
        return taxGroup.trim().toUpperCase(Locale.ROOT);
    }
}
