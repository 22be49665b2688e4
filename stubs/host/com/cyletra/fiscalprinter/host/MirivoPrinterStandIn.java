package com.cyletra.fiscalprinter.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the Mirivo fiscal printer, a device (see README). It is attached through
 * Robolectric's USB as VID 0xFFF0 / PID 0x0100 with a CDC control interface and a data interface
 * with bulk IN and OUT endpoints; {@link ShadowPrinterUsbConnection} carries the bulk transfers.
 * It speaks the frame layout written at the top of the FMP10KOS stand-in and answers every
 * command from what it keeps: its articles and their sales since the last Z report, the open
 * receipt, its daily totals and its receipt language. What it prints it writes as plain lines.
 */
public final class MirivoPrinterStandIn {

    public static final int VENDOR_ID = 0xFFF0;
    public static final int PRODUCT_ID = 0x0100;
    private static final int MAX_PLU = 6800;
    private static final String[] LANGUAGES = {"English", "Albanian", "Serbian"};
    private static final Map<String, MirivoPrinterStandIn> ATTACHED = new ConcurrentHashMap<>();

    /** One programmed article and its sales since the last Z report. */
    private static final class Article {
        final String taxGroup, group, name;
        final BigDecimal price;
        String available;
        BigDecimal sold = BigDecimal.ZERO, turnover = BigDecimal.ZERO;

        Article(String taxGroup, String group, BigDecimal price, String available, String name) {
            this.taxGroup = taxGroup; this.group = group; this.price = price; this.available = available; this.name = name;
        }
    }

    /** The open fiscal receipt: its sales (PLU, quantity, amount) and what was paid. */
    private static final class Receipt {
        final int number;
        final List<Object[]> sales = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO;

        Receipt(int number) { this.number = number; }
    }

    private final UsbDevice device;
    private final UsbManager usbManager;
    private final TreeMap<Integer, Article> articles = new TreeMap<>();
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
    private volatile Consumer<String> paper = line -> { };
    private Receipt receipt;
    private int scanCursor, receiptNumber, zNumber = 1, receiptsToday;
    private BigDecimal dailyTotal = BigDecimal.ZERO;
    private String language = "0";

    private MirivoPrinterStandIn(UsbDevice device, UsbManager usbManager) {
        this.device = device;
        this.usbManager = usbManager;
    }

    /** Plugs the printer into the host's USB, with or without the app's permission to use it. */
    public static MirivoPrinterStandIn attach(Context context, boolean permission) {
        UsbEndpoint notify = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{notify});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "Mirivo", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "Mirivo", "FMP-10KS", "1.00", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return "MIRIVO-0001";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        MirivoPrinterStandIn printer = new MirivoPrinterStandIn(device, usbManager);
        ATTACHED.put(device.getDeviceName(), printer);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return printer;
    }

    /** The printer on the line of the given device, or null once it is detached. */
    static MirivoPrinterStandIn on(UsbDevice device) {
        return device == null ? null : ATTACHED.get(device.getDeviceName());
    }

    public void detach() {
        ATTACHED.remove(device.getDeviceName());
        shadowOf(usbManager).removeUsbDevice(device);
    }

    /** Where printed lines go as well as into {@link #printedLines()}, e.g. the host's stdout. */
    public void printTo(Consumer<String> paper) {
        this.paper = paper;
    }

    public List<String> printedLines() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    public synchronized int programmedArticles() {
        return articles.size();
    }

    /** Bulk OUT: the host's bytes; each whole frame is answered at once. */
    synchronized int receive(byte[] buffer, int offset, int length) {
        incoming.write(buffer, offset, length);
        byte[] bytes = incoming.toByteArray();
        int start = 0;
        while (true) {
            while (start < bytes.length && bytes[start] != 0x01) start++;
            if (bytes.length - start < 5) break;
            int size = Integer.parseInt(ascii(bytes, start + 1, 4), 16);
            int end = start + 5 + size + 4;
            if (bytes.length <= end) break;
            String body = new String(bytes, start + 5, size, StandardCharsets.UTF_8);
            if (checksum(bytes, start + 1, start + 5 + size) == Integer.parseInt(ascii(bytes, start + 5 + size, 4), 16)
                    && bytes[end] == 0x03) {
                int command = Integer.parseInt(body.substring(1, 4));
                reply(body.substring(0, 4), answer(command, body.substring(4).split("\t", -1)));
            }
            start = end + 1;
        }
        incoming.reset();
        incoming.write(bytes, start, bytes.length - start);
        notifyAll();
        return length;
    }

    /** Bulk IN: waits up to the timeout for reply bytes; -1 when none come. */
    synchronized int send(byte[] buffer, int offset, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (outgoing.size() == 0) {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) return -1;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        byte[] bytes = outgoing.toByteArray();
        int n = Math.min(length, bytes.length);
        System.arraycopy(bytes, 0, buffer, offset, n);
        outgoing.reset();
        outgoing.write(bytes, n, bytes.length - n);
        return n;
    }

    private void reply(String sequenceAndCommand, String data) {
        byte[] body = (sequenceAndCommand + data).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x01);
        frame.writeBytes(String.format("%04X", body.length).getBytes(StandardCharsets.US_ASCII));
        frame.writeBytes(body);
        byte[] sum = String.format("%04X", checksum(frame.toByteArray(), 1, frame.size())).getBytes(StandardCharsets.US_ASCII);
        frame.writeBytes(sum);
        frame.write(0x03);
        outgoing.writeBytes(frame.toByteArray());
    }

    private String answer(int command, String[] f) {
        try {
            switch (command) {
                case 90: return "P\tFMP-10KS";
                case 76: return receipt == null ? "P\t0\t0\t0.00" : "P\t1\t" + receipt.sales.size() + "\t" + money(receipt.total);
                case 60: return cancelReceipt();
                case 48: return openReceipt();
                case 58: return sell(f);
                case 53: return pay(f);
                case 56: return closeReceipt();
                case 69: return dailyReport(f[0]);
                case 79: return memoryReport("FISCAL MEMORY REPORT", f[0], f[1]);
                case 94: return memoryReport("DETAILED FISCAL MEMORY REPORT", f[1], f[2]);
                case 66: return setLanguage(f[1]);
                case 107: return articles(f);
                default: return "F\tUnknown command " + command;
            }
        } catch (RuntimeException e) {
            return "F\tBad request: " + e.getMessage();
        }
    }

    private String cancelReceipt() {
        if (receipt == null) return "F\tNo open receipt";
        print("*** RECEIPT " + receipt.number + " CANCELLED ***");
        receipt = null;
        return "P";
    }

    private String openReceipt() {
        if (receipt != null) return "F\tA fiscal receipt is already open";
        receipt = new Receipt(++receiptNumber);
        print("FISCAL RECEIPT " + receipt.number);
        return "P\t" + receipt.number;
    }

    private String sell(String[] f) {
        if (receipt == null) return "F\tNo open receipt";
        Article article = articles.get(Integer.parseInt(f[1]));
        if (article == null) return "F\tUnknown PLU " + f[1];
        BigDecimal quantity = new BigDecimal(f[2]);
        BigDecimal price = f[3].isEmpty() ? article.price : new BigDecimal(f[3]);
        BigDecimal amount = quantity.multiply(price).setScale(2, RoundingMode.HALF_UP);
        receipt.sales.add(new Object[]{f[1], quantity, amount});
        receipt.total = receipt.total.add(amount);
        print(article.name + "  " + quantity.stripTrailingZeros().toPlainString() + " x " + money(price) + "  " + money(amount) + " " + article.taxGroup);
        return "P";
    }

    private String pay(String[] f) {
        if (receipt == null || receipt.sales.isEmpty()) return "F\tF\t0.00";
        receipt.paid = receipt.paid.add(new BigDecimal(f[1]));
        print("PAYMENT " + f[0] + "  " + money(new BigDecimal(f[1])));
        int balance = receipt.paid.compareTo(receipt.total);
        if (balance < 0) return "P\tI\t" + money(receipt.total.subtract(receipt.paid));
        return balance == 0 ? "P\tD\t0.00" : "P\tR\t" + money(receipt.paid.subtract(receipt.total));
    }

    private String closeReceipt() {
        if (receipt == null) return "F\tNo open receipt";
        if (receipt.paid.compareTo(receipt.total) < 0) return "F\tReceipt is not paid";
        for (Object[] sale : receipt.sales) {
            Article article = articles.get(Integer.parseInt((String) sale[0]));
            article.sold = article.sold.add((BigDecimal) sale[1]);
            article.turnover = article.turnover.add((BigDecimal) sale[2]);
        }
        dailyTotal = dailyTotal.add(receipt.total);
        receiptsToday++;
        print("TOTAL  " + money(receipt.total));
        print("*** FISCAL RECEIPT " + receipt.number + " CLOSED ***");
        receipt = null;
        return "P\t" + receiptNumber;
    }

    private String dailyReport(String type) {
        if (receipt != null) return "F\tA fiscal receipt is open";
        if (!"0".equals(type) && !"2".equals(type)) return "F\tUnknown report type " + type;
        boolean z = "0".equals(type);
        print((z ? "Z REPORT " + zNumber : "X REPORT") + "  RECEIPTS " + receiptsToday + "  TOTAL " + money(dailyTotal));
        for (Map.Entry<Integer, Article> e : articles.entrySet()) {
            if (e.getValue().sold.signum() != 0) print("  PLU " + e.getKey() + " " + e.getValue().name + "  " + money(e.getValue().turnover));
        }
        if (z) {
            zNumber++;
            receiptsToday = 0;
            dailyTotal = BigDecimal.ZERO;
            for (Article article : articles.values()) {
                article.sold = BigDecimal.ZERO;
                article.turnover = BigDecimal.ZERO;
            }
        }
        return "P\t" + zNumber;
    }

    /** Dates come as DDMMYY; an impossible date or a range that ends before it starts is refused. */
    private String memoryReport(String title, String from, String to) {
        SimpleDateFormat in = new SimpleDateFormat("ddMMyy");
        SimpleDateFormat out = new SimpleDateFormat("dd.MM.yyyy");
        in.setLenient(false);
        try {
            java.util.Date start = in.parse(from), end = in.parse(to);
            if (!from.matches("\\d{6}") || !to.matches("\\d{6}") || end.before(start)) return "F\tBad date range";
            print(title + "  " + out.format(start) + " - " + out.format(end));
            return "P";
        } catch (ParseException e) {
            return "F\tBad date";
        }
    }

    private String setLanguage(String index) {
        if (!index.matches("[0-2]")) return "F\tUnknown language " + index;
        language = index;
        print("RECEIPT LANGUAGE: " + LANGUAGES[Integer.parseInt(language)]);
        return "P";
    }

    private String articles(String[] f) {
        String option = f[0];
        if (option.equals("I")) return "P\t" + articles.size() + "\t" + MAX_PLU + "\t32";
        if (option.equals("F1")) return record(articles.isEmpty() ? null : articles.firstKey());
        if (option.equals("N")) return record(articles.higherKey(scanCursor));
        if (option.startsWith("R")) return record(articles.containsKey(Integer.parseInt(option.substring(1))) ? Integer.parseInt(option.substring(1)) : null);
        if (option.equals("X1")) {
            for (int plu = 1; plu <= MAX_PLU; plu++) if (!articles.containsKey(plu)) return "P" + plu;
            return "F\tNo free PLU";
        }
        if (option.equals("DA")) {
            for (Article article : articles.values()) {
                if (article.sold.signum() != 0) return "F\tArticles carry sales; print a Z report first";
            }
            articles.clear();
            return "P";
        }
        if (option.equals("P")) {
            int plu = Integer.parseInt(f[2]);
            Article old = articles.get(plu);
            if (plu < 1 || plu > MAX_PLU || !f[1].matches("[A-H]") || f[7].trim().isEmpty()) return "F\tBad article";
            if (old != null && old.sold.signum() != 0) return "F\tPLU " + plu + " carries sales";
            articles.put(plu, new Article(f[1], f[3], new BigDecimal(f[4]).setScale(2, RoundingMode.HALF_UP), f[6], f[7]));
            return "P";
        }
        return "F\tUnknown option " + option;
    }

    /** [0] P + PLU, [1] tax group, [2] group, [3] price, [4] available, [5] sold, [6] turnover, [7] barcode, [8] name. */
    private String record(Integer plu) {
        if (plu == null) return "F";
        scanCursor = plu;
        Article a = articles.get(plu);
        return "P" + plu + "\t" + a.taxGroup + "\t" + a.group + "\t" + money(a.price) + "\t" + a.available + "\t"
                + a.sold.toPlainString() + "\t" + money(a.turnover) + "\t\t" + a.name;
    }

    private void print(String line) {
        printed.add(line);
        paper.accept(line);
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String ascii(byte[] bytes, int from, int count) {
        return new String(bytes, from, count, StandardCharsets.US_ASCII);
    }

    private static int checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += bytes[i] & 0xFF;
        return sum & 0xFFFF;
    }
}
