package com.cyletra.fiscalprinter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.usb.UsbManager;

import com.cyletra.fiscalprinter.fiscal.FiscalPrinterManager;
import com.cyletra.fiscalprinter.fiscal.ProductIdPluStore;
import com.cyletra.fiscalprinter.host.AndroidSystemStandIn;
import com.cyletra.fiscalprinter.host.MirivoPrinterStandIn;
import com.cyletra.fiscalprinter.usb.MirivoUsbFinder;
import com.cyletra.fiscalprinter.usb.UsbFiscalConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A PLU is reused only when the printer's record still has the article's name, price and tax group. */
@RunWith(RobolectricTestRunner.class)
public class PluReuseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        AndroidSystemStandIn.stopAll();
    }

    /** Someone at the counter closes the day and reprograms a PLU on the printer itself. */
    private void reprogram(String plu, String taxGroup, String price, String name) throws Exception {
        try (UsbFiscalConnection connection = UsbFiscalConnection.open(app,
                MirivoUsbFinder.find(app.getSystemService(UsbManager.class)))) {
            FiscalPrinterManager manager = new FiscalPrinterManager(connection.getPrinter());
            manager.printZReport();
            manager.programPlu(taxGroup, plu, "1", price, "", "100", name);
        }
    }

    @Test
    public void pluIsReusedOnlyWhileThePrinterRecordMatches() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        AppUnderTest.launch();
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00")));
        assertEquals(1, printer.programmedArticles());

        reprogram("1", "E", "6.00", "Burger");
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A2", "Burger  1  5,00")));
        assertEquals("other price", 2, printer.programmedArticles());

        reprogram("2", "E", "5.00", "Burger XL");
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A3", "Burger  1  5,00")));
        assertEquals("other name", 3, printer.programmedArticles());

        reprogram("3", "D", "5.00", "Burger");
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A4", "Burger  1  5,00")));
        assertEquals("other tax group", 4, printer.programmedArticles());

        new ProductIdPluStore(app).clear();
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A5", "Burger  1  5,00")));
        assertEquals("found on the printer", 4, printer.programmedArticles());
        assertEquals("4", new ProductIdPluStore(app).getAll().values().iterator().next());
    }
}
