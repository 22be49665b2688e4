/*
 * Turns a raw print payload into plain text: PDF documents are read through PDFBox's text
 * stripper, and any other bytes go to EscPosTextExtractor.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;

import com.cyletra.fiscalprinter.fiscal.EscPosTextExtractor;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayInputStream;

public final class PrintPayloadTextExtractor {
    private PrintPayloadTextExtractor() {}

    public static String extract(Context context, byte[] data) throws Exception {
        if (data == null || data.length == 0) throw new IllegalArgumentException("Print payload is empty.");

        // Leading whitespace bytes, read as unsigned values, are skipped before checking for the
        // "%PDF" header.
        int start = 0;
        while (start < data.length && Character.isWhitespace((char) (data[start] & 0xff))) start++;
        boolean pdf = start + 4 <= data.length
                && data[start] == '%'
                && data[start + 1] == 'P'
                && data[start + 2] == 'D'
                && data[start + 3] == 'F';

        if (pdf) {
            // PDFBox on Android needs its resource loader initialised before loading; it runs on
            // each PDF call.
            PDFBoxResourceLoader.init(context.getApplicationContext());
            // try-with-resources closes the document even when text extraction throws.
            try (PDDocument document = PDDocument.load(new ByteArrayInputStream(data))) {
                PDFTextStripper stripper = new PDFTextStripper();
                return stripper.getText(document);
            }
        }
        return EscPosTextExtractor.extract(data);
    }
}
