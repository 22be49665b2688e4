package com.cyletra.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.print.PrinterInfo;

import com.cyletra.fiscalprinter.host.AndroidSystemStandIn;
import com.cyletra.fiscalprinter.host.MirivoPrinterStandIn;
import com.cyletra.fiscalprinter.host.PrintSpoolerStandIn;
import com.cyletra.fiscalprinter.service.CyletraFiscalPrintService;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        AndroidSystemStandIn.stopAll();
    }

    @Test
    public void printJobWithAReceiptPdfIsFiscalizedAndAnEmptyOneFails() throws Exception {
        MirivoPrinterStandIn printer = MirivoPrinterStandIn.attach(app, true);
        PrintSpoolerStandIn spooler = PrintSpoolerStandIn.bind(CyletraFiscalPrintService.class);
        List<PrinterInfo> printers = spooler.discover();
        assertEquals(1, printers.size());
        assertEquals("CYLETRA Fiscal Printer", printers.get(0).getName());

        byte[] pdf = receiptPdf("Bill No. 2001", "Order ID P1", "Name Num(x) Price Subtotal", "----------------",
                "Pizza  2  15,00", "----------------", "Total Amount 15,00", "Card 15,00");
        assertEquals("COMPLETED: Fiscal receipt printed successfully", spooler.print("receipt.pdf", pdf));
        assertTrue(printer.printedLines().contains("Pizza  2 x 7.50  15.00 E"));
        assertEquals("COMPLETED: Receipt already fiscalized", spooler.print("receipt.pdf", pdf));

        assertEquals("FAILED: Raw print file is empty", spooler.print("empty.pdf", new byte[0]));
    }

    private byte[] receiptPdf(String... lines) throws Exception {
        PDFBoxResourceLoader.init(app);
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.COURIER, 11);
                content.setLeading(14);
                content.newLineAtOffset(40, 740);
                for (String line : lines) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
