/*
 * Presents one fiscal printer to the Android print framework and turns each queued print job into
 * a fiscal receipt. A connect-time setup builds the item mapping, its store, the receipt store and
 * a ReceiptProcessor that share them. Each job's document bytes are copied to a file, read back
 * whole and passed to ReceiptProcessor.process, whose status decides whether the job is completed
 * or failed. The processor is shared state, built once, and built again on the next job if
 * connect-time setup threw. The nested discovery session offers the single printer.
 */
package com.cyletra.fiscalprinter.service;

import android.os.ParcelFileDescriptor;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.cyletra.fiscalprinter.fiscal.FiscalItemMapping;
import com.cyletra.fiscalprinter.fiscal.FiscalItemMappingStore;
import com.cyletra.fiscalprinter.fiscal.ReceiptProcessor;
import com.cyletra.fiscalprinter.fiscal.ReceiptStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class CyletraFiscalPrintService extends PrintService {

    /**
     * Shared with the nested discovery session, so all log lines from the service and session
     * carry the same tag.
     */
    private static final String TAG = "CyletraFiscalPrintService";
    /**
     * Used both as the local id passed to generatePrinterId and as the display name, so every
     * discovery session reports the same printer id.
     */
    public static final String PRINTER_NAME = "CYLETRA Fiscal Printer";

    /**
     * These four fields are assigned only in initializeReceiptProcessor; a null receiptProcessor
     * means setup has not finished.
     */
    private FiscalItemMapping itemMapping;
    private FiscalItemMappingStore itemMappingStore;
    private ReceiptStore receiptStore;
    private ReceiptProcessor receiptProcessor;

    @Override
    public void onConnected() {
        super.onConnected();

        Log.i(TAG, "=============================================");
        Log.i(TAG, "CYLETRA FISCAL PRINT SERVICE CONNECTED");

        // A setup failure is only logged, so the service stays connected and processPrintJob tries
        // setup again for the next job.
        try {
            initializeReceiptProcessor();
            Log.i(TAG, "RECEIPT PROCESSOR INITIALIZED");
        } catch (Throwable t) {
            Log.e(TAG, "RECEIPT PROCESSOR INITIALIZATION FAILED", t);
        }

        Log.i(TAG, "=============================================");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "CYLETRA FISCAL PRINT SERVICE DISCONNECTED");
        super.onDisconnected();
    }

    /**
     * Runs from onConnected and from job processing, so it is synchronized, and it returns early
     * once a processor exists.
     */
    private synchronized void initializeReceiptProcessor() {
        if (receiptProcessor != null) {
            return;
        }

        Log.i(TAG, "INITIALIZING FISCAL COMPONENTS");

        // A new mapping and store are created on every attempt, so a retry after a failed attempt
        // does not reuse objects from that attempt.
        itemMapping = new FiscalItemMapping();
        itemMappingStore = new FiscalItemMappingStore(getApplicationContext());

        // Load failures do not stop setup; the processor is built with whatever loadInto left in
        // the mapping.
        try {
            itemMappingStore.loadInto(itemMapping);
            Log.i(TAG, "FISCAL ITEM MAPPINGS LOADED");
        } catch (Throwable t) {
            Log.w(TAG, "UNABLE TO LOAD FISCAL ITEM MAPPINGS", t);
        }

        // If this constructor or the ReceiptProcessor constructor throws, receiptProcessor stays
        // null and the whole setup is repeated on the next job.
        receiptStore = new ReceiptStore(getApplicationContext());

        receiptProcessor = new ReceiptProcessor(
                getApplicationContext(),
                itemMapping,
                itemMappingStore,
                receiptStore
        );

        Log.i(TAG, "RECEIPT PROCESSOR READY");
    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.i(TAG, "CREATING PRINTER DISCOVERY SESSION");
        return new FiscalDiscoverySession(this);
    }

    @Override
    public void onPrintJobQueued(PrintJob printJob) {
        if (printJob == null) {
            Log.e(TAG, "PRINT JOB IS NULL");
            return;
        }

        Log.i(TAG, "=============================================");
        Log.i(TAG, "PRINT JOB QUEUED");
        Log.i(TAG, "PRINT JOB ID: " + printJob.getId());
        Log.i(TAG, "PRINT JOB INFO: " + printJob.getInfo());

        // PrintJob and PrintDocument may only be used on the main thread, where this callback runs.
        processPrintJob(printJob);
    }

    @Override
    public void onRequestCancelPrintJob(PrintJob printJob) {
        if (printJob == null) {
            return;
        }

        Log.i(TAG, "PRINT JOB CANCEL REQUESTED: " + printJob.getId());

        try {
            // Only jobs still queued or started are cancelled; calling cancel on a completed or
            // failed job is avoided.
            if (printJob.isQueued() || printJob.isStarted()) {
                printJob.cancel();
                Log.i(TAG, "PRINT JOB CANCELLED");
            }
        } catch (Throwable t) {
            Log.e(TAG, "PRINT JOB CANCEL ERROR", t);
        }
    }

    /**
     * Copies the job data to disk, fiscalizes it and ends the job with complete() or fail(); the
     * streams opened here are closed in the finally block on every path.
     */
    private void processPrintJob(PrintJob printJob) {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            // A job cancelled before it is processed is no longer queued and is skipped.
            if (!printJob.isQueued()) {
                Log.w(TAG, "PRINT JOB IS NOT QUEUED");
                return;
            }

            // Moves the job to the started state before any status text or final complete/fail
            // call.
            printJob.start();
            printJob.setStatus("Reading print job...");

            PrintDocument printDocument = printJob.getDocument();

            if (printDocument == null) {
                throw new IOException("Print document is null");
            }

            // Each getData() call opens a new pipe, so it is requested only once
            ParcelFileDescriptor parcelFileDescriptor = printDocument.getData();

            if (parcelFileDescriptor == null) {
                throw new IOException("Print document has no data");
            }

            in = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);

            // A fixed file name, so each job overwrites the previous one and only the latest job's
            // raw bytes are kept.
            File rawFile = new File(getExternalFilesDir(null), "last_print_job.bin");

            Log.i(TAG, "PRINT JOB FILE: " + rawFile.getAbsolutePath());

            out = new FileOutputStream(rawFile);

            byte[] buffer = new byte[8192];
            int totalBytesRead = 0;
            int read;

            // Holds up to the first 256 bytes of the job for the log line below.
            byte[] firstBytes = new byte[256];
            int firstBytesLength = 0;

            while ((read = in.read(buffer)) != -1) {
                // A zero-length read carries no data, so it is skipped without touching the
                // counters.
                if (read <= 0) {
                    continue;
                }

                out.write(buffer, 0, read);

                // With chunks of 200 and then 8192 bytes, the first copies 200, the second copies
                // min(8192, 56) = 56, and later chunks copy nothing.
                if (firstBytesLength < firstBytes.length) {
                    int copyLength = Math.min(read, firstBytes.length - firstBytesLength);
                    System.arraycopy(buffer, 0, firstBytes, firstBytesLength, copyLength);
                    firstBytesLength += copyLength;
                }

                totalBytesRead += read;
            }

            // Flushed so the bytes are written before readRawFile opens the same file through a
            // second stream.
            out.flush();

            Log.i(TAG, "=============================================");
            Log.i(TAG, "MANUAL PRINT RAW DATA RECEIVED");
            Log.i(TAG, "PRINT JOB SIZE: " + totalBytesRead + " bytes");
            Log.i(TAG, "PRINT JOB FIRST BYTES: " + toHex(firstBytes, firstBytesLength));
            Log.i(TAG, "PRINT JOB FILE EXISTS: " + rawFile.exists());

            if (rawFile.exists()) {
                Log.i(TAG, "PRINT JOB FILE LENGTH: " + rawFile.length() + " bytes");
            }

            printJob.setStatus("Fiscalizing " + totalBytesRead + " bytes...");

            // Lazy retry for the case where onConnected setup failed or has not yet produced a
            // processor.
            if (receiptProcessor == null) {
                Log.i(TAG, "RECEIPT PROCESSOR NULL - INITIALIZING");
                initializeReceiptProcessor();
            }

            if (receiptProcessor == null) {
                throw new IllegalStateException("ReceiptProcessor is not initialized");
            }

            Log.i(TAG, "SENDING RAW MANUAL PRINT DATA TO RECEIPT PROCESSOR");

            // The processor receives the bytes read back from the saved file, not the original
            // stream, so the file on disk is exactly what was fiscalized.
            ReceiptProcessor.Result result = receiptProcessor.process(readRawFile(rawFile));

            if (result == null) {
                throw new IllegalStateException("ReceiptProcessor returned null");
            }

            ReceiptProcessor.Result.Status status = result.getStatus();

            Log.i(TAG, "RECEIPT PROCESSOR RESULT: " + status);

            // SUCCESS and DUPLICATE both complete the job; only the status text differs, so a
            // reprint of an already fiscalized receipt is not reported as an error.
            if (status == ReceiptProcessor.Result.Status.SUCCESS) {
                Log.i(TAG, "=============================================");
                Log.i(TAG, "MANUAL FISCAL RECEIPT SUCCESS");
                if (result.getReceipt() != null) {
                    Log.i(TAG, "ORDER ID: " + safe(result.getReceipt().orderId));
                    Log.i(TAG, "BILL NO: " + safe(result.getReceipt().billNo));
                    Log.i(TAG, "TOTAL: " + safe(result.getReceipt().total));
                }

                printJob.setStatus("Fiscal receipt printed successfully");
                printJob.complete();

                Log.i(TAG, "PRINT JOB COMPLETED");
                Log.i(TAG, "=============================================");
            } else if (status == ReceiptProcessor.Result.Status.DUPLICATE) {
                Log.w(TAG, "MANUAL PRINT DUPLICATE RECEIPT");

                printJob.setStatus("Receipt already fiscalized");
                printJob.complete();

                Log.i(TAG, "DUPLICATE PRINT JOB COMPLETED");
            } else if (status == ReceiptProcessor.Result.Status.NO_PLU) {
                // The article is appended only when it is non-blank, giving for example "No PLU
                // for article: 1234"; otherwise the bare message is used.
                String article = result.getArticle();
                String message = "No PLU for article";
                if (article != null && !article.trim().isEmpty()) {
                    message += ": " + article;
                }

                Log.e(TAG, message);
                printJob.fail(message);
            } else if (status == ReceiptProcessor.Result.Status.ERROR) {
                Exception error = result.getError();
                String message = "Fiscal printing failed";
                if (error != null) {
                    message += ": " + shortMessage(error);
                }

                Log.e(TAG, message, error);
                printJob.fail(message);
            } else {
                printJob.fail("Unknown fiscal result: " + status);
            }
        } catch (Throwable t) {
            Log.e(TAG, "=============================================");
            Log.e(TAG, "MANUAL FISCAL PRINT FAILED", t);
            Log.e(TAG, "=============================================");
            // fail is wrapped because it may itself throw, and that must not escape the callback.
            try {
                printJob.fail(shortMessage(t));
            } catch (Throwable ignored) {
            }
        } finally {
            // Closing the AutoCloseInputStream also closes the ParcelFileDescriptor it wraps.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads the whole file into one array sized from its length; a zero-byte job is rejected here
     * as empty, and the size check keeps the cast to int below from overflowing.
     */
    private byte[] readRawFile(File rawFile) throws IOException {
        if (rawFile == null) {
            throw new IOException("Raw print file is null");
        }

        if (!rawFile.exists()) {
            throw new IOException("Raw print file does not exist");
        }

        long fileLength = rawFile.length();

        if (fileLength <= 0) {
            throw new IOException("Raw print file is empty");
        }

        if (fileLength > Integer.MAX_VALUE) {
            throw new IOException("Raw print file is too large");
        }

        FileInputStream in = new FileInputStream(rawFile);

        try {
            byte[] data = new byte[(int) fileLength];

            int totalRead = 0;

            // Repeats because read may return fewer bytes than requested; the loop ends when the
            // array is full or the stream ends.
            while (totalRead < data.length) {
                int read = in.read(data, totalRead, data.length - totalRead);

                if (read == -1) {
                    break;
                }

                if (read > 0) {
                    totalRead += read;
                }
            }

            // A short count means the file ended before its reported length, so partial data is
            // never returned.
            if (totalRead != data.length) {
                throw new IOException("Incomplete print data: " + totalRead + "/" + data.length + " bytes");
            }

            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Formats bytes as space-separated two-digit uppercase hex, e.g. {0x1B, 0x40} gives "1B 40"; a
     * null array or non-positive length gives "(empty)".
     */
    private static String toHex(byte[] data, int length) {
        if (data == null || length <= 0) {
            return "(empty)";
        }

        StringBuilder sb = new StringBuilder();
        // Clamps to the array size so a length larger than the array cannot index past its end.
        int max = Math.min(length, data.length);

        for (int i = 0; i < max; i++) {
            if (i > 0) {
                sb.append(' ');
            }

            // Masking with 0xFF turns a negative byte such as -1 into 255, printed as "FF" instead
            // of a sign-extended value.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }

        return sb.toString();
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank, e.g.
     * "NullPointerException", so the job failure text is never empty.
     */
    private static String shortMessage(Throwable throwable) {
        if (throwable == null) {
            return "Unknown error";
        }

        String message = throwable.getMessage();

        if (message == null || message.trim().isEmpty()) {
            return throwable.getClass().getSimpleName();
        }

        return message;
    }

    /**
     * Maps null to an empty string so the log lines show nothing instead of "null".
     */
    private static String safe(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Keeps a reference to the service because generatePrinterId is a service method.
     */
    private static final class FiscalDiscoverySession extends PrinterDiscoverySession {

        private final CyletraFiscalPrintService service;

        FiscalDiscoverySession(CyletraFiscalPrintService service) {
            this.service = service;
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            Log.i(TAG, "PRINTER DISCOVERY STARTED");

            // Same local id on every discovery, so the framework sees the same PrinterId across
            // sessions.
            PrinterId printerId = service.generatePrinterId(PRINTER_NAME);

            PrinterInfo printerInfo = new PrinterInfo.Builder(
                    printerId,
                    PRINTER_NAME,
                    PrinterInfo.STATUS_IDLE
            ).build();

            // Only one printer is ever added; no other printers are reported or removed by this
            // session.
            addPrinters(Collections.singletonList(printerInfo));

            Log.i(TAG, "CYLETRA FISCAL PRINTER ADDED");
        }

        @Override
        public void onStopPrinterDiscovery() {
            Log.i(TAG, "PRINTER DISCOVERY STOPPED");
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            Log.i(TAG, "PRINTER STATE TRACKING STARTED: " + printerId);
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            Log.i(TAG, "PRINTER STATE TRACKING STOPPED: " + printerId);
        }

        @Override
        public void onDestroy() {
            Log.i(TAG, "PRINTER DISCOVERY SESSION DESTROYED");
        }
    }
}
