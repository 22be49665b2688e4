/*
 * Persists signed coupons that still await a server transaction id, one JSON string per receipt
 * key in a private SharedPreferences file. save writes five fields, get reads them back, remove
 * deletes a key and all loads every readable entry into a new map. Each public method is
 * synchronized on the instance, so the get calls made inside all simply reenter the same lock.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DigitalPendingStore {
    private static final String PREFS = "cyletra_digital_pending";
    private final SharedPreferences prefs;

    public DigitalPendingStore(Context context) {
        // The application context is used so the store does not hold on to the caller's context.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized Pending get(String key) {
        String raw = prefs.getString(key, null);
        // Missing, empty and unreadable entries all come back as null, so fiscalize treats a
        // corrupt entry as absent and allocates a new coupon.
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(raw);
            // qrCode may be absent and defaults to empty; the other four fields are required or
            // the entry counts as unreadable.
            return new Pending(json.getLong("couponId"), json.getString("verificationNo"), json.getString("details"), json.getString("signature"), json.optString("qrCode", ""));
        } catch (Exception ignored) {
            return null;
        }
    }

    public synchronized void save(String key, Pending pending) {
        try {
            JSONObject json = new JSONObject();
            json.put("couponId", pending.couponId);
            json.put("verificationNo", pending.verificationNo);
            json.put("details", pending.details);
            json.put("signature", pending.signature);
            json.put("qrCode", pending.qrCode);
            // apply() writes to disk asynchronously, but the in-memory preferences update at once,
            // so a later get in the same process sees the entry.
            prefs.edit().putString(key, json.toString()).apply();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to persist digital fiscal pending transaction.", e);
        }
    }

    public synchronized void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public synchronized Map<String, Pending> all() {
        Map<String, Pending> out = new LinkedHashMap<>();
        // Keys whose value does not parse as an entry are left out of the result.
        for (String key : prefs.getAll().keySet()) {
            Pending pending = get(key);
            if (pending != null) out.put(key, pending);
        }
        return out;
    }

    /**
     * details and signature are the Base64 coupon and its signature posted to the server; qrCode
     * is handed back to the caller for printing.
     */
    public static final class Pending {
        public final long couponId;
        public final String verificationNo;
        public final String details;
        public final String signature;
        public final String qrCode;
        public Pending(long couponId, String verificationNo, String details, String signature, String qrCode) {
            this.couponId = couponId;
            this.verificationNo = verificationNo;
            this.details = details;
            this.signature = signature;
            this.qrCode = qrCode;
        }
    }
}
