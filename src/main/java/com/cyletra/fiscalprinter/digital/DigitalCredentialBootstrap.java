/*
 * Copies a bundled key and certificate from assets into a digital folder under internal storage,
 * skipping files already there. It then points the saved fiscal settings at the key. A blank
 * privateKeyPath is filled with the key's path, and fiscalisation is switched on only if
 * EcPemSigner accepts the key. Settings are saved only when something changed. The Result reports
 * which files exist and whether this call copied either one.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Installs bundled credentials from assets without overwriting existing files. */
public final class DigitalCredentialBootstrap {
    private static final String KEY = "private-key.pem";
    private static final String CERT = "signed-certificate.pem";
    private static final String DIR = "digital";

    public static final class Result {
        public final boolean keyConfigured;
        public final boolean certificateConfigured;
        public final String keyPath;
        public final String certificatePath;
        public final boolean installedAnything;

        Result(boolean keyConfigured, boolean certificateConfigured, String keyPath,
               String certificatePath, boolean installedAnything) {
            this.keyConfigured = keyConfigured;
            this.certificateConfigured = certificateConfigured;
            this.keyPath = keyPath;
            this.certificatePath = certificatePath;
            this.installedAnything = installedAnything;
        }
    }

    private DigitalCredentialBootstrap() { }

    public static Result ensure(Context context) {
        File directory = new File(context.getFilesDir(), DIR);
        File key = new File(directory, KEY);
        File certificate = new File(directory, CERT);
        // Copies run before the checks below, so the first run already sees a freshly installed
        // key.
        boolean keyInstalled = copyIfBundled(context, KEY, key);
        boolean certificateInstalled = copyIfBundled(context, CERT, certificate);

        if (key.isFile()) {
            DigitalFiscalConfigStore store = new DigitalFiscalConfigStore(context);
            DigitalFiscalConfig config = store.load();
            boolean changed = false;
            if (config.privateKeyPath == null || config.privateKeyPath.trim().isEmpty()) {
                config.privateKeyPath = key.getAbsolutePath();
                changed = true;
            }
            // Enable fiscalisation only when the installed key can be read.
            try {
                // Checks the file at the bundled location even when privateKeyPath names another
                // file. A rejected key leaves enabled unchanged, and this method never turns it
                // off.
                EcPemSigner.validatePrivateKey(key.getAbsolutePath());
                if (!config.enabled) {
                    config.enabled = true;
                    changed = true;
                }
            } catch (Exception ignored) { }
            if (changed) store.save(config);
        }

        return new Result(key.isFile(), certificate.isFile(), key.getAbsolutePath(), certificate.getAbsolutePath(),
                keyInstalled || certificateInstalled);
    }

    private static boolean copyIfBundled(Context context, String assetName, File target) {
        // Never overwrites an existing file; a missing asset makes open throw, which returns
        // false.
        if (target.isFile()) return false;
        try (InputStream input = context.getAssets().open(assetName)) {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            }
            return true;
        } catch (Exception absentAsset) {
            return false;
        }
    }
}
