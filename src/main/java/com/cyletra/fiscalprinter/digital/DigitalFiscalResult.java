/*
 * Immutable outcome of one digital fiscalization, created only through its four factory methods.
 * success is true for a confirmed transaction, for duplicate and for pendingOffline, so callers
 * tell an offline result apart by transactionNo 0; failed carries an error and an empty qrCode.
 */
package com.cyletra.fiscalprinter.digital;

public final class DigitalFiscalResult {
    public final boolean success;
    /**
     * Set only by duplicate(), which also zeroes both ids and empties every string field.
     */
    public final boolean duplicate;
    public final long couponId;
    public final long transactionNo;
    public final String verificationNo;
    public final String qrCode;
    public final String responseBody;
    public final String error;

    private DigitalFiscalResult(boolean success, boolean duplicate, long couponId, long transactionNo, String verificationNo, String qrCode, String responseBody, String error) {
        this.success = success;
        this.duplicate = duplicate;
        this.couponId = couponId;
        this.transactionNo = transactionNo;
        this.verificationNo = verificationNo;
        this.qrCode = qrCode;
        this.responseBody = responseBody;
        this.error = error;
    }

    public static DigitalFiscalResult success(long couponId, long transactionNo, String verificationNo, String qrCode, String responseBody) {
        return new DigitalFiscalResult(true, false, couponId, transactionNo, verificationNo, qrCode, responseBody, null);
    }
    public static DigitalFiscalResult duplicate() {
        return new DigitalFiscalResult(true, true, 0, 0, "", "", "", null);
    }
    public static DigitalFiscalResult failed(long couponId, String verificationNo, String error, String responseBody) {
        return new DigitalFiscalResult(false, false, couponId, 0, verificationNo, "", responseBody, error);
    }

    /**
     * Unlike the other successes, error here carries the network failure message and responseBody
     * is empty.
     */
    public static DigitalFiscalResult pendingOffline(long couponId, String verificationNo, String qrCode, String error) {
        return new DigitalFiscalResult(true, false, couponId, 0, verificationNo, qrCode, "", error);
    }
}
