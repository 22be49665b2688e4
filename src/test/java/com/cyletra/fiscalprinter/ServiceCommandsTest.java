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

@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        AndroidSystemStandIn.stopAll();
    }

    private MainActivity launchWithPrinter() {
        MirivoPrinterStandIn.attach(app, true);
        return AppUnderTest.launch();
    }

    private int mappedArticles() {
        FiscalItemMapping mapping = new FiscalItemMapping();
        new FiscalItemMappingStore(app).loadInto(mapping);
        return new ProductIdPluStore(app).getAll().size() + mapping.getAll().size();
    }

    @Test
    public void testPrinterOpensTheConnection() throws Exception {
        MainActivity activity = launchWithPrinter();
        AppUnderTest.tapAndExpect(activity, "TEST PRINTER", "Mirivo printer ready");
    }

    @Test
    public void xReportPrintsTheDayAndKeepsIt() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        MainActivity activity = AppUnderTest.launch();
        AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00"));
        AppUnderTest.tapAndExpect(activity, "X REPORT", "X Report printed");
        AppUnderTest.tapAndExpect(activity, "X REPORT", "X Report printed");
        List<String> lines = printer.printedLines();
        assertEquals("X REPORT  RECEIPTS 1  TOTAL 5.00", lines.get(lines.size() - 2));
    }

    @Test
    public void zReportPrintsTheDayAndClearsIt() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        MainActivity activity = AppUnderTest.launch();
        AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00"));
        AppUnderTest.tapAndExpect(activity, "Z REPORT", "Z Report printed");
        AppUnderTest.tapAndExpect(activity, "X REPORT", "X Report printed");
        List<String> lines = printer.printedLines();
        assertTrue(lines.contains("Z REPORT 1  RECEIPTS 1  TOTAL 5.00"));
        assertEquals("X REPORT  RECEIPTS 0  TOTAL 0.00", lines.get(lines.size() - 1));
    }

    @Test
    public void dateRangeReportSendsBothDatesAsDdMmYy() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        MainActivity activity = AppUnderTest.launch();
        Screen.type(activity, "From date (dd.MM.yyyy) 01.12.2026");
        Screen.type(activity, "To date (dd.MM.yyyy) 17.12.2026");
        AppUnderTest.tapAndExpect(activity, "DATE RANGE REPORT", "Date range report printed");
        assertEquals(Arrays.asList("FISCAL MEMORY REPORT  01.12.2026 - 17.12.2026"), printer.printedLines());
    }

    @Test
    public void detailedReportSendsBothDatesAsDdMmYy() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        MainActivity activity = AppUnderTest.launch();
        Screen.type(activity, "From date (dd.MM.yyyy) 05.11.2026");
        Screen.type(activity, "To date (dd.MM.yyyy) 17.12.2026");
        AppUnderTest.tapAndExpect(activity, "DETAILED REPORT", "Detailed report printed");
        assertEquals(Arrays.asList("DETAILED FISCAL MEMORY REPORT  05.11.2026 - 17.12.2026"), printer.printedLines());
    }

    @Test
    public void billLanguageButtonsSetEachLanguage() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        MainActivity activity = AppUnderTest.launch();
        for (String language : Arrays.asList("Albanian", "Serbian", "English")) {
            AppUnderTest.tapAndExpect(activity, "BILL LANGUAGE: " + language, "BILL LANGUAGE SET: " + language);
        }
        assertEquals(Arrays.asList("RECEIPT LANGUAGE: Albanian", "RECEIPT LANGUAGE: Serbian", "RECEIPT LANGUAGE: English"),
                printer.printedLines());
    }

    @Test
    public void clearArticlesAfterZReportEmptiesPrinterAndLocalMappings() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        MainActivity activity = AppUnderTest.launch();
        AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00"));
        AppUnderTest.tapAndExpect(activity, "Z REPORT", "Z Report printed");
        AppUnderTest.tapAndExpect(activity, "CLEAR ARTICLES / PLU", "ARTICLES / PLU CLEARED SUCCESSFULLY");
        assertEquals(0, printer.programmedArticles());
        assertEquals(0, mappedArticles());
    }

    @Test
    public void fiscalRecoveryRestartsThePipelineAndReceiptsStillWork() throws Exception {
        MainActivity activity = launchWithPrinter();
        AppUnderTest.tapAndExpect(activity, "FISCAL RECOVERY", "FISCAL RECOVERY COMPLETE");
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00")));
    }

    @Test
    public void commandsAnswerWithTheirOwnErrors() throws Exception {
        MainActivity activity = AppUnderTest.launch();
        AppUnderTest.tapAndExpect(activity, "X REPORT", "FISCAL ERROR: Mirivo printer not detected");

        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        Screen.type(activity, "From date (dd.MM.yyyy) 2026-12-01");
        Screen.type(activity, "To date (dd.MM.yyyy) 17.12.2026");
        AppUnderTest.tapAndExpect(activity, "DATE RANGE REPORT", "FISCAL ERROR: Date range report - Invalid date: 2026-12-01");

        AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00"));
        AppUnderTest.tapAndExpect(activity, "CLEAR ARTICLES / PLU", "FISCAL ERROR: Clear Articles - MIRIVO CLEAR ARTICLES FAILED");
        assertEquals(1, printer.programmedArticles());
        assertEquals(2, mappedArticles());
    }
}
