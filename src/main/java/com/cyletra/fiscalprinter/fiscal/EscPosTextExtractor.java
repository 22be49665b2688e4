/*
 * Turns a raw printer byte stream into plain receipt text in one pass from the start. Line-ending
 * bytes become '\n'. An ESC, GS or FS byte hands the position to a matching skip method, which
 * returns the index just past that command and its parameters. NUL bytes are dropped, and of the
 * other bytes only printable ASCII is kept. Each skip method clamps its result to the array
 * length, so a command cut off at the end of the buffer ends the scan instead of reading past it.
 */
package com.cyletra.fiscalprinter.fiscal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Removes ESC/POS control commands and keeps only readable receipt text.
 */
public final class EscPosTextExtractor {

    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private static final int FS = 0x1C;

    private static final int NUL = 0x00;
    private static final int LF = 0x0A;
    private static final int CR = 0x0D;

    private EscPosTextExtractor() {}

    /**
     * Null or empty input gives "" without scanning.
     */
    public static String extract(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;

        // Every branch must move i forward, by one or to the index a skip method returns, or the
        // loop would not end. Each skip method returns at least index + 1, and a truncated command
        // returns data.length.
        while (i < data.length) {
            int b = data[i] & 0xFF;

            if (b == LF) {
                text.write('\n');
                i++;
                continue;
            }

            // A CR directly followed by LF is dropped, so the pair gives one newline when the LF
            // is handled on the next pass. A lone CR, for example the last byte, becomes a newline
            // itself.
            if (b == CR) {
                if (i + 1 < data.length && (data[i + 1] & 0xFF) == LF) {
                    i++;
                    continue;
                }
                text.write('\n');
                i++;
                continue;
            }

            if (b == ESC) {
                i = skipEscCommand(data, i);
                continue;
            }

            if (b == GS) {
                i = skipGsCommand(data, i);
                continue;
            }

            if (b == FS) {
                i = skipFsCommand(data, i);
                continue;
            }

            if (b == NUL) {
                i++;
                continue;
            }

            // Bytes above 0x7E are dropped, including every byte of a multi-byte character, and so
            // are the remaining control bytes. The UTF-8 decoding below therefore only ever sees
            // ASCII and '\n'.
            if (isPrintableByte(b)) {
                text.write(b);
            }

            i++;
        }

        return cleanText(new String(text.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * Known codes take fixed lengths: two bytes for ESC @ and ESC 2, three for commands with one
     * parameter, and five for ESC p with its three parameters. For example, ESC a 1 at index 10
     * returns 13. An unknown code skips only ESC and the code byte, so any parameters it has are
     * then handled as ordinary bytes.
     */
    private static int skipEscCommand(byte[] data, int index) {
        int length = data.length;

        if (index + 1 >= length) {
            return length;
        }

        int command = data[index + 1] & 0xFF;

        switch (command) {
            case '@':
                // Init.
                return Math.min(index + 2, length);

            case '2':
                // Default line spacing.
                return Math.min(index + 2, length);

            case '3':
                // Line spacing n.
                return Math.min(index + 3, length);

            case 't':
                // Code page selection.
                return Math.min(index + 3, length);

            case '!':
                // Select print mode.
                return Math.min(index + 3, length);

            case 'E':
                // Bold on/off.
                return Math.min(index + 3, length);

            case 'J':
                // Print/feed paper.
                return Math.min(index + 3, length);

            case 'd':
                // Feed n lines.
                return Math.min(index + 3, length);

            case 'a':
                // Justification.
                return Math.min(index + 3, length);

            case 'M':
                // Character font.
                return Math.min(index + 3, length);

            case 'p':
                // Pulse / cash drawer.
                return Math.min(index + 5, length);

            default:
                return Math.min(index + 2, length);
        }
    }

    /**
     * Same scheme for GS commands. Barcode and cut commands vary in length, so each has its own
     * method.
     */
    private static int skipGsCommand(byte[] data, int index) {
        int length = data.length;

        if (index + 1 >= length) {
            return length;
        }

        int command = data[index + 1] & 0xFF;

        switch (command) {
            case '!':
                // Character size n.
                return Math.min(index + 3, length);

            case 'B':
                // Reverse print.
                return Math.min(index + 3, length);

            case 'H':
                // HRI print position.
                return Math.min(index + 3, length);

            case 'h':
                // Barcode height.
                return Math.min(index + 3, length);

            case 'w':
                // Barcode width.
                return Math.min(index + 3, length);

            case 'f':
                // HRI font.
                return Math.min(index + 3, length);

            case 'k':
                // Barcode print.
                return skipGsBarcodeCommand(data, index);

            case 'V':
                // Paper cut/feed.
                return skipGsCutCommand(data, index);

            default:
                return Math.min(index + 2, length);
        }
    }

    /**
     * Example: GS V 66 3 at index 0 returns 4, and GS V 0 returns 3. Any other mode is skipped as
     * three bytes.
     */
    private static int skipGsCutCommand(byte[] data, int index) {
        int length = data.length;

        // GS V m
        // GS V m n
        if (index + 2 >= length) {
            return length;
        }

        int mode = data[index + 2] & 0xFF;

        // Common non-parameter modes.
        if (mode == 0 || mode == 1) {
            return Math.min(index + 3, length);
        }

        // Modes with one parameter: GS V 65 n / GS V 66 n
        if (mode == 65 || mode == 66) {
            return Math.min(index + 4, length);
        }

        // Fallback: skip GS V m.
        return Math.min(index + 3, length);
    }

    /**
     * Modes up to 0x20 carry data ended by NUL, and the result is the index after that NUL, or
     * data.length if none follows. Higher modes give the data length in the byte after the mode.
     * For example, GS k 73 5 at index 0 returns 0 + 4 + 5 = 9, clamped to data.length when the
     * data is shorter.
     */
    private static int skipGsBarcodeCommand(byte[] data, int index) {
        int length = data.length;

        // GS k m ...
        if (index + 2 >= length) {
            return length;
        }

        int mode = data[index + 2] & 0xFF;

        // NUL-terminated form: GS k m d1...dk NUL
        if (mode <= 0x20) {
            int i = index + 3;

            while (i < length) {
                if ((data[i] & 0xFF) == NUL) {
                    return i + 1;
                }
                i++;
            }

            return length;
        }

        // Length-prefixed form: GS k m n d1...dn
        if (index + 3 >= length) {
            return length;
        }

        int encodedLength = data[index + 3] & 0xFF;
        return Math.min(index + 4 + encodedLength, length);
    }

    /**
     * FS . and FS & have no parameter, FS C and FS ! skip one parameter byte, and unknown codes
     * skip two bytes.
     */
    private static int skipFsCommand(byte[] data, int index) {
        int length = data.length;

        if (index + 1 >= length) {
            return length;
        }

        int command = data[index + 1] & 0xFF;

        switch (command) {
            case '.':
                return Math.min(index + 2, length);

            case '&':
                return Math.min(index + 2, length);

            case 'C':
                // Select code page: FS C n
                return Math.min(index + 3, length);

            case '!':
                // Character font: FS ! n
                return Math.min(index + 3, length);

            default:
                return Math.min(index + 2, length);
        }
    }

    private static boolean isPrintableByte(int b) {
        return b >= 0x20 && b <= 0x7E;
    }

    /**
     * trim removes leading and trailing whitespace, including blank lines left by feed bytes at
     * the start or end of the receipt.
     */
    private static String cleanText(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        String value = input;

        value = value.replace("\r\n", "\n");
        value = value.replace("\r", "\n");
        value = value.replace("\0", "");

        return value.trim();
    }
}
