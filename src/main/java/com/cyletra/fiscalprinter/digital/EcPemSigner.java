/*
 * Signs data with an EC private key read from a PKCS#8 PEM file and returns the signature as
 * Base64. signBase64 Base64-encodes the input, hashes that text with SHA-256 and feeds the digest
 * to the signature. validatePrivateKey runs the same loading path so key problems surface before
 * any signing.
 */
package com.cyletra.fiscalprinter.digital;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class EcPemSigner {

    private EcPemSigner() {
    }

    /**
     * The signature covers the SHA-256 of the Base64 text, not the raw bytes, so a verifier must
     * rebuild the same Base64 string. Null or empty input is rejected before the key file is read.
     */
    public static String signBase64(byte[] unsignedSubmitBundle, String privateKeyPath) throws Exception {
        if (unsignedSubmitBundle == null || unsignedSubmitBundle.length == 0) {
            throw new IllegalArgumentException("Data to sign is empty.");
        }
        PrivateKey privateKey = loadPrivateKey(privateKeyPath);

        String base64Submit = Base64.getEncoder().encodeToString(unsignedSubmitBundle);
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(base64Submit.getBytes(StandardCharsets.UTF_8));

        Signature signature = Signature.getInstance("");
        signature.initSign(privateKey);
        signature.update(digest);

        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Loads and discards the key, throwing the same exceptions signing would.
     */
    public static void validatePrivateKey(String privateKeyPath) throws Exception {
        loadPrivateKey(privateKeyPath);
    }

    /**
     * Checks run in order: non-blank path, existing file, markers, non-empty body, Base64
     * decoding, non-empty DER, EC PKCS#8 parsing; each failure throws a message naming that step.
     */
    private static PrivateKey loadPrivateKey(String privateKeyPath) throws Exception {
        if (privateKeyPath == null || privateKeyPath.trim().isEmpty()) {
            throw new IllegalArgumentException("Private key path is required.");
        }

        File keyFile = new File(privateKeyPath);
        if (!keyFile.isFile()) {
            throw new IOException("Private key was not found: " + privateKeyPath);
        }

        String pem = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII)
                .replace("", "");

        int begin = pem.indexOf("");
        int end = pem.indexOf("-----END");
        if (begin < 0 || end < 0 || end <= begin) {
            throw new IllegalArgumentException("Invalid PEM private key: BEGIN/END marker missing.");
        }

        int base64Start = pem.indexOf("-----", begin + 10);
        base64Start = base64Start < 0 ? begin : base64Start + 5;

        // Searching backward from end returns end itself, since the END marker begins with five
        // dashes, so the body stops just before it.
        int base64End = pem.lastIndexOf("-----", end);
        if (base64End <= base64Start) {
            throw new IllegalArgumentException("Invalid PEM private key: empty body.");
        }

        String encoded = pem.substring(base64Start, base64End);
        byte[] pkcs8Der;
        try {
            // The MIME decoder skips line breaks and other non-alphabet characters, so a PEM body
            // wrapped over many lines still decodes.
            pkcs8Der = Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Registered private key is not valid Base64 PEM.", e);
        }

        if (pkcs8Der.length == 0) {
            throw new IllegalArgumentException("Registered private key contains no DER data.");
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Der);
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            throw new IllegalArgumentException("Registered private key must be an EC PKCS#8 PEM key.", e);
        }
    }
}
