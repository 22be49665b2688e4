/*
 * Sends a receipt's signed coupon to the fiscalization server and keeps it in a pending store
 * until the server confirms it with a transaction id. fiscalize checks config and receipt, then
 * either reuses the pending entry for the receipt key or builds and signs two coupons: one is
 * posted, the other becomes the QR code. The new entry is saved before any network call, then
 * details and signature are posted as JSON to the base URL plus /pos/coupon. A 200 with a positive
 * transaction_id removes the entry; a network-type exception keeps it for retryPending, which
 * posts the same stored bytes later.
 */
package com.cyletra.fiscalprinter.digital;

import com.cyletra.fiscalprinter.fiscal.FiscalReceipt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

public final class DigitalFiscalProvider {
    private final DigitalFiscalConfig config;
    /**
     * Supplies coupon ids and verification numbers, used only when the receipt key has no pending
     * entry.
     */
    private final DigitalFiscalIdStore ids;
    /**
     * Keyed by receipt key; an entry lives from the moment a coupon is signed until the server
     * returns a positive transaction id.
     */
    private final DigitalPendingStore pendingStore;

    public DigitalFiscalProvider(DigitalFiscalConfig config, DigitalFiscalIdStore ids, DigitalPendingStore pendingStore) {
        this.config = config;
        this.ids = ids;
        this.pendingStore = pendingStore;
    }

    public DigitalFiscalResult fiscalize(FiscalReceipt receipt, String receiptKey) {
        // Declared outside the try so the catch can report whatever was allocated; stays 0 and
        // empty if the failure comes before allocation, for example in validateConfig.
        long couponId = 0;
        String verificationNo = "";
        try {
            validateConfig(receipt);
            // Reusing a saved entry means a repeat call for the same key posts identical signed
            // bytes under the same coupon id instead of allocating a new one.
            DigitalPendingStore.Pending pending = pendingStore.get(receiptKey);
            String qrCode;
            if (pending == null) {
                couponId = ids.allocateCouponId();
                verificationNo = ids.newVerificationNo();
                byte[] posCoupon = AtkProto.buildPosCoupon(receipt, couponId, verificationNo);
                String details = Base64.getEncoder().encodeToString(posCoupon);
                String posSignature = EcPemSigner.signBase64(posCoupon, config.privateKeyPath);
                byte[] citizenCoupon = AtkProto.buildCitizenCoupon(receipt, couponId, verificationNo);
                String citizenDetails = Base64.getEncoder().encodeToString(citizenCoupon);
                String citizenSignature = EcPemSigner.signBase64(citizenCoupon, config.privateKeyPath);
                // QR content is the Base64 citizen coupon and its Base64 signature joined by a
                // pipe.
                qrCode = citizenDetails + "|" + citizenSignature;
                pending = new DigitalPendingStore.Pending(couponId, verificationNo, details, posSignature, qrCode);
                // Saved before the POST so that a network loss or crash afterwards still leaves
                // the signed coupon on disk for a later call or retryPending.
                pendingStore.save(receiptKey, pending);
            } else {
                couponId = pending.couponId;
                verificationNo = pending.verificationNo;
                qrCode = pending.qrCode;
            }
            JSONObject body = new JSONObject();
            body.put("details", pending.details);
            body.put("signature", pending.signature);
            HttpResult result = postJson(join(config.fiscalizationUrl, "/pos/coupon"), body.toString());
            // Any status other than 200, including other 2xx codes, is a failure; the pending
            // entry is kept, so it is posted again later.
            if (result.statusCode != 200) {
                return DigitalFiscalResult.failed(couponId, verificationNo, extractError(result.body), result.body);
            }
            JSONObject json = new JSONObject(result.body == null ? "{}" : result.body);
            long transactionNo = json.optLong("transaction_id", 0L);
            // A missing or zero transaction_id yields 0 from optLong and is treated as a failure
            // even though the HTTP status was 200.
            if (transactionNo <= 0) {
                return DigitalFiscalResult.failed(couponId, verificationNo, "ATK returned HTTP 200 but no valid transaction_id.", result.body);
            }
            // Only a confirmed transaction clears the pending entry.
            pendingStore.remove(receiptKey);
            return DigitalFiscalResult.success(couponId, transactionNo, verificationNo, qrCode, result.body);

        } catch (Exception e) {
            // Some exceptions carry a null message, so toString supplies at least the class name.
            String message = (e.getMessage() == null) ? e.toString() : e.getMessage();
            // Network errors give pendingOffline, whose success is true and transactionNo 0;
            // qrCode is out of scope here, so it is read back from the store and is empty if
            // nothing was saved.
            if (isNetworkFailure(e)) {
                android.util.Log.w("CYLETRA_DIGITAL", "ATK unavailable; keeping coupon pending and allowing local print | couponId=" + couponId + " | " + e.getClass().getSimpleName() + ": " + message);
                DigitalPendingStore.Pending pending = pendingStore.get(receiptKey);
                return DigitalFiscalResult.pendingOffline(couponId, verificationNo, pending == null ? "" : pending.qrCode, message);
            }
            // Other exceptions, such as config checks, signing, JSON parsing or a failed store
            // write, become plain failures with an empty response body.
            return DigitalFiscalResult.failed(couponId, verificationNo, message, "");
        }
    }


    /**
     * Walks the whole cause chain, so a wrapped ConnectException still counts; since
     * ConnectException and NoRouteToHostException extend SocketException, any SocketException or
     * subclass matches.
     */
    private static boolean isNetworkFailure(Exception e) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof java.net.UnknownHostException
                    || t instanceof java.net.ConnectException
                    || t instanceof java.net.SocketTimeoutException
                    || t instanceof java.net.NoRouteToHostException
                    || t instanceof java.net.SocketException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    public DigitalFiscalResult fiscalizeSale(FiscalReceipt receipt, String receiptKey) {
        return fiscalize(receipt, receiptKey);
    }

    /**
     * Posts each stored entry once and removes those confirmed by a positive transaction_id,
     * returning how many were removed. Non-200 responses and exceptions leave the entry in place,
     * and one failing entry does not stop the loop. Config is not validated here.
     */
    public int retryPending() {
        int completed = 0;
        // all() builds a new map, so removing entries from the store inside the loop does not
        // disturb iteration.
        Map<String, DigitalPendingStore.Pending> pending = pendingStore.all();
        android.util.Log.i("CYLETRA_PENDING_RETRY", "RETRY START | pending=" + pending.size() + " | url=" + config.fiscalizationUrl);
        for (Map.Entry<String, DigitalPendingStore.Pending> e : pending.entrySet()) {
            DigitalPendingStore.Pending p = e.getValue();
            android.util.Log.i("CYLETRA_PENDING_RETRY", "RETRY TRANSACTION | key=" + e.getKey() + " | couponId=" + p.couponId + " | verification=" + p.verificationNo);
            try {
                JSONObject body = new JSONObject();
                body.put("details", p.details);
                body.put("signature", p.signature);
                HttpResult r = postJson(join(config.fiscalizationUrl, "/pos/coupon"), body.toString());
                android.util.Log.i("CYLETRA_PENDING_RETRY", "RETRY HTTP | couponId=" + p.couponId + " | status=" + r.statusCode + " | body=" + safeLog(r.body));
                if (r.statusCode == 200) {
                    JSONObject json = new JSONObject(r.body == null ? "{}" : r.body);
                    long tx = json.optLong("transaction_id", 0L);
                    if (tx > 0) {
                        pendingStore.remove(e.getKey());
                        completed++;
                        android.util.Log.i("CYLETRA_PENDING_RETRY", "RETRY SUCCESS | couponId=" + p.couponId + " | transactionId=" + tx);
                    } else {
                        android.util.Log.w("CYLETRA_PENDING_RETRY", "RETRY NOT COMPLETED | couponId=" + p.couponId + " | missing transaction_id");
                    }
                }
            } catch (Exception ex) {
                android.util.Log.e("CYLETRA_PENDING_RETRY", "RETRY EXCEPTION | couponId=" + p.couponId + " | " + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
            }
        }
        // remaining is computed from the snapshot size, not a fresh read of the store.
        android.util.Log.i("CYLETRA_PENDING_RETRY", "RETRY COMPLETE | attempted=" + pending.size() + " | completed=" + completed + " | remaining=" + (pending.size() - completed));
        return completed;
    }

    /**
     * Replaces line breaks with spaces and caps the text at 1000 characters plus an ellipsis so
     * each response stays on one log line; null becomes empty.
     */
    private static String safeLog(String value) {
        if (value == null) return "";
        String s = value.replace("\n", " ").replace("\r", " ");
        return s.length() > 1000 ? s.substring(0, 1000) + "..." : s;
    }

    /**
     * Every failed check throws; fiscalize's catch turns these into failed results, not offline
     * ones, since none is a network exception.
     */
    private void validateConfig(FiscalReceipt receipt) {
        if (config == null || !config.enabled) throw new IllegalStateException("Digital fiscalization is not enabled.");
        if (blank(config.fiscalizationUrl)) throw new IllegalStateException("Fiscalization URL is missing.");
        if (blank(config.privateKeyPath)) throw new IllegalStateException("Digital private key is missing.");
        if (receipt == null) throw new IllegalArgumentException("Receipt is missing.");
        if (blank(receipt.businessId) || blank(receipt.branchId) || blank(receipt.posId) || blank(receipt.location)) {
            throw new IllegalStateException("Fiscal identity is incomplete in the source receipt. NUI, Branch, POS and Location are required.");
        }

        // Any non-SALE type needs a positive referenceNo; a return with referenceNo 0 is rejected
        // before a coupon id is allocated.
        if (receipt.type != FiscalReceipt.Type.SALE && receipt.referenceNo <= 0) {
            throw new IllegalStateException("Return/Cancel requires the original fiscal Coupon ID as Reference No.");
        }
    }

    /**
     * Removes at most one trailing slash from base: "api/" with "/pos/coupon" gives
     * "api/pos/coupon", and "api" gives the same.
     */
    private static String join(String base, String path) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path;
    }

    private static HttpResult postJson(String urlValue, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlValue).openConnection();
        conn.setRequestMethod("POST");
        // A timeout surfaces as SocketTimeoutException, which isNetworkFailure treats as offline.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends the body with a known Content-Length rather than buffering or
        // chunking it.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(bytes);
        }
        int status = conn.getResponseCode();
        // Statuses of 400 and above read the error stream so the server's error body reaches
        // extractError; a null stream becomes an empty string in readAll.
        String response = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
        conn.disconnect();
        return new HttpResult(status, response);
    }

    /**
     * Lines are concatenated without separators, so line breaks in the response are dropped.
     */
    private static String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    /**
     * Returns the JSON error field if present, otherwise the raw body, or a fixed message when the
     * body is null or empty; a body that is not JSON makes the parser throw and the catch returns
     * it raw.
     */
    private static String extractError(String body) {
        try {
            JSONObject json = new JSONObject(body == null ? "{}" : body);
            String value = json.optString("error", "");
            return value.isEmpty() ? (body == null || body.isEmpty() ? "ATK returned an error." : body) : value;
        } catch (Exception e) {
            return body == null || body.isEmpty() ? "ATK returned an error." : body;
        }
    }


    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static final class HttpResult {
        final int statusCode;
        final String body;
        HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }
}
