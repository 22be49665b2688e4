package com.cyletra.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cyletra.fiscalprinter.digital.DigitalFiscalConfig;
import com.cyletra.fiscalprinter.digital.DigitalFiscalConfigStore;
import com.cyletra.fiscalprinter.digital.EcPemSigner;
import com.cyletra.fiscalprinter.host.MirivoPrinterStandIn;
import com.cyletra.fiscalprinter.host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DigitalFiscalSetupTest {

    private static final String PRINTER_ITEM = "/dev/bus/usb/001/002 — VID 65520 PID 256";
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] ecKeyPem() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        String body = Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        return ("-----BEGIN PRIVATE KEY-----\n" + body + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    private DigitalFiscalSetupActivity open() {
        return Robolectric.buildActivity(DigitalFiscalSetupActivity.class).setup().get();
    }

    @Test
    public void fullSaveStoresUrlSwitchKeyAndPrinter() throws Exception {
        MirivoPrinterStandIn.attach(app, false);
        DigitalFiscalSetupActivity activity = open();
        Screen.tap(activity, "Import registered private key (.pem)");
        assertTrue(Screen.pick(activity, null, null));
        assertTrue(Screen.texts(activity).contains("Registered private key: NOT configured"));

        Screen.tap(activity, "Import registered private key (.pem)");
        assertTrue(Screen.pick(activity, "registered-key.pem", ecKeyPem()));
        assertTrue(Screen.texts(activity).contains("Private key: configured"));
        assertEquals("Private key imported", ShadowToast.getTextOfLatestToast());
        Screen.tap(activity, "Import registered private key (.pem)");
        assertTrue(Screen.pick(activity, "signed-certificate.pem", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Private key import failed"));
        EcPemSigner.validatePrivateKey(new File(app.getFilesDir(), "digital/private-key.pem").getAbsolutePath());

        Screen.tap(activity, "Select 80mm USB Printer");
        Screen.tap(activity, PRINTER_ITEM);
        assertTrue(Screen.texts(activity).contains("80mm USB printer: /dev/bus/usb/001/002 (65520:256)"));
        Screen.type(activity, "ATK / INP URL https://fiscal.example.test");
        Screen.tap(activity, "Enable Digital Fiscalization");
        Screen.tap(activity, "SAVE DIGITAL CONFIGURATION");

        assertTrue(activity.isFinishing());
        DigitalFiscalConfig saved = new DigitalFiscalConfigStore(app).load();
        assertTrue(saved.enabled);
        assertEquals("https://fiscal.example.test", saved.fiscalizationUrl);
        assertEquals(new File(app.getFilesDir(), "digital/private-key.pem").getAbsolutePath(), saved.privateKeyPath);
        assertEquals("65520:256", saved.usbPrinterKey);
        assertEquals("/dev/bus/usb/001/002", saved.usbPrinterName);
    }

    @Test
    public void saveIsRefusedWithoutPrinterOrEnabledWithoutKey() {
        DigitalFiscalSetupActivity activity = open();
        Screen.tap(activity, "SAVE DIGITAL CONFIGURATION");
        assertEquals("Select an 80mm USB printer first.", ShadowToast.getTextOfLatestToast());

        MirivoPrinterStandIn.attach(app, true);
        Screen.tap(activity, "Select 80mm USB Printer");
        Screen.tap(activity, PRINTER_ITEM);
        Screen.tap(activity, "Enable Digital Fiscalization");
        Screen.tap(activity, "SAVE DIGITAL CONFIGURATION");
        assertEquals("Import the registered private key first.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("", new DigitalFiscalConfigStore(app).load().usbPrinterKey);
    }

    @Test
    public void keyStatusIsReadyForAnEcKeyInvalidForOtherFilesAndNotConfiguredWithoutAny() throws Exception {
        app.getSharedPreferences("cyletra_digital_fiscal", Context.MODE_PRIVATE).edit().putInt("paper_width_mm", 58).commit();
        assertTrue(Screen.texts(open()).contains("Registered private key: NOT configured"));
        assertFalse(new DigitalFiscalConfigStore(app).load().enabled);
        File key = new File(app.getFilesDir(), "digital/private-key.pem");
        key.getParentFile().mkdirs();
        Files.write(key.toPath(), "not a key".getBytes(StandardCharsets.US_ASCII));
        assertTrue(Screen.texts(open()).contains("Registered private key: INVALID"));
        Files.write(key.toPath(), ecKeyPem());
        assertTrue(Screen.texts(open()).contains("Registered private key: READY"));
        assertEquals(58, new DigitalFiscalConfigStore(app).load().paperWidthMm);
    }
}
