package com.cyletra.fiscalprinter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyletra.fiscalprinter.service.CyletraFiscalService;
import com.cyletra.fiscalprinter.usb.MirivoUsbFinder;

/**
 * Starting screen. It starts CyletraFiscalService in the foreground, shows the service status and
 * sends the service its printer commands.
 */
public final class MainActivity extends AppCompatActivity {
    private static final String ACTION_USB_PERMISSION = "com.cyletra.fiscalprinter.USB_PERMISSION";
    private static final String[] BILL_LANGUAGES = {"English", "Albanian", "Serbian"};

    private TextView status;
    private EditText fromDate;
    private EditText toDate;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            status.setText(intent.getStringExtra(CyletraFiscalService.EXTRA_SERVICE_STATUS));
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32,32,32,32);
        status = new TextView(this); status.setTextSize(18f); root.addView(status, lp());
        status.setText(getSharedPreferences("fiscal_printer", MODE_PRIVATE).getString(CyletraFiscalService.EXTRA_SERVICE_STATUS, ""));
        button(root, "TEST PRINTER", v -> send(new Intent(CyletraFiscalService.ACTION_SERVICE_TEST_PRINTER)));
        button(root, "X REPORT", v -> send(new Intent(CyletraFiscalService.ACTION_SERVICE_X_REPORT)));
        button(root, "Z REPORT", v -> send(new Intent(CyletraFiscalService.ACTION_SERVICE_Z_REPORT)));
        fromDate = field(root, "From date (dd.MM.yyyy)");
        toDate = field(root, "To date (dd.MM.yyyy)");
        button(root, "DATE RANGE REPORT", v -> send(withDates(CyletraFiscalService.ACTION_SERVICE_DATE_RANGE_REPORT)));
        button(root, "DETAILED REPORT", v -> send(withDates(CyletraFiscalService.ACTION_SERVICE_DETAILED_REPORT)));
        for (int i=0;i<BILL_LANGUAGES.length;i++) {
            Intent language = new Intent(CyletraFiscalService.ACTION_SERVICE_BILL_LANGUAGE).putExtra(CyletraFiscalService.EXTRA_BILL_LANGUAGE, String.valueOf(i));
            button(root, "BILL LANGUAGE: " + BILL_LANGUAGES[i], v -> send(language));
        }
        button(root, "CLEAR ARTICLES / PLU", v -> send(new Intent(CyletraFiscalService.ACTION_SERVICE_CLEAR_ARTICLES)));
        button(root, "FISCAL RECOVERY", v -> send(new Intent(CyletraFiscalService.ACTION_SERVICE_RECOVERY)));
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        ContextCompat.registerReceiver(this, statusReceiver, new IntentFilter(CyletraFiscalService.ACTION_SERVICE_STATUS_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        send(new Intent());
        requestPrinterPermission();
    }

    @Override protected void onDestroy() {
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /** Asks for access when the printer is attached and the app may not use it yet. */
    private void requestPrinterPermission() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbDevice printer = MirivoUsbFinder.find(usbManager);
        if (printer != null && !usbManager.hasPermission(printer)) {
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(printer, pi);
        }
    }

    private Intent withDates(String action) {
        return new Intent(action)
                .putExtra(CyletraFiscalService.EXTRA_REPORT_FROM_DATE, fromDate.getText().toString())
                .putExtra(CyletraFiscalService.EXTRA_REPORT_TO_DATE, toDate.getText().toString());
    }

    /** The service runs in the foreground, so every command may start it. */
    private void send(Intent intent) {
        startForegroundService(intent.setClass(this, CyletraFiscalService.class));
    }

    private void button(LinearLayout root, String text, View.OnClickListener listener) {
        Button b = new Button(this); b.setText(text); b.setOnClickListener(listener); root.addView(b, lp());
    }

    private EditText field(LinearLayout root, String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setSingleLine(true); root.addView(e, lp()); return e;
    }

    private LinearLayout.LayoutParams lp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
