package com.cyletra.fiscalprinter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyletra.fiscalprinter.host.AndroidSystemStandIn;
import com.cyletra.fiscalprinter.host.Screen;
import com.cyletra.fiscalprinter.service.CyletraFiscalService;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app as a user and a POS meet it: its launcher screen, its status line and TCP 9100. */
final class AppUnderTest {

    private AppUnderTest() {
    }

    /** Opens the launcher and lets the service that it starts come up. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidSystemStandIn.idle();
        return activity;
    }

    /**
     * Taps a button and waits up to 20 s for the first service status after the tap that starts
     * with the expected text, or with "FISCAL ERROR"; fails unless it starts with the expected text.
     */
    static void tapAndExpect(MainActivity activity, String button, String expected) throws InterruptedException {
        List<String> statuses = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(CyletraFiscalService.EXTRA_SERVICE_STATUS));
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(CyletraFiscalService.ACTION_SERVICE_STATUS_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        Screen.tap(activity, button);
        try {
            long deadline = System.currentTimeMillis() + 20_000;
            while (System.currentTimeMillis() < deadline) {
                AndroidSystemStandIn.idle();
                for (String status : statuses) {
                    if (status.startsWith(expected) || status.startsWith("FISCAL ERROR")) {
                        assertTrue(status + " is not " + expected, status.startsWith(expected));
                        return;
                    }
                }
                Thread.sleep(20);
            }
            fail("No status " + expected + " after " + statuses);
        } finally {
            activity.unregisterReceiver(receiver);
        }
    }

    /** Waits up to 20 s for the screen's status line to start with the expected text; returns it. */
    static String awaitStatus(MainActivity activity, String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        String status;
        do {
            AndroidSystemStandIn.idle();
            status = Screen.texts(activity).get(0);
            if (status.startsWith(expected)) break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return status;
    }

    /** A receipt in the POS's column layout, as ESC/POS bytes. */
    static byte[] receipt(String orderId, String... itemLines) {
        StringBuilder text = new StringBuilder("\u001B@\u001Ba\u0001Bill No. 1001\nOrder ID " + orderId
                + "\n\u001Ba\u0000Name Num(x) Price Subtotal\n--------------------------\n");
        double total = 0;
        for (String line : itemLines) {
            text.append(line).append('\n');
            total += Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1).replace(',', '.'));
        }
        text.append("--------------------------\nTotal Amount ").append(String.format("%.2f", total).replace('.', ','))
                .append("\nTvsh(18%) 0,00\nCash ").append(String.format("%.2f", total).replace('.', ','))
                .append("\n\u001DV\u0001");
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Sends bytes as the POS does on one connection and returns the reply line. */
    static String sendToPos(byte[] payload) throws Exception {
        try (Socket socket = new Socket("localhost", 9100)) {
            socket.setSoTimeout(30_000);
            OutputStream out = socket.getOutputStream();
            out.write(payload);
            out.flush();
            return readLine(socket.getInputStream());
        }
    }

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) line.write(b);
        return line.toString(StandardCharsets.UTF_8);
    }
}
