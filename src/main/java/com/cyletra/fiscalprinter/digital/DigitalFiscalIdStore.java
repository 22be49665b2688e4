/*
 * Hands out increasing coupon ids from a counter kept in a private SharedPreferences file, and
 * makes random verification numbers.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Allocates local coupon ids and random verification numbers. */
public final class DigitalFiscalIdStore {
    private static final String PREFS = "cyletra_digital_fiscal_ids";
    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();

    public DigitalFiscalIdStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value and saves it plus one, so the first call returns 1 and stores 2. A
     * value of 0 or below restarts at 1, which also covers wrapping past Long.MAX_VALUE.
     */
    public synchronized long allocateCouponId() {
        long next = prefs.getLong("next_coupon_id", 1L);
        if (next <= 0L) next = 1L;
        prefs.edit().putLong("next_coupon_id", next + 1L).apply();
        return next;
    }

    /** Returns 8 random bytes as 16 uppercase hexadecimal characters. */
    public String newVerificationNo() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // Masking gives an int from 0 to 255 printed as two digits; a byte of -1 becomes 255,
        // printed FF.
        for (byte value : bytes) hex.append(String.format("%02X", value & 0xff));
        return hex.toString();
    }
}
