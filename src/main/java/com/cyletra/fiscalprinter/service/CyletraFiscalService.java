/*
 * Runs a foreground Android service that receives receipt payloads from a point-of-sale client
 * over TCP, passes them to a ReceiptProcessor that fiscalizes them on a USB-attached printer, and
 * answers the client with the result. Intents delivered to onStartCommand trigger printer
 * commands: a test, X, Z, date-range and detailed reports, setting the bill language, clearing
 * articles, and a recovery that rebuilds the pipeline. Each command runs on its own new thread.
 * One fair lock is shared by receipt processing and every printer command, so only one of them
 * runs at a time. Every state change goes through saveStatus, which stores it in shared
 * preferences, broadcasts it within the app's package and shows it in the ongoing notification.
 */
package com.cyletra.fiscalprinter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyletra.fiscalprinter.R;
import com.cyletra.fiscalprinter.fiscal.FiscalItemMapping;
import com.cyletra.fiscalprinter.fiscal.FiscalItemMappingStore;
import com.cyletra.fiscalprinter.fiscal.FiscalPrinterManager;
import com.cyletra.fiscalprinter.fiscal.FiscalPrinterPluStore;
import com.cyletra.fiscalprinter.fiscal.FiscalReceipt;
import com.cyletra.fiscalprinter.fiscal.ProductIdPluStore;
import com.cyletra.fiscalprinter.fiscal.ProductIdentityStore;
import com.cyletra.fiscalprinter.fiscal.ReceiptProcessor;
import com.cyletra.fiscalprinter.fiscal.ReceiptStore;
import com.cyletra.fiscalprinter.network.MdnsPrinterAdvertiser;
import com.cyletra.fiscalprinter.network.TcpPrinterServer;
import com.cyletra.fiscalprinter.usb.MirivoUsbFinder;
import com.cyletra.fiscalprinter.usb.UsbFiscalConnection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A start-only service, since onBind returns null. The fields below are filled by
 * initializeFiscalProcessor and startTcpServer, and recovery and onDestroy replace or clear them.
 */
public final class CyletraFiscalService extends Service {

    /**
     * createNotificationChannel and both notification builders use this id. The notifications only
     * show under a channel that was created with this same id.
     */
    public static final String CHANNEL_ID = "cyletra_fiscal_printer";

    /**
     * startForeground and updateNotification use the same id, so each status update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * saveStatus sends this broadcast after every status change, limited to this app's package.
     */
    public static final String ACTION_SERVICE_STATUS_CHANGED =
            "com.cyletra.fiscalprinter.SERVICE_STATUS_CHANGED";

    /**
     * Used twice: as the shared-preferences key that holds the last status, and as the extra that
     * carries it in the broadcast.
     */
    public static final String EXTRA_SERVICE_STATUS = "service_status";

    public static final String ACTION_SERVICE_TEST_PRINTER =
            "com.cyletra.fiscalprinter.SERVICE_TEST_PRINTER";

    public static final String ACTION_SERVICE_X_REPORT =
            "com.cyletra.fiscalprinter.SERVICE_X_REPORT";

    public static final String ACTION_SERVICE_Z_REPORT =
            "com.cyletra.fiscalprinter.SERVICE_Z_REPORT";

    public static final String ACTION_SERVICE_BILL_LANGUAGE =
            "com.cyletra.fiscalprinter.SERVICE_BILL_LANGUAGE";

    /**
     * Extra for ACTION_SERVICE_BILL_LANGUAGE. executeBillLanguage accepts only the strings "0",
     * "1" and "2".
     */
    public static final String EXTRA_BILL_LANGUAGE = "billLanguage";

    public static final String ACTION_SERVICE_CLEAR_ARTICLES =
            "com.cyletra.fiscalprinter.SERVICE_CLEAR_ARTICLES";

    public static final String ACTION_SERVICE_DATE_RANGE_REPORT =
            "com.cyletra.fiscalprinter.SERVICE_DATE_RANGE_REPORT";

    public static final String ACTION_SERVICE_DETAILED_REPORT =
            "com.cyletra.fiscalprinter.SERVICE_DETAILED_REPORT";

    public static final String ACTION_SERVICE_RECOVERY =
            "com.cyletra.fiscalprinter.SERVICE_RECOVERY";

    /**
     * Fair lock (true), so waiting threads get it roughly in arrival order. processReceipt holds
     * it for each receipt and every printer command holds it too, so a report, article clear or
     * recovery never overlaps a receipt.
     */
    private final ReentrantLock fiscalReceiptLock = new ReentrantLock(true);

    /**
     * Date extras for the date-range and detailed reports, in the form two digits, dot, two
     * digits, dot, four digits. The date-range report also accepts six plain digits. toPrinterDate
     * and toDetailedPrinterDate convert them.
     */
    public static final String EXTRA_REPORT_FROM_DATE = "report_from_date";

    public static final String EXTRA_REPORT_TO_DATE = "report_to_date";

    /**
     * Assigned by startTcpServer. Recovery and onDestroy stop it and set it back to null.
     */
    private TcpPrinterServer tcpServer;

    private MdnsPrinterAdvertiser mdnsPrinterAdvertiser;

    /**
     * itemMapping is loaded from itemMappingStore, and both are handed to the ReceiptProcessor.
     * executeClearArticles empties both once the printer's articles are deleted.
     */
    private FiscalItemMapping itemMapping;

    private FiscalItemMappingStore itemMappingStore;

    private ReceiptProcessor receiptProcessor;

    private ReceiptStore receiptStore;

    @Override
    public void onCreate() {
        // Order matters here. The channel must exist before the foreground notification is posted,
        // and the processor is built before the TCP server can deliver a payload, so the first
        // receipt does not hit the null-processor error.
        super.onCreate();

        createNotificationChannel();

        // Initial text only; saveStatus later rebuilds this notification with each status message.
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("CYLETRA Fiscal Printer")
                        .setContentText("Fiscal printer service is running")
                        .setSmallIcon(R.drawable.ic_cyletra_notification)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .build();

        // The three-argument startForeground passes the connected-device foreground type; this
        // overload exists from API 29.
        startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        );

        initializeFiscalProcessor();

        startTcpServer();

        startMdnsAdvertisement();
    }

    private void initializeFiscalProcessor() {
        // Creates fresh instances on each call, so when recovery calls this again the old mapping,
        // stores and processor are replaced rather than reused.
        itemMapping = new FiscalItemMapping();

        itemMappingStore =
                new FiscalItemMappingStore(getApplicationContext());

        // The mapping is filled from persisted data before the processor receives it, so the first
        // receipt already sees saved mappings.
        itemMappingStore.loadInto(itemMapping);

        receiptStore =
                new ReceiptStore(getApplicationContext());

        receiptProcessor = new ReceiptProcessor(
                getApplicationContext(),
                itemMapping,
                itemMappingStore,
                receiptStore
        );

        // The warm-up result only picks the status text. A false result does not stop onCreate
        // from starting the TCP server, so receipts can arrive while the printer is still missing.
        boolean printerReady =
                receiptProcessor.warmUpPrinterConnection();

        if (printerReady) {
            saveStatus("Mirivo printer ready");
        } else {
            saveStatus("Mirivo printer waiting for USB");
        }

    }

    private void startMdnsAdvertisement() {
        // The advertiser is created once and reused on any later call.
        if (mdnsPrinterAdvertiser == null) {
            mdnsPrinterAdvertiser =
                    new MdnsPrinterAdvertiser(getApplicationContext());
        }

        // The log line below records that a start was requested, not that registration succeeded.
        mdnsPrinterAdvertiser.start();

        Log.i(
                "CYLETRA_FISCAL_DEBUG",
                "mDNS printer advertisement requested: _pdl-datastream._tcp / 9100"
        );
    }

    private void startTcpServer() {
        // Returns early when a server is already running. Recovery sets tcpServer to null first so
        // this guard does not skip the restart.
        if (tcpServer != null && tcpServer.isRunning()) {
            return;
        }

        try {
            // The listener turns each connection, payload and server error into a status update.
            // Payloads go on to processReceipt, which answers the client through the Response
            // object.
            tcpServer = new TcpPrinterServer(
                    TcpPrinterServer.DEFAULT_PORT,
                    new TcpPrinterServer.Listener() {

                        @Override
                        public void onClientConnected(String remoteAddress) {
                            // Records that a POS client has connected at least once. The flag
                            // lives in the same fiscal_printer preferences file as the status.
                            getSharedPreferences(
                                    "fiscal_printer",
                                    MODE_PRIVATE
                            )
                                    .edit()
                                    .putBoolean("pos_connected_once", true)
                                    .apply();

                            saveStatus("POS CONNECTED: " + remoteAddress);
                        }

                        @Override
                        public void onDataReceived(
                                byte[] payload,
                                TcpPrinterServer.Response response
                        ) {
                            saveStatus("DATA RECEIVED: " + payload.length + " bytes");

                            // Builds a space-separated hex dump for the log; for example, the
                            // bytes 0x1B and -1 become "1B FF ". Masking with 0xff first turns the
                            // signed byte into 0 to 255.
                            StringBuilder hex = new StringBuilder();

                            for (byte b : payload) {
                                hex.append(String.format("%02X ", b & 0xff));
                            }

                            Log.i("CYLETRA_FISCAL_DEBUG", "PAYLOAD HEX: " + hex);

                            // The decoded string is only logged; processReceipt gets the raw
                            // bytes, not this string.
                            try {
                                String decoded =
                                        new String(payload, StandardCharsets.UTF_8);

                                Log.i(
                                        "CYLETRA_FISCAL_DEBUG",
                                        "========== RECEIPT PAYLOAD START =========="
                                );
                                Log.i("CYLETRA_FISCAL_DEBUG", decoded);
                                Log.i(
                                        "CYLETRA_FISCAL_DEBUG",
                                        "=========== RECEIPT PAYLOAD END ==========="
                                );
                            } catch (Exception e) {
                                Log.e(
                                        "CYLETRA_FISCAL_DEBUG",
                                        "Unable to decode receipt payload",
                                        e
                                );

                                // On a decoding failure the client gets an error and the payload
                                // never reaches the processor.
                                response.error(
                                        "Unable to decode receipt payload"
                                );

                                return;
                            }

                            // Reached only when the decoding above did not throw.
                            processReceipt(payload, response);
                        }

                        @Override
                        public void onClientDisconnected(String remoteAddress) {
                            Log.i(
                                    "CYLETRA_FISCAL_DEBUG",
                                    "POS TCP SESSION CLOSED (normal): " + remoteAddress
                            );
                        }

                        @Override
                        public void onError(Exception error) {
                            // Server-level errors only update the status; no Response is available
                            // here to answer a client.
                            saveStatus("SERVER ERROR: " + safeMessage(error));
                        }
                    }
            );

            // The listening status is set only after start() returns. Any exception from
            // construction or start falls into the catch and shows SERVER FAILED instead.
            tcpServer.start();
            saveStatus("LISTENING:9100");

        } catch (Exception e) {
            saveStatus("SERVER FAILED: " + safeMessage(e));
        }
    }

    private void processReceipt(
            byte[] payload,
            TcpPrinterServer.Response response
    ) {
        // lock() is called before the try, so the finally only unlocks a lock this thread holds.
        // The wait has no timeout, so a receipt waits as long as a running printer command takes.
        fiscalReceiptLock.lock();

        try {
            processReceiptLocked(payload, response);
        } finally {
            fiscalReceiptLock.unlock();
        }
    }

    /** Printer commands wait for the receipt in progress, as receipts wait for each other. */
    private Runnable holdingReceiptLock(Runnable command) {
        // The returned Runnable takes fiscalReceiptLock on whichever thread runs it and releases
        // it in finally, even when the command throws. The test, X, Z, date-range, detailed and
        // bill-language commands use it.
        return () -> {
            fiscalReceiptLock.lock();

            try {
                command.run();
            } finally {
                fiscalReceiptLock.unlock();
            }
        };
    }

    private void processReceiptLocked(
            byte[] payload,
            TcpPrinterServer.Response response
) {

        // Covers a payload that arrives while no processor exists. The client gets an error
        // instead of the call failing with a NullPointerException.
        if (receiptProcessor == null) {
            response.error("Fiscal processor is not initialized");
            return;
        }

        try {
            // The caller already holds fiscalReceiptLock, so process never overlaps another
            // receipt or a printer command.
            ReceiptProcessor.Result result =
                    receiptProcessor.process(payload);

            if (result == null) {
                saveStatus("FISCAL ERROR: Empty processor result");
                response.error("Empty fiscal processor result");
                return;
            }

            // Each status maps to one status text and one Response call. For example, a DUPLICATE
            // result with orderId "42" and billNo "7" shows "DUPLICATE: Order=42 Bill=7" and calls
            // response.duplicate().
            switch (result.getStatus()) {

                case SUCCESS:
                    saveStatus(
                            "FISCALIZED: "
                                    + receiptDescription(
                                    result.getReceipt()
                            )
                    );
                    response.success();
                    break;

                case DUPLICATE:
                    saveStatus(
                            "DUPLICATE: "
                                    + receiptDescription(
                                    result.getReceipt()
                            )
                    );
                    response.duplicate();
                    break;

                case NO_PLU:
                    saveStatus(
                            "NO_PLU: "
                                    + result.getArticle()
                    );
                    response.noPlu(
                            result.getArticle()
                    );
                    break;

                // Any other status reports the result's error through safeMessage, or the fixed
                // text when the result carries no error.
                default:
                    String error =
                            result.getError() == null
                                    ? "Fiscalization failed"
                                    : safeMessage(result.getError());

                    saveStatus("FISCAL ERROR: " + error);
                    response.error(error);
                    break;
            }

        } catch (Exception e) {
            // An exception thrown by process is answered as an error too, so the client does not
            // go without a response.
            saveStatus("FISCAL ERROR: " + safeMessage(e));
            response.error(safeMessage(e));
        }
    }

    /**
     * Null ids print as empty text: orderId "A1" with a null billNo gives "Order=A1 Bill=".
     */
    private String receiptDescription(FiscalReceipt receipt) {
        if (receipt == null) {
            return "unknown receipt";
        }

        return "Order=" +
                (
                        receipt.orderId == null
                                ? ""
                                : receipt.orderId
                ) +
                " Bill=" +
                (
                        receipt.billNo == null
                                ? ""
                                : receipt.billNo
                );
    }

    /**
     * Central status sink, called from the main thread and from command and listener threads. A
     * null message becomes "", which is stored and broadcast as is, while updateNotification swaps
     * it for the default line.
     */
    private void saveStatus(String message) {
        if (message == null) {
            message = "";
        }

        // apply() updates the preferences in memory at once and writes to disk in the background,
        // so this call does not block the receipt path.
        getSharedPreferences("fiscal_printer", MODE_PRIVATE)
                .edit()
                .putString(EXTRA_SERVICE_STATUS, message)
                .apply();

        Intent statusIntent =
                new Intent(ACTION_SERVICE_STATUS_CHANGED);

        // Limits delivery to receivers inside this app's package.
        statusIntent.setPackage(getPackageName());
        statusIntent.putExtra(EXTRA_SERVICE_STATUS, message);

        sendBroadcast(statusIntent);

        updateNotification(message);
    }

    private void updateNotification(String message) {
        // Blank or whitespace-only messages show the default running text instead of an empty
        // notification line.
        if (message == null || message.trim().isEmpty()) {
            message = "Fiscal printer service is running";
        }

        // Rebuilt with the same title, icon and flags as in onCreate, so the foreground
        // notification keeps its look. setOnlyAlertOnce keeps updates from alerting again.
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("CYLETRA Fiscal Printer")
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_cyletra_notification)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .build();

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);

        if (notificationManager != null) {
            notificationManager.notify(
                    NOTIFICATION_ID,
                    notification
            );
        }
    }

    /**
     * Never returns null. A null throwable gives "Unknown error", and a null or blank message
     * falls back to the class's simple name, for example "IllegalStateException".
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "Unknown error";
        }

        String message = throwable.getMessage();

        if (message == null || message.trim().isEmpty()) {
            return throwable.getClass().getSimpleName();
        }

        return message;
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing notification quiet. Creating a channel whose id already
        // exists does not create a duplicate.
        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL_ID,
                        "CYLETRA Fiscal Printer",
                        NotificationManager.IMPORTANCE_LOW
                );

        channel.setDescription(
                "CYLETRA fiscal printer service"
        );

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(
                    channel
            );
        }
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // onStartCommand runs on every startService call. These checks rebuild the processor or
        // server only when they are missing, so repeated commands do not reinitialize them.
        if (itemMapping == null || receiptProcessor == null) {
            initializeFiscalProcessor();
        }

        if (tcpServer == null || !tcpServer.isRunning()) {
            startTcpServer();
        }

        // The intent is null when the system restarts the service under START_STICKY; in that case
        // only the checks above run.
        if (intent != null) {
            String action = intent.getAction();

            // Each branch only logs and starts a worker thread, so onStartCommand returns without
            // waiting for the printer.
            if (ACTION_SERVICE_TEST_PRINTER.equals(action)) {
                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "SERVICE COMMAND: TEST PRINTER"
                );
                executeTestPrinter();

            } else if (ACTION_SERVICE_X_REPORT.equals(action)) {
                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "SERVICE COMMAND: X REPORT"
                );
                executeXReport();

            } else if (ACTION_SERVICE_Z_REPORT.equals(action)) {
                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "SERVICE COMMAND: Z REPORT"
                );
                executeZReport();
            }else if (ACTION_SERVICE_DATE_RANGE_REPORT.equals(action)) {

                // Extras may be missing. A null date is not checked here; it makes the date
                // conversion throw inside the worker, which reports it as a FISCAL ERROR status.
                String fromDate =
                        intent.getStringExtra(EXTRA_REPORT_FROM_DATE);

                String toDate =
                        intent.getStringExtra(EXTRA_REPORT_TO_DATE);

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "SERVICE COMMAND: DATE RANGE REPORT "
                                + fromDate
                                + " -> "
                                + toDate
                );

                executeDateRangeReport(
                        fromDate,
                        toDate
                );
            }
            else if (ACTION_SERVICE_DETAILED_REPORT.equals(action)) {

                String fromDate =
                        intent.getStringExtra(EXTRA_REPORT_FROM_DATE);

                String toDate =
                        intent.getStringExtra(EXTRA_REPORT_TO_DATE);

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "SERVICE COMMAND: DETAILED REPORT "
                                + fromDate
                                + " -> "
                                + toDate
                );

                executeDetailedReport(
                        fromDate,
                        toDate
                );
            }

            else if (ACTION_SERVICE_RECOVERY.equals(action)) {

            Log.i(
                    "CYLETRA_FISCAL_DEBUG",
                    "SERVICE COMMAND: FISCAL RECOVERY"
            );

            executeFiscalRecovery();

    }

            else if (ACTION_SERVICE_CLEAR_ARTICLES.equals(action)) {
                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "SERVICE COMMAND: CLEAR ARTICLES / PLU"
                );
                executeClearArticles();

            } else if (ACTION_SERVICE_BILL_LANGUAGE.equals(action)) {
                // Logged as an index because the extra is the string "0", "1" or "2", not a
                // language name.
                String language = intent.getStringExtra(EXTRA_BILL_LANGUAGE);

                Log.i("CYLETRA_FISCAL_DEBUG", "SERVICE COMMAND: BILL LANGUAGE index=" + language);

                executeBillLanguage(language);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    private void executeFiscalRecovery() {

        // Runs on its own named thread and holds fiscalReceiptLock through the whole rebuild, so
        // no receipt or printer command runs while the server and processor are replaced.
        new Thread(() -> {

            boolean lockAcquired = false;

            try {

                saveStatus(
                        "RECOVERY: waiting for active receipt..."
                );

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "FISCAL RECOVERY: waiting for fiscal receipt lock"
                );

                // Unlike the other commands, recovery waits at most 10 seconds. On a timeout it
                // gives up with RECOVERY BLOCKED rather than waiting indefinitely.
                lockAcquired =
                        fiscalReceiptLock.tryLock(
                                10,
                                TimeUnit.SECONDS
                        );

                if (!lockAcquired) {

                    saveStatus(
                            "RECOVERY BLOCKED: receipt still processing"
                    );

                    Log.w(
                            "CYLETRA_FISCAL_DEBUG",
                            "FISCAL RECOVERY BLOCKED: active receipt did not finish within 10 seconds"
                    );

                    return;
                }

                saveStatus(
                        "RECOVERY: restarting fiscal pipeline..."
                );

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "FISCAL RECOVERY: stopping TCP server"
                );

                // Stopping the server first means no new payloads arrive. Setting the field to
                // null lets startTcpServer's running check pass, so a new server is built.
                if (tcpServer != null) {

                    tcpServer.stop();

                    tcpServer = null;
                }

                if (receiptProcessor != null) {

                    // Closes the old processor's printer connection before
                    // initializeFiscalProcessor replaces the processor and warms up a new one.
                    receiptProcessor
                            .closePrinterConnection();
                }

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "FISCAL RECOVERY: rebuilding ReceiptProcessor"
                );

                // Recovery leaves mDNS advertising untouched; only the processor and the TCP
                // server are rebuilt.
                initializeFiscalProcessor();

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "FISCAL RECOVERY: restarting TCP server"
                );

                startTcpServer();

                saveStatus(
                        "FISCAL RECOVERY COMPLETE"
                );

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "FISCAL RECOVERY COMPLETE"
                );

            } catch (InterruptedException e) {

                // Restores the interrupt flag, which is cleared when tryLock throws
                // InterruptedException.
                Thread.currentThread().interrupt();

                saveStatus(
                        "RECOVERY FAILED: interrupted"
                );

                Log.e(
                        "CYLETRA_FISCAL_DEBUG",
                        "FISCAL RECOVERY INTERRUPTED",
                        e
                );

            } catch (Exception e) {

                saveStatus(
                        "RECOVERY FAILED: "
                                + safeMessage(e)
                );

                Log.e(
                        "CYLETRA_FISCAL_DEBUG",
                        "FISCAL RECOVERY FAILED",
                        e
                );

            } finally {

                // Unlocks only when tryLock succeeded, because unlocking a ReentrantLock that the
                // thread does not hold throws IllegalMonitorStateException.
                if (lockAcquired) {
                    fiscalReceiptLock.unlock();
                }
            }

        }, "Cyletra-Fiscal-Recovery")
                .start();

    }

    private void executeTestPrinter() {
        new Thread(holdingReceiptLock(() -> {
            try {
                // findMirivoPrinter returns null for a missing USB manager, a missing device or a
                // missing permission. All three cases show the same not-detected status, and only
                // its logs tell them apart.
                UsbDevice printerDevice = findMirivoPrinter();

                if (printerDevice == null) {
                    saveStatus("FISCAL ERROR: Mirivo printer not detected");
                    return;
                }

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "TEST PRINTER: " + printerDevice.getDeviceName()
                );

                // The test only opens and closes a connection. Reaching the ready status means
                // open succeeded, and try-with-resources closes the connection straight after.
                try (UsbFiscalConnection connection =
                             UsbFiscalConnection.open(
                                     getApplicationContext(),
                                     printerDevice
                             )) {

                    Log.i(
                            "CYLETRA_FISCAL_DEBUG",
                            "TEST PRINTER: USB/FMP10KOS connection OK"
                    );

                    saveStatus("Mirivo printer ready");
                }

            } catch (Exception e) {
                Log.e("CYLETRA_FISCAL_DEBUG", "TEST PRINTER FAILED", e);
                saveStatus("FISCAL ERROR: " + safeMessage(e));
            }
        })).start();
    }

    private void executeBillLanguage(String language) {
        new Thread(holdingReceiptLock(() -> {
            try {
                // Validated before any USB work, so null or any other string, such as "3", is
                // rejected without touching the printer.
                if (!"0".equals(language) && !"1".equals(language) && !"2".equals(language)) {
                    saveStatus("FISCAL ERROR: Invalid bill language");
                    return;
                }

                UsbDevice printerDevice = findMirivoPrinter();

                if (printerDevice == null) {
                    saveStatus("FISCAL ERROR: Mirivo printer not detected");
                    return;
                }

                try (UsbFiscalConnection connection =
                             UsbFiscalConnection.open(
                                     getApplicationContext(),
                                     printerDevice
                             )) {

                    FiscalPrinterManager printerManager =
                            new FiscalPrinterManager(connection.getPrinter());

                    // The index string is passed through unchanged; the name chosen below only
                    // feeds the status message.
                    printerManager.setReceiptLanguage(language);

                    String languageName;

                    // After validation, "2" is the only value left for the else branch.
                    if ("0".equals(language)) {
                        languageName = "English";
                    } else if ("1".equals(language)) {
                        languageName = "Albanian";
                    } else {
                        languageName = "Serbian";
                    }

                    saveStatus("BILL LANGUAGE SET: " + languageName);
                }

            } catch (Exception e) {
                Log.e("CYLETRA_FISCAL_DEBUG", "BILL LANGUAGE CHANGE FAILED", e);
                saveStatus("FISCAL ERROR: Bill Language - " + safeMessage(e));
            }
        })).start();
    }

    private void executeClearArticles() {
        new Thread(() -> {
            // Unlike holdingReceiptLock, this uses lockInterruptibly so an interrupt can cancel
            // the wait. lockAcquired is set only after the lock is taken, so the finally never
            // unlocks a lock this thread did not get.
            boolean lockAcquired = false;
            try {
                saveStatus("CLEAR ARTICLES: waiting for active fiscal operation...");
                fiscalReceiptLock.lockInterruptibly();
                lockAcquired = true;
                saveStatus("CLEAR ARTICLES: connecting to Mirivo...");
                UsbDevice printerDevice = findMirivoPrinter();

                if (printerDevice == null) {
                    saveStatus("FISCAL ERROR: Mirivo printer not detected");
                    return;
                }

                try (UsbFiscalConnection connection =
                             UsbFiscalConnection.open(getApplicationContext(), printerDevice)) {

                    FiscalPrinterManager printerManager =
                            new FiscalPrinterManager(connection.getPrinter());

                    Log.i("CYLETRA_FISCAL_DEBUG",
                            "CALLING MIRIVO COMMAND 107 VARIANT 4 VERSION 0 - DELETE ALL ARTICLES");
                    // Printer articles are deleted first. The local stores below are cleared only
                    // if this call returns normally, so a failure leaves them intact.
                    printerManager.clearAllArticles();

                    // The product-id, printer PLU and identity stores are emptied together, along
                    // with the persisted and in-memory item mappings.
                    new ProductIdPluStore(getApplicationContext()).clear();
                    new FiscalPrinterPluStore(getApplicationContext()).clear();
                    new ProductIdentityStore(getApplicationContext()).clear();

                    // The null checks cover a processor that was never initialized. itemMapping is
                    // the same instance the processor holds, so clearing it here empties the
                    // processor's view too.
                    if (itemMappingStore != null) {
                        itemMappingStore.clear();
                    }
                    if (itemMapping != null) {
                        itemMapping.clear();
                    }

                    saveStatus("ARTICLES / PLU CLEARED SUCCESSFULLY");
                    Log.i("CYLETRA_FISCAL_DEBUG", "MIRIVO ARTICLES / PLU CLEAR COMPLETED");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.w("CYLETRA_FISCAL_DEBUG", "CLEAR ARTICLES INTERRUPTED", e);
                saveStatus("CLEAR ARTICLES CANCELLED");
            } catch (Exception e) {
                Log.e("CYLETRA_FISCAL_DEBUG", "CLEAR ARTICLES FAILED - LOCAL MAPPINGS PRESERVED", e);
                saveStatus("FISCAL ERROR: Clear Articles - " + safeMessage(e));
            } finally {
                if (lockAcquired) {
                    fiscalReceiptLock.unlock();
                }
            }
        }).start();
    }

    private void executeXReport() {
        // Same pattern as the other report commands: a new thread waits on fiscalReceiptLock, then
        // opens a fresh USB connection for this one command and closes it through
        // try-with-resources.
        new Thread(holdingReceiptLock(() -> {
            try {
                saveStatus("PRINTING X REPORT...");

                UsbDevice printerDevice = findMirivoPrinter();

                if (printerDevice == null) {
                    saveStatus("FISCAL ERROR: Mirivo printer not detected");
                    return;
                }

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "X REPORT DEVICE: " + printerDevice.getDeviceName()
                );

                try (UsbFiscalConnection connection =
                             UsbFiscalConnection.open(getApplicationContext(), printerDevice)) {

                    FiscalPrinterManager printerManager =
                            new FiscalPrinterManager(connection.getPrinter());

                    Log.i("CYLETRA_FISCAL_DEBUG", "CALLING MIRIVO COMMAND 69 - X REPORT");

                    printerManager.printXReport();

                    Log.i("CYLETRA_FISCAL_DEBUG", "X REPORT COMMAND FINISHED");

                    saveStatus("X Report printed");
                }

            } catch (Exception e) {
                Log.e("CYLETRA_FISCAL_DEBUG", "X REPORT FAILED", e);
                saveStatus("FISCAL ERROR: X Report - " + safeMessage(e));
            }
        })).start();
    }

    private void executeDateRangeReport(String fromDate, String toDate) {
        new Thread(holdingReceiptLock(() -> {
            try {
                saveStatus("PRINTING DATE RANGE REPORT...");

                UsbDevice printerDevice = findMirivoPrinter();

                if (printerDevice == null) {
                    saveStatus("FISCAL ERROR: Mirivo printer not detected");
                    return;
                }

                // Dates are converted after the device check but before USB is opened, so a bad
                // date fails without a connection. The IllegalArgumentException reaches the catch
                // and shows as a Date range report error.
                String fromPrinterDate = toPrinterDate(fromDate);
                String toPrinterDate = toPrinterDate(toDate);

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "DATE RANGE: " + fromPrinterDate + " -> " + toPrinterDate
                );

                try (UsbFiscalConnection connection =
                             UsbFiscalConnection.open(getApplicationContext(), printerDevice)) {

                    FiscalPrinterManager printerManager =
                            new FiscalPrinterManager(connection.getPrinter());

                    Log.i("CYLETRA_FISCAL_DEBUG", "CALLING MIRIVO COMMAND 79 - DATE RANGE REPORT");

                    printerManager.printDateRangeReport(fromPrinterDate, toPrinterDate);

                    saveStatus("Date range report printed");
                }

            } catch (Exception e) {
                Log.e("CYLETRA_FISCAL_DEBUG", "DATE RANGE REPORT FAILED", e);
                saveStatus("FISCAL ERROR: Date range report - " + safeMessage(e));
            }
        })).start();
    }

    private void executeDetailedReport(String fromDate, String toDate) {
        new Thread(holdingReceiptLock(() -> {
            try {
                saveStatus("PRINTING DETAILED REPORT...");

                UsbDevice printerDevice = findMirivoPrinter();

                if (printerDevice == null) {
                    saveStatus("FISCAL ERROR: Mirivo printer not detected");
                    return;
                }

                // The detailed report accepts only the dotted form; a six-digit value that
                // toPrinterDate would take is rejected here.
                String from = toDetailedPrinterDate(fromDate);
                String to = toDetailedPrinterDate(toDate);

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "DETAILED REPORT DATE: " + from + " -> " + to
                );

                try (UsbFiscalConnection connection =
                             UsbFiscalConnection.open(
                                     getApplicationContext(),
                                     printerDevice
                             )) {

                    FiscalPrinterManager printerManager =
                            new FiscalPrinterManager(connection.getPrinter());

                    Log.i(
                            "CYLETRA_FISCAL_DEBUG",
                            "CALLING MIRIVO COMMAND 94 - DETAILED REPORT"
                    );

                    printerManager.printDetailedReport(from, to);

                    Log.i(
                            "CYLETRA_FISCAL_DEBUG",
                            "DETAILED REPORT COMMAND FINISHED"
                    );

                    saveStatus("Detailed report printed");
                }

            } catch (Exception e) {
                Log.e("CYLETRA_FISCAL_DEBUG", "DETAILED REPORT FAILED", e);
                saveStatus("FISCAL ERROR: Detailed report - " + safeMessage(e));
            }
        })).start();
    }

    /**
     * Trims the input, then requires two digits, dot, two digits, dot, four digits. It keeps the
     * first two groups and the last two digits of the four, so " 05.03.2024 " becomes "050324".
     */
    private String toDetailedPrinterDate(String date) {
        if (date == null) {
            throw new IllegalArgumentException("Date is empty");
        }

        String value = date.trim();

        if (!value.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) {
            throw new IllegalArgumentException(
                    "Invalid detailed report date: " + date
            );
        }

        return value.substring(0, 2)
                + value.substring(3, 5)
                + value.substring(8, 10);
    }

    /**
     * Same dotted conversion as toDetailedPrinterDate, but a value that is already six digits,
     * such as "050324", passes through unchanged. Anything else throws, including an empty string,
     * which matches neither pattern.
     */
    private String toPrinterDate(String date) {
        if (date == null) {
            throw new IllegalArgumentException("Date is empty");
        }

        String value = date.trim();

        if (value.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) {
            return value.substring(0, 2)
                    + value.substring(3, 5)
                    + value.substring(8, 10);
        }

        if (value.matches("\\d{6}")) {
            return value;
        }

        throw new IllegalArgumentException("Invalid date: " + date);
    }

    private void executeZReport() {
        // Mirrors executeXReport; only the manager call and the status texts differ.
        new Thread(holdingReceiptLock(() -> {
            try {
                saveStatus("PRINTING Z REPORT...");

                UsbDevice printerDevice = findMirivoPrinter();

                if (printerDevice == null) {
                    saveStatus("FISCAL ERROR: Mirivo printer not detected");
                    return;
                }

                Log.i(
                        "CYLETRA_FISCAL_DEBUG",
                        "Z REPORT DEVICE: " + printerDevice.getDeviceName()
                );

                try (UsbFiscalConnection connection =
                             UsbFiscalConnection.open(getApplicationContext(), printerDevice)) {

                    FiscalPrinterManager printerManager =
                            new FiscalPrinterManager(connection.getPrinter());

                    Log.i("CYLETRA_FISCAL_DEBUG", "CALLING MIRIVO COMMAND 69 - Z REPORT");

                    printerManager.printZReport();

                    Log.i("CYLETRA_FISCAL_DEBUG", "Z REPORT COMMAND FINISHED");

                    saveStatus("Z Report printed");
                }

            } catch (Exception e) {
                Log.e("CYLETRA_FISCAL_DEBUG", "Z REPORT FAILED", e);
                saveStatus("FISCAL ERROR: Z Report - " + safeMessage(e));
            }
        })).start();
    }

    /**
     * Looks the device up again on each call, so a printer that is plugged in or granted
     * permission later is found by the next command.
     */
    private UsbDevice findMirivoPrinter() {
        UsbManager usbManager =
                (UsbManager) getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            Log.e("CYLETRA_FISCAL_DEBUG", "USB MANAGER IS NULL");
            return null;
        }

        UsbDevice device =
                MirivoUsbFinder.find(usbManager);

        if (device == null) {
            Log.w("CYLETRA_FISCAL_DEBUG", "MIRIVO FP-700 NOT FOUND");
            return null;
        }

        Log.i(
                "CYLETRA_FISCAL_DEBUG",
                "MIRIVO PRINTER FOUND: " + MirivoUsbFinder.describe(device)
        );

        // Permission is checked here but never requested, so a device without it is treated as
        // absent.
        if (!usbManager.hasPermission(device)) {
            Log.w("CYLETRA_FISCAL_DEBUG", "MIRIVO FOUND BUT USB PERMISSION IS MISSING");
            return null;
        }

        return device;
    }

    @Override
    public void onDestroy() {
        // Shuts down in the reverse order of onCreate's startup: advertising, then the TCP server,
        // then the printer connection. receiptProcessor stays assigned, with its connection
        // closed.
        if (mdnsPrinterAdvertiser != null) {
            mdnsPrinterAdvertiser.stop();
            mdnsPrinterAdvertiser = null;
        }

        if (tcpServer != null) {
            tcpServer.stop();
            tcpServer = null;
        }

        if (receiptProcessor != null) {
            receiptProcessor.closePrinterConnection();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so commands arrive only as intents to
        // onStartCommand.
        return null;
    }
}
