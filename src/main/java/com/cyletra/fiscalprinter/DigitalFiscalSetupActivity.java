/*
 * Builds the digital fiscalization settings screen in code, lets the user import a PEM private key
 * and pick a USB printer, and writes the result through DigitalFiscalConfigStore. onCreate loads
 * the saved configuration to fill the switch, the URL field and the status lines. chooseKey and
 * choosePrinter start the two pick flows, whose results land in onActivityResult and in the
 * selected field. saveConfig merges these choices with the saved configuration, so a printer or
 * key left unchanged in this session is taken from what was stored before. The key sits at a fixed
 * path under the app's files directory, which import, status and save all share.
 */
package com.cyletra.fiscalprinter;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyletra.fiscalprinter.digital.DigitalCredentialBootstrap;
import com.cyletra.fiscalprinter.digital.DigitalFiscalConfig;
import com.cyletra.fiscalprinter.digital.DigitalFiscalConfigStore;
import com.cyletra.fiscalprinter.digital.EcPemSigner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DigitalFiscalSetupActivity extends AppCompatActivity {
    /**
     * Request code that ties the document picker started by chooseKey to onActivityResult; results
     * carrying any other code are ignored there.
     */
    private static final int REQUEST_KEY = 9001;
    /**
     * Action placed in the broadcast PendingIntent handed to requestPermission, so the outcome of
     * a USB permission request arrives as a broadcast with this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.cyletra.fiscalprinter.DIGITAL_USB_PERMISSION";

    private Switch enabled;

    private EditText url;
    private TextView keyStatus;
    private TextView certificateStatus;
    private TextView printerStatus;
    private UsbManager usbManager;
    /**
     * Printer picked in this session; it stays null until the user picks one, and saveConfig then
     * falls back to the printer already saved.
     */
    private UsbDevice selected;

    /**
     * Fixed key location shared by import, status display and save; it lives in a digital
     * subdirectory that is created on first import.
     */
    private File keyFile;
    private File certificateFile;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        DigitalCredentialBootstrap.ensure(this);
        // The stored configuration is read once here to seed the switch, the URL and the printer
        // line; later edits exist only in the views until saveConfig writes them.
        DigitalFiscalConfig c = new DigitalFiscalConfigStore(this).load();
        keyFile = new File(getFilesDir(), "digital/private-key.pem");
        certificateFile = new File(getFilesDir(), "digital/signed-certificate.pem");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32,32,32,32);
        TextView title = new TextView(this); title.setText("EXAMPLEPOS DIGITAL FISCALIZATION"); title.setTextSize(22f); root.addView(title, lp());
        TextView info = new TextView(this); info.setText("Business identity is read from the POS Checkout Receipt. Do not enter NUI, Branch, POS or Application ID manually."); root.addView(info, lp());
        enabled = new Switch(this); enabled.setText("Enable Digital Fiscalization"); enabled.setChecked(c.enabled); root.addView(enabled, lp());
        url = field(root, "ATK / INP URL", c.fiscalizationUrl);
        Button chooseKey = new Button(this); chooseKey.setText("Import registered private key (.pem)"); root.addView(chooseKey, lp());
        keyStatus = new TextView(this); root.addView(keyStatus, lp());
        certificateStatus = new TextView(this); root.addView(certificateStatus, lp());
        // Runs only after both status views have been created, because it writes to each of them.
        updateKeyStatus();
        chooseKey.setOnClickListener(v -> chooseKey());
        Button choosePrinter = new Button(this); choosePrinter.setText("Select 80mm USB Printer"); root.addView(choosePrinter, lp());
        // Shows the saved printer until the user picks another one, which replaces the text
        // through setPrinterStatusFor.
        printerStatus = new TextView(this); root.addView(printerStatus, lp()); setPrinterStatus(c);
        choosePrinter.setOnClickListener(v -> choosePrinter());
        TextView note = new TextView(this); note.setText("The printer receives the already-fiscalized receipt. If USB permission is requested, allow it. The app stores the selected printer by Vendor ID/Product ID."); root.addView(note, lp());
        Button save = new Button(this); save.setText("SAVE DIGITAL CONFIGURATION"); root.addView(save, lp());
        save.setOnClickListener(v -> saveConfig());
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
    }

    private void autoDetectSinglePrinter(DigitalFiscalConfig c) {
        if (c.usbPrinterKey != null && !c.usbPrinterKey.isEmpty()) return;
        java.util.List<UsbDevice> list = new java.util.ArrayList<>();
        for (UsbDevice d : usbManager.getDeviceList().values()) if (hasBulkOut(d)) list.add(d);
        if (list.size() == 1) {
            selected = list.get(0);
            setPrinterStatusFor(selected);
            if (!usbManager.hasPermission(selected)) {
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(selected, pi);
            }
        }
    }

    /**
     * Adds a label and a single-line input to the given layout and returns the input so its text
     * can be read on save; a null value shows as an empty field.
     */
    private EditText field(LinearLayout r, String label, String value) {
        TextView t = new TextView(this); t.setText(label); r.addView(t, lp());
        EditText e = new EditText(this); e.setText(value == null ? "" : value); e.setSingleLine(true); r.addView(e, lp()); return e;
    }

    /**
     * Every row spans the full width and is as tall as its content.
     */
    private LinearLayout.LayoutParams lp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Opens the system document picker for any openable file; the chosen URI comes back in
     * onActivityResult under REQUEST_KEY.
     */
    private void chooseKey() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/octet-stream");
        startActivityForResult(i, REQUEST_KEY);
    }

    /**
     * Offers every attached device that has a bulk OUT endpoint; labels show decimal IDs, for
     * example a device with vendor 1208 and product 514 reads "VID 1208 PID 514".
     */
    private void choosePrinter() {
        Map<String, UsbDevice> devices = usbManager.getDeviceList();
        List<UsbDevice> list = new ArrayList<>();
        for (UsbDevice d : devices.values()) if (hasBulkOut(d)) list.add(d);
        if (list.isEmpty()) { Toast.makeText(this, "No USB bulk-out printer detected.", Toast.LENGTH_LONG).show(); return; }
        String[] labels = new String[list.size()];
        for (int i=0;i<list.size();i++) {
            UsbDevice d = list.get(i); labels[i] = d.getDeviceName() + " — VID " + d.getVendorId() + " PID " + d.getProductId();
        }
        new AlertDialog.Builder(this).setTitle("Select 80mm USB Printer").setItems(labels, (dialog, which) -> {
            selected = list.get(which);
            // The permission request does not block: the device is kept as selected and shown in
            // the status whether or not the user grants access.
            if (!usbManager.hasPermission(selected)) {
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(selected, pi);
            }
            setPrinterStatusFor(selected);
        }).show();
    }

    /**
     * Walks every interface and every endpoint and returns on the first one that is both OUT and
     * bulk; a device with no interfaces yields false.
     */
    private boolean hasBulkOut(UsbDevice d) {
        for (int i=0;i<d.getInterfaceCount();i++) { UsbInterface in = d.getInterface(i); for(int j=0;j<in.getEndpointCount();j++){ UsbEndpoint e=in.getEndpoint(j); if(e.getDirection()==UsbConstants.USB_DIR_OUT && e.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK) return true; } }
        return false;
    }

    /**
     * A null or empty stored key counts as no printer; otherwise the stored name and
     * vendor:product key are shown.
     */
    private void setPrinterStatus(DigitalFiscalConfig c) {
        printerStatus.setText(c.usbPrinterKey == null || c.usbPrinterKey.isEmpty() ? "80mm USB printer: NOT selected" : "80mm USB printer: " + c.usbPrinterName + " (" + c.usbPrinterKey + ")");
    }

    private void setPrinterStatusFor(UsbDevice d) {
        printerStatus.setText("80mm USB printer: " + d.getDeviceName() + " (" + d.getVendorId() + ":" + d.getProductId() + ")");
    }

    /**
     * Imports a picked key file; a cancelled pick, another request code or a missing URI returns
     * with no change.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_KEY || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            File dir = keyFile.getParentFile();
            // The digital directory may not exist on the first import, so it is created before the
            // temporary copy is written.
            if (dir != null) dir.mkdirs();
            // The pick is copied beside the key and replaces it only once it validates, so a file
            // that is no key leaves the stored key as it was.
            File imported = new File(keyFile.getPath() + ".import");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 FileOutputStream out = new FileOutputStream(imported)) {
                if (in == null) throw new IllegalStateException("Unable to open selected key file.");
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) out.write(buf,0,n);
            }
            // A file that fails validation is deleted and the exception is rethrown so the outer
            // catch reports it.
            try { EcPemSigner.validatePrivateKey(imported.getAbsolutePath()); } catch (Exception e) { imported.delete(); throw e; }
            // The validated copy moves onto the key path, replacing any earlier key.
            if (!imported.renameTo(keyFile)) throw new IllegalStateException("Unable to store the private key.");
            keyStatus.setText("Private key: configured");
            Toast.makeText(this, "Private key imported", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Private key import failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports three key states: no file, a file that validates, or a file that fails validation;
     * the certificate is only checked for existence.
     */
    private void updateKeyStatus() {
        if (!keyFile.isFile()) {
            keyStatus.setText("Registered private key: NOT configured");
        } else {
            try {
                EcPemSigner.validatePrivateKey(keyFile.getAbsolutePath());
                keyStatus.setText("Registered private key: READY");
            } catch (Exception e) {
                keyStatus.setText("Registered private key: INVALID");
            }
        }
        certificateStatus.setText(certificateFile.isFile() ? "Signed certificate: configured" : "Signed certificate: NOT configured");
    }

    /**
     * Saving needs a printer, either picked now or already stored; with neither, it stops with a
     * toast and nothing is written.
     */
    private void saveConfig() {
        if (selected == null) {
            DigitalFiscalConfig old = new DigitalFiscalConfigStore(this).load();
            if (old.usbPrinterKey == null || old.usbPrinterKey.isEmpty()) {
                Toast.makeText(this, "Select an 80mm USB printer first.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        DigitalFiscalConfig c = new DigitalFiscalConfig();
        c.enabled = enabled.isChecked();
        c.fiscalizationUrl = url.getText().toString().trim();
        // A key on disk wins; otherwise the previously saved path is kept, which may itself be
        // null.
        c.privateKeyPath = keyFile.isFile() ? keyFile.getAbsolutePath() : new DigitalFiscalConfigStore(this).load().privateKeyPath;
        // The stored printer key is vendor and product ID in decimal joined by a colon, for
        // example 1208 and 514 give "1208:514".
        if (selected != null) { c.usbPrinterKey = selected.getVendorId()+":"+selected.getProductId(); c.usbPrinterName = selected.getDeviceName(); }
        else { DigitalFiscalConfig old = new DigitalFiscalConfigStore(this).load(); c.usbPrinterKey = old.usbPrinterKey; c.usbPrinterName = old.usbPrinterName; }
        // Enabling without any key path is refused, while a disabled configuration may be saved
        // with no key.
        if (c.enabled && (c.privateKeyPath == null || c.privateKeyPath.isEmpty())) {
            Toast.makeText(this, "Import the registered private key first.", Toast.LENGTH_LONG).show(); return;
        }
        // The activity closes only after a successful save; both refusals above keep it open.
        new DigitalFiscalConfigStore(this).save(c);
        Toast.makeText(this, "Digital fiscal configuration saved", Toast.LENGTH_LONG).show();
        finish();
    }
}
