/*
 * Binds a print service under Robolectric, runs one discovery session to collect the printers it
 * reports, then queues a one-copy job for the first printer and polls, idling the system, until
 * the service sets an end state or a minute passes. The inner Client is the callback binder
 * through which the service reads jobs, pulls the document bytes and reports state and status
 * text.
 */
package com.cyletra.fiscalprinter.host;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's print spooler, a host part (see README). It binds a print service as the
 * system does, runs a printer discovery session, queues a print job whose document holds the given
 * bytes and reports how the job ended, with the status text the service gave it.
 */
public final class PrintSpoolerStandIn {

    private final IPrintService service;
    private final List<PrinterInfo> printers = new ArrayList<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
    private final Map<PrintJobId, byte[]> documents = new HashMap<>();
    private final Map<PrintJobId, String> statuses = new HashMap<>();

    private PrintSpoolerStandIn(IPrintService service) {
        this.service = service;
    }

    /** Creates and binds the print service, then connects to it. */
    public static PrintSpoolerStandIn bind(Class<? extends PrintService> serviceClass) throws Exception {
        PrintService printService = Robolectric.setupService(serviceClass);
        PrintSpoolerStandIn spooler = new PrintSpoolerStandIn(
                IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE))));
        spooler.service.setClient(spooler.new Client());
        AndroidSystemStandIn.idle();
        return spooler;
    }

    /** Runs a discovery session and returns the printers that the service added. */
    public List<PrinterInfo> discover() throws Exception {
        printers.clear();
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(new ArrayList<>());
        AndroidSystemStandIn.idle();
        service.stopPrinterDiscovery();
        service.destroyPrinterDiscoverySession();
        AndroidSystemStandIn.idle();
        return new ArrayList<>(printers);
    }

    /**
     * Queues a job for the first discovered printer and waits up to a minute for its end. Returns
     * the end state and status, e.g. "COMPLETED: ...", "FAILED: ...".
     */
    public String print(String label, byte[] document) throws Exception {
        if (printers.isEmpty() && discover().isEmpty()) {
            return "FAILED: no printer";
        }
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(label);
        info.setPrinterId(printers.get(0).getId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(1);
        info.setDocumentInfo(new PrintDocumentInfo.Builder(label).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        synchronized (this) {
            jobs.put(info.getId(), info);
            documents.put(info.getId(), document);
        }
        service.onPrintJobQueued(new PrintJobInfo(info));
        long deadline = System.currentTimeMillis() + 60_000;
        int state;
        while (!isFinal(state = stateOf(info.getId())) && System.currentTimeMillis() < deadline) {
            AndroidSystemStandIn.idle();
            Thread.sleep(20);
        }
        String name = state == PrintJobInfo.STATE_COMPLETED ? "COMPLETED"
                : state == PrintJobInfo.STATE_FAILED ? "FAILED"
                : state == PrintJobInfo.STATE_CANCELED ? "CANCELED" : "NOT FINISHED";
        synchronized (this) {
            return name + ": " + statuses.get(info.getId());
        }
    }

    private synchronized int stateOf(PrintJobId id) {
        return jobs.get(id).getState();
    }

    private static boolean isFinal(int state) {
        return state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED
                || state == PrintJobInfo.STATE_CANCELED;
    }

    /** The spooler's side of the binder that the print service calls back on. */
    private final class Client extends IPrintServiceClient.Stub {

        @Override public List<PrintJobInfo> getPrintJobInfos() {
            synchronized (PrintSpoolerStandIn.this) {
                return new ArrayList<>(jobs.values());
            }
        }

        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) {
            synchronized (PrintSpoolerStandIn.this) {
                PrintJobInfo info = jobs.get(id);
                return info == null ? null : new PrintJobInfo(info);
            }
        }

        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
            synchronized (PrintSpoolerStandIn.this) {
                PrintJobInfo info = jobs.get(id);
                if (info == null || isFinal(info.getState())) return false;
                info.setState(state);
                if (error != null) statuses.put(id, error);
                return true;
            }
        }

        @Override public boolean setPrintJobTag(PrintJobId id, String tag) {
            synchronized (PrintSpoolerStandIn.this) {
                jobs.get(id).setTag(tag);
                return true;
            }
        }

        /**
         * Writes the whole document before returning: Robolectric's pipe is a file, so the
         * service's reads must find it complete.
         */
        @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                synchronized (PrintSpoolerStandIn.this) {
                    out.write(documents.get(id));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Unable to hand over the document", e);
            }
        }

        /**
         * Progress reports are dropped here, unlike Android's spooler, which records them on the
         * job.
         */
        @Override public void setProgress(PrintJobId id, float progress) {
        }

        @Override public void setStatus(PrintJobId id, CharSequence status) {
            synchronized (PrintSpoolerStandIn.this) {
                statuses.put(id, String.valueOf(status));
            }
        }

        /**
         * A status given as a string resource is ignored here, unlike Android's spooler, which
         * keeps it on the job, so only plain status text reaches the result of print.
         */
        @Override public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
        }

        @Override public void onPrintersAdded(ParceledListSlice printers) {
            for (Object printer : printers.getList()) {
                PrintSpoolerStandIn.this.printers.add((PrinterInfo) printer);
            }
        }

        @Override public void onPrintersRemoved(ParceledListSlice printerIds) {
            for (Object id : printerIds.getList()) {
                PrintSpoolerStandIn.this.printers.removeIf(p -> p.getId().equals((PrinterId) id));
            }
        }

        @Override public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    }
}
