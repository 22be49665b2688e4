/*
 * Checks that the extractor drops ESC/POS command bytes together with their parameters and keeps
 * the printable text. The test helper builds input from UTF-8 strings and single bytes given as
 * ints or chars.
 */
package com.cyletra.fiscalprinter.fiscal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class EscPosTextExtractorTest {

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            else out.write(part instanceof Character ? (Character) part : (Integer) part);
        }
        return out.toByteArray();
    }

    @Test
    public void commandsAndTheirParametersAreDroppedAndTextKept() {
        byte[] data = bytes(0x1B, '@', 0x1B, 'a', 1, 0x1B, '!', 0x38, "Bill No. 7\r\n",
                0x1D, '!', 0x11, "Order ID 9", 0x1C, 'C', 'A', "\r",
                0x1B, 'p', 0, 0x3C, 0xFF, "Burger  1  5,00 \u20AC\n",
                0x1D, 'k', 73, 3, 'A', 'B', 'C', 0x1D, 'k', 4, '1', '2', 0, "Tax\tfree\n",
                0x1D, 'V', 66, 'Z', 0x1D, 'V', 1, 0);
        // "\r\n" and the lone "\r" become "\n". The euro sign, the tab, the barcode data and the
        // trailing newline disappear, while the space before the euro sign stays.
        assertEquals("Bill No. 7\nOrder ID 9\nBurger  1  5,00 \nTaxfree", EscPosTextExtractor.extract(data));
    }

    @Test
    public void emptyInputOrOnlyCommandsGiveNoText() {
        assertEquals("", EscPosTextExtractor.extract(new byte[0]));
        // A command cut off before its parameter, as GS V is here, gives empty text rather than an
        // error.
        assertEquals("", EscPosTextExtractor.extract(bytes(0x1B, '@', 0x1D, 'V')));
    }
}
