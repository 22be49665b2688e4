package com.mirivo.fiscalprinter.kos;

import com.mirivo.fiscalprinter.FiscalResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Mirivo FMP10KOS printer library, which cannot be had (see README): only the
 * members that the app calls. Each command is framed onto the printer's output stream and the
 * printer's reply frame is read back from its input stream.
 *
 * <pre>
 * Frame, both ways:  0x01 | LEN | SEQ | CMD | DATA | BCC | 0x03
 *   LEN   4 ASCII hex digits: the number of bytes of SEQ, CMD and DATA
 *   SEQ   one byte, 0x20 to 0x7F, counted up by the host; the reply repeats it
 *   CMD   3 ASCII decimal digits, e.g. "053"
 *   DATA  UTF-8 fields separated by TAB (0x09). A reply's first field starts with its error
 *         code: "P" passed, anything else failed (a text may follow in the next field).
 *   BCC   4 ASCII hex digits: the sum of the bytes from LEN to the end of DATA, modulo 0x10000
 *
 * Commands:
 *   048 open receipt (operator, password, till)    058 sale (sign, PLU, quantity, price)
 *   053 payment (mode, amount) -> paidCode, outputAmount        056 close receipt
 *   060 cancel the open receipt     066 receipt language (reserved, 0..2)
 *   069 daily report (type: 0 Z, 2 X; ...)         076 fiscal receipt status -> open 0/1
 *   079 fiscal memory report (from, to: DDMMYY)    094 detailed report (type, from, to)
 *   090 greeting -> model                          107 articles: "I", "F1", "N", "R&lt;PLU&gt;",
 *       "X1" (first free PLU), "DA" (delete all), "P" + fields (program a PLU)
 * </pre>
 */
public class FMP10KOS {

    private static final int START = 0x01;
    private static final int END = 0x03;
    private static final String SEPARATOR = "\t";

    private final InputStream input;
    private final OutputStream output;
    private int sequence = 0x1F;

    /** Greets the printer, so a line on which no printer answers fails here. */
    public FMP10KOS(InputStream input, OutputStream output) throws IOException {
        this.input = input;
        this.output = output;
        execute(90);
    }

    /**
     * Asks the printer whether a fiscal receipt is left open and cancels it. Returns true when
     * there was one to cancel.
     */
    public boolean checkAndResolve() throws IOException {
        String[] status = execute(76);
        if (status.length < 2 || !"1".equals(status[1])) {
            return false;
        }
        execute(60);
        return true;
    }

    public void command48Variant0Version0(String operator, String password, String till) throws IOException {
        execute(48, operator, password, till);
    }

    public void command58Variant0Version1(String sign, String plu, String quantity, String price) throws IOException {
        execute(58, sign, plu, quantity, price);
    }

    public FiscalResponse command53Variant0Version0(String mode, String amount) throws IOException {
        return response(exchange(53, mode, amount), "errorCode", "paidCode", "outputAmount");
    }

    public void command56Variant0Version0() throws IOException {
        execute(56);
    }

    public void command69Variant0Version0(String reportType, String clearOperators, String reserved) throws IOException {
        execute(69, reportType, clearOperators, reserved);
    }

    public void command79Variant0Version0(String fromDate, String toDate) throws IOException {
        execute(79, fromDate, toDate);
    }

    public void command94Variant0Version0(String reportType, String fromDate, String toDate) throws IOException {
        execute(94, reportType, fromDate, toDate);
    }

    public FiscalResponse command66Variant0Version0(String reserved, String language) throws IOException {
        return response(exchange(66, reserved, language), "errorCode");
    }

    public FiscalResponse command107Variant1Version1(String taxGroup, String plu, String group, String price,
            String replace, String quantity, String name1, String name2, String name3) throws IOException {
        return response(exchange(107, "P", taxGroup, plu, group, price, replace, quantity, name1, name2, name3),
                "errorCode");
    }

    /** Sends data as it is and returns the reply's data text, its fields joined by TAB. */
    public String customCommand(int command, String data) throws IOException {
        return String.join(SEPARATOR, exchange(command, data));
    }

    /** The streams belong to the USB connection, which closes them. */
    public void close() {
    }

    /** Sends a command whose reply carries nothing more than success: anything but P fails. */
    private String[] execute(int command, String... fields) throws IOException {
        String[] reply = exchange(command, fields);
        if (!reply[0].startsWith("P")) {
            throw new IOException("Mirivo command " + command + " failed: " + String.join(" ", reply));
        }
        return reply;
    }

    private static FiscalResponse response(String[] reply, String... names) {
        FiscalResponse response = new FiscalResponse(names.length);
        for (int i = 0; i < names.length && i < reply.length; i++) {
            response.put(names[i], reply[i]);
        }
        return response;
    }

    private synchronized String[] exchange(int command, String... fields) throws IOException {
        sequence = sequence >= 0x7F ? 0x20 : sequence + 1;
        String body = (char) sequence + String.format("%03d", command) + String.join(SEPARATOR, nonNull(fields));
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        String length = String.format("%04X", bodyBytes.length);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(START);
        frame.write(length.getBytes(StandardCharsets.US_ASCII));
        frame.write(bodyBytes);
        frame.write(String.format("%04X", checksum(frame.toByteArray(), 1)).getBytes(StandardCharsets.US_ASCII));
        frame.write(END);
        output.write(frame.toByteArray());
        output.flush();

        return readReply(command);
    }

    private String[] readReply(int command) throws IOException {
        int b;
        do {
            b = readByte();
        } while (b != START);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(START);
        byte[] length = readBytes(4);
        frame.write(length);
        byte[] body = readBytes(Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16));
        frame.write(body);
        int expected = checksum(frame.toByteArray(), 1);
        int actual = Integer.parseInt(new String(readBytes(4), StandardCharsets.US_ASCII), 16);
        if (actual != expected || readByte() != END) {
            throw new IOException("Mirivo reply to command " + command + " is corrupt");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.length() < 4 || text.charAt(0) != sequence
                || Integer.parseInt(text.substring(1, 4)) != command) {
            throw new IOException("Mirivo reply does not answer command " + command);
        }
        return text.substring(4).split(SEPARATOR, -1);
    }

    private byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) readByte();
        }
        return bytes;
    }

    private int readByte() throws IOException {
        int b = input.read();
        if (b < 0) {
            throw new IOException("Mirivo printer closed the line");
        }
        return b;
    }

    private static int checksum(byte[] bytes, int from) {
        int sum = 0;
        for (int i = from; i < bytes.length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    private static String[] nonNull(String[] fields) {
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i] == null ? "" : fields[i];
        }
        return values;
    }
}
