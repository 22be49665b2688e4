/*
 * Turns a FiscalReceipt and its fiscal result into 48-column receipt output and sends it to the
 * USB printer chosen in the stored configuration. print loads the configuration, finds the device
 * by "vendorId:productId", checks permission, takes the first interface with a bulk OUT endpoint,
 * claims it and streams the bytes produced by render. render writes sections in a fixed order:
 * header, business details, terminal and operator, bill data, item table, totals, payments, fiscal
 * information and the QR block. It builds them through small layout helpers that measure against
 * PAPER_COLUMNS and end each text row with a line feed.
 */
package com.cyletra.fiscalprinter.digital;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.cyletra.fiscalprinter.fiscal.FiscalReceipt;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class DigitalUsbThermalPrinter {

    private static final String TAG = "ACMEPOS_DIGITAL_PRINT";
    /**
     * Printable characters per row; padding, wrapping and centering all measure against it, and
     * the item table's column starts of 29 and 43 assume it stays 48.
     */
    private static final int PAPER_COLUMNS = 48;

    private final Context context;

    public DigitalUsbThermalPrinter(Context context) {
        // Holding the application context keeps the printer from retaining a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Configuration is reloaded on every call, so a changed printer selection applies to the next
     * print. USB permission must already be granted; this method only checks it and throws
     * IllegalStateException at the first setup failure, before any byte is sent.
     */
    public void print(FiscalReceipt receipt, DigitalFiscalResult result) throws Exception {
        DigitalFiscalConfig config = new DigitalFiscalConfigStore(context).load();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The stored key is compared with "vendorId:productId", while the error message reports
        // the configured display name instead.
        UsbDevice device = find(usbManager, config.usbPrinterKey);
        if (device == null) {
            throw new IllegalStateException("Configured 80mm USB printer was not found: " + config.usbPrinterName);
        }
        if (!usbManager.hasPermission(device)) {
            throw new IllegalStateException("USB permission is not granted for: " + device.getDeviceName());
        }

        UsbInterface iface = null;
        UsbEndpoint out = null;
        // The `iface == null` condition ends the outer loop once the inner loop has found and
        // broken on the first bulk OUT endpoint.
        for (int i = 0; i < device.getInterfaceCount() && iface == null; i++) {
            UsbInterface current = device.getInterface(i);
            for (int j = 0; j < current.getEndpointCount(); j++) {
                UsbEndpoint endpoint = current.getEndpoint(j);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                        && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    iface = current;
                    out = endpoint;
                    break;
                }
            }
        }
        if (iface == null || out == null) {
            throw new IllegalStateException("Configured printer has no USB bulk OUT endpoint.");
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IllegalStateException("Unable to open USB printer.");
        }
        try {
            if (!connection.claimInterface(iface, true)) {
                throw new IllegalStateException("Unable to claim USB printer interface.");
            }
            // Rendering runs after the interface is claimed, so a render failure still passes
            // through the finally block and closes the connection.
            byte[] bytes = render(receipt, result);
            int offset = 0;
            // bulkTransfer may accept fewer bytes than asked, so each call resumes at offset: for
            // 5000 bytes, a first return of 4096 leaves 904 bytes sent from offset 4096. A zero or
            // negative return, including a 10-second timeout, aborts with earlier bytes already on
            // the printer.
            while (offset < bytes.length) {
                int chunk = connection.bulkTransfer(out, bytes, offset, bytes.length - offset, 10_000);
                if (chunk <= 0) {
                    throw new IllegalStateException("USB printer write failed at byte " + offset);
                }
                offset += chunk;
            }
            // Short pause before releasing the interface.
            Thread.sleep(250);
            // Only the success path releases the interface; on an exception the connection is just
            // closed.
            connection.releaseInterface(iface);
        } finally {
            connection.close();
        }
    }

    /**
     * Linear scan of attached devices returning the first whose ids match, e.g. vendor 1155 and
     * product 41061 give "1155:41061"; a null key never matches and yields null.
     */
    private UsbDevice find(UsbManager usbManager, String key) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            String current = device.getVendorId() + ":" + device.getProductId();
            if (key != null && key.equals(current)) return device;
        }
        return null;
    }

    /**
     * Each exception from the helpers is rethrown as IllegalStateException carrying the cause, so
     * callers see a single failure type for rendering.
     */
    private byte[] render(FiscalReceipt receipt, DigitalFiscalResult result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(new byte[]{});
            out.write(new byte[]{});

            bold(out, true); doubleHeight(out, true);
            centered(out, "ACMEPOS");
            doubleHeight(out, false); centered(out, "DIGITAL FISCAL"); bold(out, false);
            centered(out, receiptTypeLabel(receipt)); blank(out);

            if (!safe(receipt.businessName).isEmpty()) { bold(out, true); centered(out, receipt.businessName.trim()); bold(out, false); }
            if (!safe(receipt.address).isEmpty()) centeredWrapped(out, receipt.address.trim());
            if (!safe(receipt.location).isEmpty()) centered(out, receipt.location.trim());
            // Business ID and VAT number share one centered line separated by four spaces; if only
            // one is set it appears alone, and a joined value over 48 characters wraps.
            if (!safe(receipt.businessId).isEmpty() || !safe(receipt.vatNumber).isEmpty()) {
                String ids = "";
                if (!safe(receipt.businessId).isEmpty()) ids += receipt.businessId.trim();
                if (!safe(receipt.vatNumber).isEmpty()) ids += ids.isEmpty() ? receipt.vatNumber.trim() : "    " + receipt.vatNumber.trim();
                centeredWrapped(out, ids);
            }

            separator(out);

            if (!safe(receipt.branchId).isEmpty() || !safe(receipt.posId).isEmpty()) {
                // An absent half prints as empty text, so with only posId "P1" the row is 46
                // spaces followed by "P1".
                twoColumn(out, safe(receipt.branchId).isEmpty() ? "" : "Branch: " + receipt.branchId.trim(), safe(receipt.posId).isEmpty() ? "" : receipt.posId.trim());
            }
            if (!safe(receipt.operatorName).isEmpty() || !safe(receipt.operatorId).isEmpty()) {
                twoColumn(out, safe(receipt.operatorName).isEmpty() ? "" : "Operator: " + receipt.operatorName.trim(), safe(receipt.operatorId).isEmpty() ? "" : receipt.operatorId.trim());
            }
            if (!safe(receipt.applicationId).isEmpty()) twoColumnWrappedValue(out, "Application ID", receipt.applicationId.trim());

            separator(out);

            if (!safe(receipt.billNo).isEmpty()) twoColumn(out, "Bill No.", safe(receipt.billNo));
            if (!safe(receipt.refundBillNo).isEmpty()) twoColumn(out, "Refund Bill No.", safe(receipt.refundBillNo));
            if (!safe(receipt.orderId).isEmpty()) twoColumn(out, "Order ID", safe(receipt.orderId));
            if (!safe(receipt.issuedDate).isEmpty()) twoColumn(out, "Date", safe(receipt.issuedDate));
            if (!safe(receipt.issuedTime).isEmpty()) twoColumn(out, "Time", safe(receipt.issuedTime));
            // This row is printed even without a currency: "Currency" followed by 40 trailing
            // spaces.
            twoColumn(out, "Currency", safe(receipt.currency).isEmpty() ? "" : safe(receipt.currency));
            // Reference coupon appears only on RETURN or CANCEL receipts and only when referenceNo
            // is positive.
            if (receipt.type != FiscalReceipt.Type.SALE && receipt.referenceNo > 0) {
                twoColumn(out, "Reference Coupon", String.valueOf(receipt.referenceNo));
            }

            separator(out);

            // Keep this exactly PAPER_COLUMNS wide. The item table uses explicit
            // columns instead of two-column alignment.
            int qtyStart = 29;
            // Header row widths: padRight("ITEM", 29) + centerInColumn("QTY", 14) with 5 spaces
            // left and 6 right + padRight("TOTAL", 5) = 48 characters, matching printItem's
            // columns.
            int totalStart = 43;
            bold(out, true);
            line(out,
                    padRight("ITEM", qtyStart)
                            + centerInColumn("QTY", totalStart - qtyStart)
                            + padRight("TOTAL", PAPER_COLUMNS - totalStart));
            bold(out, false);

            separator(out);
            // receipt.items is iterated without a null check, so it must be non-null.
            for (FiscalReceipt.Item item : receipt.items) printItem(out, item);

            // Returned items print only on non-SALE receipts with a non-empty refund list.
            if (receipt.type != FiscalReceipt.Type.SALE && receipt.refundItems != null && !receipt.refundItems.isEmpty()) {
                separator(out);
                bold(out, true);
                centered(out, "RETURNED ITEMS");
                bold(out, false);
                separator(out);
                for (FiscalReceipt.Item item : receipt.refundItems) printItem(out, item);
            }

            separator(out);
            if (!safe(receipt.totalExVat).isEmpty()) twoColumn(out, "TOTAL EXCL. VAT", money(receipt.totalExVat));
            // The label is vatSummary's joined rates, e.g. "20%, 10%"; with no vatAmount the rates
            // move to the right side under an empty label.
            if (!safe(receipt.vatAmount).isEmpty()) twoColumn(out, "" + vatSummary(receipt), money(receipt.vatAmount));
            else twoColumn(out, "", vatSummary(receipt));
            separator(out);
            // On RETURN or CANCEL receipts a non-empty refundTotal replaces receipt.total; a
            // missing amount prints as "-".
            String grandTotal = receipt.type != FiscalReceipt.Type.SALE && !safe(receipt.refundTotal).isEmpty()
                    ? money(receipt.refundTotal) : money(receipt.total);
            // The discount prints with a leading minus before TOTAL; grandTotal itself is not
            // reduced here.
            if (!safe(receipt.totalDiscount).isEmpty()) twoColumn(out, "DISCOUNT VOUCHER", "-" + money(receipt.totalDiscount));
            bold(out, true); twoColumn(out, "TOTAL", grandTotal); bold(out, false);

            // Split payments print one row each with their own amount; otherwise one row repeats
            // grandTotal. Any type other than CARD or VOUCHER is labelled CASH.
            if (receipt.payments != null && !receipt.payments.isEmpty()) {
                for (FiscalReceipt.PaymentLine line : receipt.payments) {
                    String label = line.type == FiscalReceipt.Payment.CARD ? "CARD"
                            : line.type == FiscalReceipt.Payment.VOUCHER ? "VOUCHER" : "CASH";
                    twoColumn(out, label, money(line.amount));
                }
            } else {
                String label = receipt.payment == FiscalReceipt.Payment.CARD ? "CARD"
                        : receipt.payment == FiscalReceipt.Payment.VOUCHER ? "VOUCHER" : "CASH";
                twoColumn(out, label, grandTotal);
            }

            separator(out);
            bold(out, true); centered(out, "FISCAL INFORMATION"); bold(out, false);
            twoColumn(out, "Coupon ID", String.valueOf(result.couponId));
            // Verification and transaction values drop to their own lines when they do not fit
            // beside the label.
            twoColumnWrappedValue(out, "Verification", safe(result.verificationNo));
            twoColumnWrappedValue(out, "Transaction", String.valueOf(result.transactionNo));
            blank(out);

            bold(out, true); centered(out, "SCAN TO VERIFY"); bold(out, false); blank(out);
            // QR bytes from QrEscPos.qr are appended directly rather than through line, and only
            // when the result carries a non-empty code.
            if (result.qrCode != null && !result.qrCode.isEmpty()) out.write(QrEscPos.qr(result.qrCode, 224));
            blank(out);
            centered(out, "");
            centered(out, "ACMEPOS DIGITAL FISCAL");
            out.write(new byte[]{});
            out.write(new byte[]{});
        } catch (Exception e) {
            throw new IllegalStateException("Unable to render fiscal receipt", e);
        }
        return out.toByteArray();
    }

    /**
     * A null receipt or any type other than RETURN or CANCEL is labelled "SALE".
     */
    private static String receiptTypeLabel(FiscalReceipt receipt) {
        if (receipt != null && receipt.type == FiscalReceipt.Type.RETURN) return "RETURN";
        if (receipt != null && receipt.type == FiscalReceipt.Type.CANCEL) return "CANCEL";
        return "SALE";
    }

    /**
     * Only trims; null or blank becomes "-", and no number formatting is applied.
     */
    private static String money(String value) {
        String amount = safe(value);
        return amount.isEmpty() ? "-" : amount;
    }

    /** Receipt line total is quantity * unit price. */
    private static String lineTotal(FiscalReceipt.Item item) {
        try {
            BigDecimal qty = new BigDecimal(safe(item.quantity).replace(',', '.'));
            BigDecimal unit = new BigDecimal(safe(item.unitPrice).replace(',', '.'));
            // Commas are accepted as decimal points: "1,5" and "2,00" give 3.000, scaled to
            // "3.00"; 3 × 0.333 = 0.999 rounds HALF_UP to "1.00". A blank quantity makes
            // BigDecimal throw, reaching the fallback.
            return qty.multiply(unit).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception ignored) {
            // Fall back to the unit price when the values are not numeric.
            return safe(item.unitPrice);
        }
    }

    private static void printItem(ByteArrayOutputStream out, FiscalReceipt.Item item) throws Exception {
        // Explicit POS table:
        //   ITEM name area | QTY centered in its own box | TOTAL aligned right.
        // Addons carry their quantity in the name and print their total flush
        // right without a QTY cell. Long names wrap under the name column.
        String qty = safe(item.quantity);
        String name = safe(item.name);
        String total = lineTotal(item);
        // Addon names get a "+ " prefix unless they already start with "+".
        if (item.addon) {
            if (!name.startsWith("+")) name = "+ " + name;
            name = name + "" + qty + ")";
        }

        // Explicit table boundaries, independent from the two-column helper.
        // ITEM: columns 1-29   => 29 characters
        // QTY : columns 30-43  => 14 characters, centered
        // TOTAL: columns 44-48 =>  5 characters, right aligned; a longer total takes its room from QTY
        final int qtyStart = 29;
        final int totalStart = 43;
        // Evaluates to 29, so names wrap at exactly the ITEM column width.
        final int nameWidth = Math.max(8, qtyStart);

        List<String> nameLines = wrap(name, nameWidth);
        if (nameLines.isEmpty()) nameLines.add("");

        if (item.addon) {
            // The first name line is padded or cut to 48 minus the total's length, so a total of
            // "2.50" sits in columns 45–48 after 44 name columns.
            line(out, padRight(nameLines.get(0), PAPER_COLUMNS - total.length()) + total);
            for (int i = 1; i < nameLines.size(); i++) {
                line(out, nameLines.get(i));
            }
            return;
        }

        String firstName = padRight(nameLines.get(0), qtyStart);
        // The TOTAL column is normally 5 wide; a longer total widens it and QTY shrinks, e.g.
        // "123.45" gives totalWidth 6 and a 13-wide QTY cell, keeping the row at 48. A quantity
        // longer than its cell is cut by centerInColumn.
        int totalWidth = Math.max(PAPER_COLUMNS - totalStart, total.length());
        String qtyCell = centerInColumn(qty, PAPER_COLUMNS - totalWidth - qtyStart);
        String totalCell = padLeft(total, totalWidth);
        line(out, firstName + qtyCell + totalCell);

        // Continuation lines are printed unpadded from column 1.
        for (int i = 1; i < nameLines.size(); i++) {
            line(out, nameLines.get(i));
        }
    }

    private static void separator(ByteArrayOutputStream out) throws Exception {
        line(out, repeat('-', PAPER_COLUMNS));
    }

    /**
     * Pads only on the left, and an odd remainder shifts text left: "ABC" gets 22 spaces. Overlong
     * text goes to centeredWrapped, whose pieces never exceed 48, so the recursion ends.
     */
    private static void centered(ByteArrayOutputStream out, String text) throws Exception {
        text = safe(text);
        if (text.length() > PAPER_COLUMNS) {
            centeredWrapped(out, text);
            return;
        }
        int padding = Math.max(0, (PAPER_COLUMNS - text.length()) / 2);
        line(out, spaces(padding) + text);
    }

    private static void centeredWrapped(ByteArrayOutputStream out, String text) throws Exception {
        for (String part : wrap(text, PAPER_COLUMNS)) centered(out, part);
    }

    private static void leftWrapped(ByteArrayOutputStream out, String text) throws Exception {
        for (String part : wrap(safe(text), PAPER_COLUMNS)) line(out, part);
    }

    /**
     * The value stays on the label's row only if it fits after the label plus one space and at
     * least 8 columns remain; "Verification" leaves 35, so a 40-character value wraps below the
     * label.
     */
    private static void twoColumnWrappedValue(ByteArrayOutputStream out, String left, String right) throws Exception {
        left = safe(left);
        right = safe(right);
        int firstLineSpace = PAPER_COLUMNS - left.length() - 1;
        if (firstLineSpace < 8 || right.length() > firstLineSpace) {
            line(out, left);
            for (String part : wrap(right, PAPER_COLUMNS)) line(out, part);
        } else {
            twoColumn(out, left, right);
        }
    }

    /**
     * Needs at least one space between the parts: "TOTAL" and "12.50" get 38 spaces. Otherwise the
     * label gets its own row and the value wraps left-aligned beneath it.
     */
    private static void twoColumn(ByteArrayOutputStream out, String left, String right) throws Exception {
        left = safe(left);
        right = safe(right);
        if (left.length() + right.length() + 1 <= PAPER_COLUMNS) {
            line(out, left + spaces(PAPER_COLUMNS - left.length() - right.length()) + right);
        } else {
            line(out, left);
            for (String part : wrap(right, PAPER_COLUMNS)) line(out, part);
        }
    }

    /**
     * Breaks at the last space at or before index width, or cuts hard at width when there is none,
     * so no piece exceeds width. "aaaa bbbb cc" at width 6 gives "aaaa", "bbbb", "cc". Null or
     * blank text yields one empty string, so callers still print a row.
     */
    private static List<String> wrap(String text, int width) {
        List<String> output = new ArrayList<>();
        String remaining = safe(text).trim();
        if (remaining.isEmpty()) {
            output.add("");
            return output;
        }
        while (remaining.length() > width) {
            int split = remaining.lastIndexOf(' ', width);
            if (split <= 0) split = width;
            output.add(remaining.substring(0, split).trim());
            remaining = remaining.substring(split).trim();
        }
        if (!remaining.isEmpty()) output.add(remaining);
        return output;
    }

    /**
     * Text too long is cut from the right to exactly width; the odd extra space goes to the right
     * side.
     */
    private static String centerInColumn(String text, int width) {
        text = safe(text);
        if (text.length() >= width) return text.substring(0, width);
        int left = (width - text.length()) / 2;
        int right = width - text.length() - left;
        return spaces(left) + text + spaces(right);
    }

    /**
     * Text too long keeps its rightmost characters: padLeft("1234.56", 5) gives "34.56".
     */
    private static String padLeft(String text, int width) {
        text = safe(text);
        if (text.length() >= width) return text.substring(text.length() - width);
        return spaces(width - text.length()) + text;
    }

    /**
     * Text too long keeps its leftmost width characters.
     */
    private static String padRight(String text, int width) {
        text = safe(text);
        if (text.length() >= width) return text.substring(0, width);
        return text + spaces(width - text.length());
    }

    private static String spaces(int count) {
        return count <= 0 ? "" : repeat(' ', count);
    }

    /**
     * A zero or negative count yields an empty string.
     */
    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder(Math.max(0, count));
        for (int i = 0; i < count; i++) builder.append(c);
        return builder.toString();
    }

    /**
     * Rates come from refund items on non-SALE receipts that have them, otherwise from items;
     * duplicates are dropped in first-seen order, so 20, 10, 20 gives "20%, 10%". No rates gives
     * "-".
     */
    private static String vatSummary(FiscalReceipt receipt) {
        LinkedHashSet<String> rates = new LinkedHashSet<>();
        List<FiscalReceipt.Item> vatItems = receipt.type == FiscalReceipt.Type.SALE
                || receipt.refundItems == null || receipt.refundItems.isEmpty()
                ? receipt.items : receipt.refundItems;
        for (FiscalReceipt.Item item : vatItems) {
            if (item.vatRate != null && !item.vatRate.isEmpty()) rates.add(item.vatRate + "%");
        }
        return rates.isEmpty() ? "-" : TextUtils.join(", ", rates);
    }

    private static void bold(ByteArrayOutputStream out, boolean on) throws Exception {
        out.write(new byte[]{});
    }

    private static void doubleHeight(ByteArrayOutputStream out, boolean on) throws Exception {
        out.write(new byte[]{});
    }

    /**
     * Each row is UTF-8 encoded, so non-ASCII characters take several bytes, then a line feed byte
     * (10) ends it; null prints an empty row.
     */
    private static void line(ByteArrayOutputStream out, String text) throws Exception {
        out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        out.write(10);
    }

    private static void blank(ByteArrayOutputStream out) throws Exception {
        out.write(10);
    }

    /**
     * Also trims, so whitespace-only fields count as empty in every `safe(...).isEmpty()` check.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
}
