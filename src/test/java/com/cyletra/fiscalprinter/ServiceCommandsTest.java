package com.cyletra.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyletra.fiscalprinter.fiscal.FiscalItemMapping;
import com.cyletra.fiscalprinter.fiscal.FiscalItemMappingStore;
import com.cyletra.fiscalprinter.fiscal.ProductIdPluStore;
import com.cyletra.fiscalprinter.host.AndroidSystemStandIn;
import com.cyletra.fiscalprinter.host.MirivoPrinterStandIn;
import com.cyletra.fiscalprinter.host.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Each button of the start screen, run by the service on the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds whichever printer was attached last; commandsAnswerWithTheirOwnErrors replaces it
     * halfway through.
     */
    private MirivoPrinterStandIn printer;

    /**
     * stopAll calls onDestroy on every running service and empties the registry, so no service
     * state carries over between tests.
     */
    @After
    public void stopServices() {
        AndroidSystemStandIn.stopAll();
    }

    private MainActivity launchWithPrinter() {
        // Passing true grants the app USB permission; the error test attaches with false to get
        // the not-detected status.
        printer = MirivoPrinterStandIn.attach(app, true);
        return AppUnderTest.launch();
    }

    /** The start screen after one receipt of 5.00 was fiscalized today. */
    private MainActivity launchAfterOneSale() throws Exception {
        MainActivity activity = launchWithPrinter();
        // The sale gives the day 1 receipt and a total of 5.00, which the report tests expect to
        // see printed.
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00")));
        return activity;
    }

    /**
     * fromEnd counts back from the last line: 0 is the last line and 1 the one before it. A daily
     * report prints its summary and then one line per sold PLU. After one sale, lastPrinted(1) is
     * therefore the summary and lastPrinted(0) the Burger line.
     */
    private String lastPrinted(int fromEnd) {
        List<String> lines = printer.printedLines();
        return lines.get(lines.size() - 1 - fromEnd);
    }

    /**
     * Counts what the stores have saved, not what a running service holds in memory. The result is
     * the sum of both stores, so tests compare the total rather than either store alone.
     */
    private int mappedArticles() {
        FiscalItemMapping mapping = new FiscalItemMapping();
        new FiscalItemMappingStore(app).loadInto(mapping);
        return new ProductIdPluStore(app).getAll().size() + mapping.getAll().size();
    }

    /** Fills both date fields, taps the report and returns what the printer printed. */
    private List<String> reportFor(String from, String to, String button, String expectedStatus) throws Exception {
        // Each call attaches a new printer with nothing printed yet, so the returned list holds
        // only what this one report printed.
        MainActivity activity = launchWithPrinter();
        Screen.type(activity, "From date (dd.MM.yyyy) " + from);
        Screen.type(activity, "To date (dd.MM.yyyy) " + to);
        AppUnderTest.tapAndExpect(activity, button, expectedStatus);
        return printer.printedLines();
    }

    @Test
    public void testPrinterOpensTheConnection() throws Exception {
        AppUnderTest.tapAndExpect(launchWithPrinter(), "TEST PRINTER", "Mirivo printer ready");
    }

    @Test
    public void xReportPrintsTheDayAndKeepsIt() throws Exception {
        MainActivity activity = launchAfterOneSale();
        AppUnderTest.tapAndExpect(activity, "X REPORT", "X Report printed");
        AppUnderTest.tapAndExpect(activity, "X REPORT", "X Report printed");
        assertEquals("X REPORT  RECEIPTS 1  TOTAL 5.00", lastPrinted(1));
    }

    @Test
    public void zReportPrintsTheDayAndClearsIt() throws Exception {
        MainActivity activity = launchAfterOneSale();
        AppUnderTest.tapAndExpect(activity, "Z REPORT", "Z Report printed");
        // The Z report numbered 1 prints the day, then zeroes the receipt count, the total and
        // each article's sales.
        assertEquals("Z REPORT 1  RECEIPTS 1  TOTAL 5.00", lastPrinted(1));
        AppUnderTest.tapAndExpect(activity, "X REPORT", "X Report printed");
        // The summary is now the last line, lastPrinted(0), because no article has sales left to
        // list after it.
        assertEquals("X REPORT  RECEIPTS 0  TOTAL 0.00", lastPrinted(0));
    }

    @Test
    public void zReportWaitsForTheReceiptInProgress() throws Exception {
        MainActivity activity = launchWithPrinter();
        CountDownLatch opened = new CountDownLatch(1);
        // The printer calls this consumer from inside its synchronized receive, so the sending
        // thread is held at the moment the receipt opens. wait releases the printer's monitor, so
        // the Z request can reach the printer during the hold.
        printer.printTo(line -> {
            // Only the receipt's opening line starts the hold; its later lines pass straight
            // through.
            if (!line.startsWith("FISCAL RECEIPT")) return;
            opened.countDown();
            // The open receipt waits 2 s, leaving the printer free for other connections meanwhile.
            long end = System.currentTimeMillis() + 2000;
            synchronized (printer) {
                try {
                    // receive calls notifyAll on every write, so wait can return early; the loop
                    // waits again until the full 2 s have passed.
                    for (long left; (left = end - System.currentTimeMillis()) > 0; ) printer.wait(left);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag ends the hold early but leaves the interruption
                    // visible to the POS thread.
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The sale runs on its own thread so the test thread can tap Z while the receipt is open.
        // The FutureTask hands the sale's status, or its exception, to pos.get().
        FutureTask<String> pos = new FutureTask<>(() -> AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00")));
        new Thread(pos).start();
        // Tapping only after the receipt line appears makes sure the Z request falls inside the
        // open receipt; 20 s bounds a hang.
        assertTrue(opened.await(20, TimeUnit.SECONDS));
        AppUnderTest.tapAndExpect(activity, "Z REPORT", "Z Report printed");
        assertEquals("SUCCESS", pos.get());
        assertEquals("Z REPORT 1  RECEIPTS 1  TOTAL 5.00", lastPrinted(1));
    }

    @Test
    public void dateRangeReportSendsBothDatesAsDdMmYy() throws Exception {
        assertEquals(Arrays.asList("FISCAL MEMORY REPORT  01.12.2026 - 17.12.2026"),
                reportFor("01.12.2026", "17.12.2026", "DATE RANGE REPORT", "Date range report printed"));
    }

    @Test
    public void detailedReportSendsBothDatesAsDdMmYy() throws Exception {
        assertEquals(Arrays.asList("DETAILED FISCAL MEMORY REPORT  05.11.2026 - 17.12.2026"),
                reportFor("05.11.2026", "17.12.2026", "DETAILED REPORT", "Detailed report printed"));
    }

    @Test
    public void billLanguageButtonsSetEachLanguage() throws Exception {
        MainActivity activity = launchWithPrinter();
        for (String language : Arrays.asList("Albanian", "Serbian", "English")) {
            AppUnderTest.tapAndExpect(activity, "BILL LANGUAGE: " + language, "BILL LANGUAGE SET: " + language);
            assertEquals("RECEIPT LANGUAGE: " + language, lastPrinted(0));
        }
    }

    @Test
    public void clearArticlesAfterZReportEmptiesPrinterAndLocalMappings() throws Exception {
        MainActivity activity = launchAfterOneSale();
        AppUnderTest.tapAndExpect(activity, "Z REPORT", "Z Report printed");
        AppUnderTest.tapAndExpect(activity, "CLEAR ARTICLES / PLU", "ARTICLES / PLU CLEARED SUCCESSFULLY");
        assertEquals(0, printer.programmedArticles());
        assertEquals(0, mappedArticles());
    }

    @Test
    public void fiscalRecoveryRestartsThePipelineAndReceiptsStillWork() throws Exception {
        AppUnderTest.tapAndExpect(launchWithPrinter(), "FISCAL RECOVERY", "FISCAL RECOVERY COMPLETE");
        // A sale succeeding after recovery shows the service can still open, sell, pay and close a
        // receipt.
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00")));
    }

    @Test
    public void commandsAnswerWithTheirOwnErrors() throws Exception {
        // The returned printer is not kept, and without permission the X report fails before
        // anything is printed.
        MirivoPrinterStandIn.attach(app, false);
        MainActivity activity = AppUnderTest.launch();
        AppUnderTest.tapAndExpect(activity, "X REPORT", "FISCAL ERROR: Mirivo printer not detected");

        printer = MirivoPrinterStandIn.attach(app, true);
        Screen.type(activity, "From date (dd.MM.yyyy) 2026-12-01");
        Screen.type(activity, "To date (dd.MM.yyyy) 17.12.2026");
        AppUnderTest.tapAndExpect(activity, "DATE RANGE REPORT", "FISCAL ERROR: Date range report - Invalid date: 2026-12-01");

        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00")));
        AppUnderTest.tapAndExpect(activity, "CLEAR ARTICLES / PLU", "FISCAL ERROR: Clear Articles - MIRIVO CLEAR ARTICLES FAILED");
        assertEquals(1, printer.programmedArticles());
        assertEquals(2, mappedArticles());
        assertTrue(printer.printedLines().contains("*** FISCAL RECEIPT 1 CLOSED ***"));
    }
}
