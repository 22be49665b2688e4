/*
 * Gives each product name and price a lasting random six-digit id, kept in private
 * SharedPreferences. getOrCreateProductId normalizes both inputs and turns them into a SHA-256 hex
 * signature, using a separate namespace for add-ons. If an id is already stored under "sig_" plus
 * that signature, it returns that id. Otherwise it draws an unused id and writes two entries: the
 * signature mapped to the id, and the id mapped back to "name|price", which containsProductId
 * checks. Every public method synchronizes on the instance, so the lookup and the write of a new
 * id cannot interleave within one store.
 */
package com.cyletra.fiscalprinter.fiscal;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;

public final class ProductIdentityStore {
    private static final String PREFS_NAME = "fiscal_product_identity";
    private static final String ID_PREFIX = "id_";
    private static final String SIG_PREFIX = "sig_";
    private static final Random RANDOM = new Random();

    private final SharedPreferences prefs;

    public ProductIdentityStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized String getOrCreateProductId(String label, String price) {
        // Passes addon=false, so a plain product and an add-on with the same name and price get
        // different ids.
        return getOrCreateProductId(label, price, false);
    }

    public synchronized String getOrCreateProductId(String label, String price, boolean addon) {
        String normalizedName = normalizeName(label);
        String normalizedPrice = normalizePrice(price);

        // These checks run after normalization, so a null or whitespace-only name or price is
        // rejected here.
        if (normalizedName.isEmpty()) {
            throw new IllegalArgumentException("Product name is empty");
        }
        if (normalizedPrice.isEmpty()) {
            throw new IllegalArgumentException("Product price is empty");
        }

        // Example: " Coffee  Latte " at "2,50" normalizes to "coffee latte" and "2.5", so "coffee
        // latte" at "2.50" gives the same signature and therefore the same id.
        String signature = addon
                ? addonSignature(normalizedName, normalizedPrice)
                : signature(normalizedName, normalizedPrice);
        String existingId = prefs.getString(SIG_PREFIX + signature, null);
        // A blank stored value counts as missing, so a new id is issued and overwrites it.
        if (existingId != null && !existingId.trim().isEmpty()) {
            return existingId.trim();
        }

        // Pick a random six-digit id that is not in use yet
        String productId;
        do {
            // nextInt(900000) yields 0..899999, and adding 100000 gives 100000..999999, so ids
            // always have six digits; the loop redraws while the id already has a reverse entry.
            productId = String.valueOf(RANDOM.nextInt(900000) + 100000);
        } while (prefs.contains(ID_PREFIX + productId));

        // Both mappings go through one editor so they are applied together; apply() updates the
        // in-memory preferences at once and writes to disk in the background.
        prefs.edit()
                .putString(SIG_PREFIX + signature, productId)
                .putString(ID_PREFIX + productId, normalizedName + "|" + normalizedPrice)
                .apply();
        return productId;
    }

    public synchronized boolean containsProductId(String productId) {
        // The id is trimmed before lookup; null or blank input returns false.
        return productId != null && !productId.trim().isEmpty()
                && prefs.contains(ID_PREFIX + productId.trim());
    }

    public synchronized void clear() {
        // Drops every mapping, so a product seen again afterwards gets a fresh id, and old ids may
        // be handed out again.
        prefs.edit().clear().apply();
    }

    private String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        // Collapsing whitespace runs and lowercasing with Locale.ROOT makes the name key
        // independent of spacing, case and device locale.
        return value.trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    private String normalizePrice(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            // "10,00" becomes "10" and "1.50" becomes "1.5"; stripping "100" gives 1E+2, which
            // toPlainString prints back as "100". Unparseable text falls back to its trimmed form
            // with commas replaced.
            return new BigDecimal(value.trim().replace(',', '.'))
                    .stripTrailingZeros()
                    .toPlainString();
        } catch (NumberFormatException e) {
            return value.trim().replace(',', '.');
        }
    }

    private String addonSignature(String normalizedName, String normalizedPrice) {
        // Prefixing "addon" and the U+001F separator keeps add-on signatures apart from
        // plain-product signatures.
        return signature("addon\u001F" + normalizedName, normalizedPrice);
    }

    private String signature(String normalizedName, String normalizedPrice) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // U+001F marks where the name ends and the price starts before the UTF-8 bytes are
            // hashed.
            byte[] hash = digest.digest((normalizedName + "\u001F" + normalizedPrice).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // "%02x" writes each byte, including negative ones, as two lowercase hex digits,
                // so the signature is 64 characters long.
                builder.append(String.format(Locale.ROOT, "%02x", value));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create product identity", e);
        }
    }
}
