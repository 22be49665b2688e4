package com.cyletra.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyletra.fiscalprinter.host.AndroidSystemStandIn;
import com.cyletra.fiscalprinter.host.MirivoPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosReceiptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MirivoPrinterStandIn printer;

    @Before
    public void startApp() {
        printer = MirivoPrinterStandIn.attach(app, true);
        AppUnderTest.launch();
    }

    @After
    public void stopServices() {
        AndroidSystemStandIn.stopAll();
    }

    @Test
    public void receiptIsFiscalizedOnceAndAgainIsADuplicateUnlessItHasNoOrderId() throws Exception {
        byte[] receipt = AppUnderTest.receipt("A1", "Burger  1  5,00", "Cola  2  4,00");
        assertEquals("SUCCESS", AppUnderTest.sendToPos(receipt));
        List<String> sale = Arrays.asList("FISCAL RECEIPT 1", "Burger  1 x 5.00  5.00 E", "Cola  2 x 2.00  4.00 E",
                "PAYMENT P  9.00", "TOTAL  9.00", "*** FISCAL RECEIPT 1 CLOSED ***");
        assertEquals(sale, printer.printedLines());

        assertEquals("DUPLICATE", AppUnderTest.sendToPos(receipt));
        assertEquals(sale, printer.printedLines());

        byte[] withoutOrderId = AppUnderTest.receipt("", "Water  1  1,00");
        assertEquals("SUCCESS", AppUnderTest.sendToPos(withoutOrderId));
        assertEquals("SUCCESS", AppUnderTest.sendToPos(withoutOrderId));
        assertTrue(printer.printedLines().contains("*** FISCAL RECEIPT 3 CLOSED ***"));
    }

    @Test
    public void knownArticleReusesItsPluAndANewOneIsProgrammed() throws Exception {
        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A1", "Burger  1  5,00")));
        assertEquals(1, printer.programmedArticles());

        assertEquals("SUCCESS", AppUnderTest.sendToPos(AppUnderTest.receipt("A2", "Burger  1  5,00", "Fries  1  2,50")));
        assertEquals(2, printer.programmedArticles());
        assertTrue(printer.printedLines().contains("Fries  1 x 2.50  2.50 E"));
    }

    @Test
    public void receiptWithoutItemsOrWithoutPrinterIsAnError() throws Exception {
        assertEquals("ERROR:Receipt contains no items", AppUnderTest.sendToPos("Order ID A3\nThank you\n".getBytes()));

        printer.detach();
        assertEquals("ERROR:Mirivo fiscal printer is not detected or USB permission is missing",
                AppUnderTest.sendToPos(AppUnderTest.receipt("A4", "Burger  1  5,00")));
        assertTrue(printer.printedLines().isEmpty());
    }

    @Test
    public void statusRequestIsAnsweredAndDrawerPulseIgnoredInOneSession() throws Exception {
        try (Socket socket = new Socket("localhost", 9100)) {
            socket.setSoTimeout(30_000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(new byte[]{0x10, 0x04, 0x04});
            assertEquals(0x12, in.read());
            out.write(new byte[]{0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF});
            Thread.sleep(2000);
            assertEquals(0, in.available());

            out.write(AppUnderTest.receipt("A5", "Burger  1  5,00"));
            assertEquals("SUCCESS", AppUnderTest.readLine(in));
        }
    }
}
