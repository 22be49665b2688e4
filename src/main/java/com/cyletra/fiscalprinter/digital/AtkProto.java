/*
 * Encodes a FiscalReceipt into protobuf wire-format bytes by hand, producing two messages: a full
 * POS coupon and a shorter citizen coupon. Both share the receipt type code, the choice between
 * items and refund items, the refund-aware total and the per-rate tax groups. Amounts become
 * integer cents, or ten-thousandths for unit prices, and are written as varints; nested items,
 * payments and tax groups are built into their own byte arrays first and then embedded as
 * length-delimited fields. Missing identifiers or an unsupported VAT rate raise
 * IllegalArgumentException before any bytes are returned.
 */
package com.cyletra.fiscalprinter.digital;

import com.cyletra.fiscalprinter.fiscal.FiscalReceipt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AtkProto {
    private AtkProto() {}

    /**
     * Fields are written in ascending number order with nested messages repeated per entry;
     * couponId and verificationNo are written as given.
     */
    public static byte[] buildPosCoupon(FiscalReceipt receipt, long couponId, String verificationNo) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeUInt64(out, 1, parsePositive(receipt.businessId, "Business ID"));
        writeUInt64(out, 2, couponId);
        writeUInt64(out, 3, parsePositive(receipt.branchId, "Branch ID"));
        writeString(out, 4, required(receipt.location, "Location"));
        writeString(out, 5, receipt.operatorId == null ? "" : receipt.operatorId.trim());
        writeUInt64(out, 6, parsePositive(receipt.posId, "POS ID"));
        writeUInt64(out, 7, parsePositive(receipt.applicationId, "Application ID"));
        writeString(out, 8, verificationNo);
        // CANCEL maps to 2, RETURN to 3, and every other type to 1.
        writeUInt64(out, 9, receipt.type == FiscalReceipt.Type.CANCEL ? 2 : (receipt.type == FiscalReceipt.Type.RETURN ? 3 : 1));
        // Issue time in whole Unix seconds.
        writeUInt64(out, 10, System.currentTimeMillis() / 1000L);

        // When refund items exist they replace the sale items for every line, tax and total below.
        List<FiscalReceipt.Item> fiscalItems = receipt.refundItems.isEmpty() ? receipt.items : receipt.refundItems;
        for (FiscalReceipt.Item item : fiscalItems) {
            byte[] itemBytes = buildItem(receipt, fiscalItems, item);
            writeMessage(out, 11, itemBytes);
        }
        String fiscalTotalValue = fiscalTotalValue(receipt);
        // Each recorded payment line becomes its own payment entry; with none, a single entry
        // covers the whole fiscal total using the receipt's payment type.
        if (receipt.payments != null && !receipt.payments.isEmpty()) {
            for (FiscalReceipt.PaymentLine payment : receipt.payments) {
                writeMessage(out, 12, buildPayment(paymentType(payment.type), moneyCents(payment.amount)));
            }
        } else {
            writeMessage(out, 12, buildPayment(paymentType(receipt.payment), moneyCents(fiscalTotalValue)));
        }
        Map<String, TaxGroup> groups = buildTaxGroups(receipt, fiscalItems);
        for (TaxGroup group : groups.values()) writeMessage(out, 14, buildTaxGroup(group));
        long total = moneyCents(fiscalTotalValue);
        long totalTax = 0;
        for (TaxGroup group : groups.values()) totalTax += group.taxCents;
        writeInt64(out, 13, total);
        writeInt64(out, 15, totalTax);
        // Net is the gross total minus the VAT summed over groups, for example 11800 cents gross
        // with 1800 cents tax gives 10000.
        writeInt64(out, 16, total - totalTax);
        writeUInt64(out, 17, receipt.referenceNo);
        // A null discount is written as zero.
        writeInt64(out, 19, receipt.totalDiscount == null ? 0 : moneyCents(receipt.totalDiscount));
        return out.toByteArray();
    }

    /**
     * Carries identifiers, total and tax groups only, with no items or payments; it uses the same
     * type code, time, item choice and tax math as the POS coupon.
     */
    public static byte[] buildCitizenCoupon(FiscalReceipt receipt, long couponId, String verificationNo) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeUInt64(out, 1, parsePositive(receipt.businessId, "Business ID"));
        writeUInt64(out, 2, couponId);
        writeUInt64(out, 3, parsePositive(receipt.branchId, "Branch ID"));
        writeUInt64(out, 4, parsePositive(receipt.posId, "POS ID"));
        writeString(out, 5, verificationNo);
        writeUInt64(out, 6, receipt.type == FiscalReceipt.Type.CANCEL ? 2 : (receipt.type == FiscalReceipt.Type.RETURN ? 3 : 1));
        writeUInt64(out, 7, System.currentTimeMillis() / 1000L);
        String fiscalTotalValue = fiscalTotalValue(receipt);
        writeInt64(out, 8, moneyCents(fiscalTotalValue));
        List<FiscalReceipt.Item> fiscalItems = receipt.refundItems.isEmpty() ? receipt.items : receipt.refundItems;
        Map<String, TaxGroup> groups = buildTaxGroups(receipt, fiscalItems);
        for (TaxGroup group : groups.values()) writeMessage(out, 9, buildTaxGroup(group));
        long totalTax = 0;
        for (TaxGroup group : groups.values()) totalTax += group.taxCents;
        writeInt64(out, 10, totalTax);
        writeInt64(out, 11, moneyCents(fiscalTotalValue) - totalTax);
        return out.toByteArray();
    }

    /**
     * The refund total is used only when both the refund bill number and the refund total are
     * non-blank; otherwise the receipt's normal total applies.
     */
    private static String fiscalTotalValue(FiscalReceipt receipt) {
        return receipt != null && receipt.refundBillNo != null && !receipt.refundBillNo.trim().isEmpty()
                && receipt.refundTotal != null && !receipt.refundTotal.trim().isEmpty()
                ? receipt.refundTotal : receipt.total;
    }

    /**
     * Unit price and line total go through the exempt-receipt scaling, so the item agrees with the
     * tax group it is summed into.
     */
    private static byte[] buildItem(FiscalReceipt receipt, List<FiscalReceipt.Item> allItems, FiscalReceipt.Item item) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 1, required(item.name, "Item name"));
        writeInt64(out, 2, moneyTenThousandths(effectiveUnitPrice(receipt, allItems, item)));
        writeString(out, 3, "cope");
        writeFloat(out, 4, Float.parseFloat(item.quantity));
        writeInt64(out, 5, moneyCents(effectiveLineTotal(receipt, allItems, item)));
        writeString(out, 6, mapTaxRate(item.vatRate));
        writeString(out, 7, "TT");
        return out.toByteArray();
    }
    /**
     * CARD gives 2, VOUCHER gives 3, and any other value, null included, gives 1.
     */
    private static int paymentType(FiscalReceipt.Payment payment) {
        return payment == FiscalReceipt.Payment.CARD ? 2 : payment == FiscalReceipt.Payment.VOUCHER ? 3 : 1;
    }
    private static byte[] buildPayment(int type, long amount) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeUInt64(out, 1, type); writeInt64(out, 2, amount);
        return out.toByteArray();
    }
    private static byte[] buildTaxGroup(TaxGroup group) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, 1, group.rateCode); writeInt64(out, 2, group.totalForTaxCents); writeInt64(out, 3, group.taxCents);
        return out.toByteArray();
    }

    /**
     * Groups lines by tax code in order of first appearance, summing gross line totals in cents,
     * then derives each group's VAT from that sum.
     */
    private static Map<String, TaxGroup> buildTaxGroups(FiscalReceipt receipt, List<FiscalReceipt.Item> items) {
        Map<String, TaxGroup> result = new LinkedHashMap<>();
        for (FiscalReceipt.Item item : items) {
            String rate = mapTaxRate(item.vatRate);
            TaxGroup group = result.get(rate);
            if (group == null) { group = new TaxGroup(rate); result.put(rate, group); }
            group.totalForTaxCents += moneyCents(effectiveLineTotal(receipt, items, item));
        }
        for (TaxGroup group : result.values()) {
            double rate = ratePercent(group.rateCode);
            // Codes A and C, and any code without a known percentage, carry no tax.
            if (rate == 0) { group.taxCents = 0; continue; }
            // Group totals are gross, so the tax is the VAT share contained in them
            double gross = group.totalForTaxCents / 100.0;
            // For code E with 11800 cents gross: 118.00 minus 118.00/1.18 leaves 18.00, stored as
            // 1800 cents; code D with 10800 cents gives 800.
            group.taxCents = Math.round((gross - gross / (1 + rate / 100.0)) * 100.0);
        }
        return result;
    }
    private static double ratePercent(String code) { return "E".equals(code) ? 18 : "D".equals(code) ? 8 : 0; }

    /**
     * "A" in any case maps to A; 18 maps to E, 8 to D and 0 to C, with commas taken as decimal
     * points, so "18,0" gives E.
     */
    private static String mapTaxRate(String value) {
        if ("A".equalsIgnoreCase(value == null ? "" : value.trim())) return "A";
        // Null, empty or unparseable text leaves the rate at zero and so maps to C; only a
        // parseable rate other than 0, 8 or 18 throws.
        double rate = 0; try { rate = Double.parseDouble(value == null ? "0" : value.trim().replace(',', '.')); } catch (Exception ignored) {}
        if (Math.abs(rate - 18) < 0.001) return "E";
        if (Math.abs(rate - 8) < 0.001) return "D";
        if (Math.abs(rate) < 0.001) return "C";
        throw new IllegalArgumentException("Unsupported VAT rate: " + value);
    }

    /**
     * True only for a non-empty list in which every line has rate A.
     */
    private static boolean isExemptReceipt(List<FiscalReceipt.Item> items) {
        if (items == null || items.isEmpty()) return false;
        for (FiscalReceipt.Item item : items) {
            if (!"A".equalsIgnoreCase(item.vatRate == null ? "" : item.vatRate.trim())) return false;
        }
        return true;
    }

    // On fully exempt receipts the line totals are scaled so that they add up to the ex-VAT total
    private static double effectiveLineTotal(FiscalReceipt receipt, List<FiscalReceipt.Item> allItems, FiscalReceipt.Item item) {
        double rawTotal = lineTotal(item);
        // Scaling applies only to a fully exempt receipt that carries an ex-VAT total; a line sum
        // of zero or NaN also falls back to the raw total.
        if (receipt == null || !isExemptReceipt(allItems) || receipt.totalExVat == null) return rawTotal;
        double sum = 0;
        for (FiscalReceipt.Item i : allItems) sum += lineTotal(i);
        if (!(sum > 0)) return rawTotal;
        double target = Double.parseDouble(receipt.totalExVat.replace(',', '.'));
        // With lines of 10.00 and 30.00 and an ex-VAT total of 36.00, the factor is 0.9, giving
        // 9.00 and 27.00.
        return target / sum * rawTotal;
    }

    private static String effectiveUnitPrice(FiscalReceipt receipt, List<FiscalReceipt.Item> allItems, FiscalReceipt.Item item) {
        double qty = Double.parseDouble(item.quantity.replace(',', '.'));
        // A zero quantity avoids division and keeps the receipt's own unit price text.
        if (qty == 0) return item.unitPrice;
        // A scaled line of 9.00 with quantity 2 yields "4.5", which moneyTenThousandths turns into
        // 45000.
        return Double.toString(effectiveLineTotal(receipt, allItems, item) / qty);
    }

    private static double lineTotal(FiscalReceipt.Item item) { return Double.parseDouble(item.quantity.replace(',', '.')) * Double.parseDouble(item.unitPrice.replace(',', '.')); }
    /**
     * Commas count as decimal points and the result is rounded, so "12,34" gives 1234.
     */
    private static long moneyCents(String value) { return Math.round(Double.parseDouble(value.replace(',', '.')) * 100.0); }
    private static long moneyCents(double value) { return Math.round(value * 100); }
    private static long moneyTenThousandths(String value) { return Math.round(Double.parseDouble(value.replace(',', '.')) * 10000.0); }
    /**
     * Blank, non-numeric, zero or negative values all surface as the same "missing or invalid"
     * message for the named field.
     */
    private static long parsePositive(String value, String field) { try { long v = Long.parseLong(required(value, field)); if (v <= 0) throw new NumberFormatException(); return v; } catch (Exception e) { throw new IllegalArgumentException(field + " is missing or invalid."); } }
    private static String required(String value, String field) { if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(field + " is required."); return value.trim(); }

    /**
     * Length-delimited field: key with wire type 2, then the byte length as a varint, then the
     * bytes.
     */
    private static void writeMessage(ByteArrayOutputStream out, int field, byte[] data) throws IOException {
        writeKey(out, field, 2); writeVarint(out, data.length); out.write(data);
    }
    private static void writeString(ByteArrayOutputStream out, int field, String value) throws IOException {
        byte[] data = value.getBytes(StandardCharsets.UTF_8); writeMessage(out, field, data);
    }
    private static void writeUInt64(ByteArrayOutputStream out, int field, long value) throws IOException { writeKey(out, field, 0); writeVarint(out, value); }
    /**
     * Encoded exactly like UInt64, so a negative amount is written as a ten-byte varint of its
     * two's-complement bits.
     */
    private static void writeInt64(ByteArrayOutputStream out, int field, long value) throws IOException { writeKey(out, field, 0); writeVarint(out, value); }
    private static void writeFloat(ByteArrayOutputStream out, int field, float value) throws IOException {
        // Wire type 5 followed by the float's four bytes, least significant first.
        writeKey(out, field, 5); int bits = Float.floatToIntBits(value); out.write(bits & 0xff); out.write((bits >>> 8) & 0xff); out.write((bits >>> 16) & 0xff); out.write((bits >>> 24) & 0xff);
    }
    /**
     * The key packs the field number above the three-bit wire type, for example field 11 with type
     * 2 gives 90.
     */
    private static void writeKey(ByteArrayOutputStream out, int field, int type) throws IOException { writeVarint(out, (((long) field) << 3) | type); }
    private static void writeVarint(ByteArrayOutputStream out, long value) throws IOException {
        // Emits seven bits per byte with the high bit set while more bits remain, so 300 becomes
        // 0xAC 0x02; the unsigned shift lets negative values end.
        while ((value & ~0x7fL) != 0) { out.write((int) ((value & 0x7f) | 0x80)); value >>>= 7; }
        out.write((int) value);
    }

    /**
     * Holds one tax code with its gross total and its VAT, both in cents.
     */
    private static final class TaxGroup {
        final String rateCode; long totalForTaxCents; long taxCents;
        TaxGroup(String rateCode){this.rateCode=rateCode;}
    }
}
