/*
 * Checks how ReceiptParser turns receipt text into items, total, bill number, order id and
 * payment. Layouts covered are column, quantity-first, add-on and header-less. items() flattens
 * each item into name|quantity|unit price|VAT rate, adding |addon for add-ons, so one assertEquals
 * compares every field.
 */
package com.cyletra.fiscalprinter.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiptParserTest {

    private final ReceiptParser parser = new ReceiptParser();

    private static List<String> items(FiscalReceipt receipt) {
        List<String> items = new ArrayList<>();
        for (FiscalReceipt.Item item : receipt.items) {
            items.add(item.name + "|" + item.quantity + "|" + item.unitPrice + "|" + item.vatRate + (item.addon ? "|addon" : ""));
        }
        return items;
    }

    @Test
    public void columnLayoutGivesItemsUnitPricesTotalsAndIdentity() {
        FiscalReceipt receipt = parser.parse("Bill No. 1001\nOrder ID A-77\nTable 4\n"
                + "Name Num(x) Price Subtotal\n--------------\n"
                + "Cola 0.5  2  4,00\nBurger Deluxe  1  € 5,50\nwith fries\n--------------\n"
                + "Total Amount € 9,50\nTvsh(8%) 0,70\nCash 10,00\nCard 9,50\n");
        // 4,00 for 2 Colas gives a unit price of 2.00, and "with fries" joins the item above it.
        // The Tvsh(8%) line makes the rate 8 for every item, and the expected payment is CARD
        // although a Cash line also appears.
        assertEquals(Arrays.asList("Cola 0.5|2|2.00|8", "Burger Deluxe with fries|1|5.50|8"), items(receipt));
        assertEquals("9.50", receipt.total);
        assertEquals("1001", receipt.billNo);
        assertEquals("A-77", receipt.orderId);
        assertEquals(FiscalReceipt.Payment.CARD, receipt.payment);
    }

    @Test
    public void quantityFirstLayoutsAndPriceOnTheNextLine() {
        FiscalReceipt receipt = parser.parse("Name Num(x) Price Subtotal\n"
                + "2 x Burger 10,00\n1 x Pizza Margherita\n7,50\n3 x Water\nTotal Amount 17,50\n");
        // 10,00 for 2 Burgers gives 5.00 each, and the Pizza's price is taken from the line below
        // it. Water has no price and is dropped, and with no tax line the rate is 18.
        assertEquals(Arrays.asList("Burger|2|5.00|18", "Pizza Margherita|1|7.50|18"), items(receipt));
        assertNull(receipt.orderId);
    }

    @Test
    public void addonsAreUnitPricedWhenTheTotalSaysTheyAreLineTotalsAndFreeOnesDropped() {
        String lines = "Name Num(x) Price Subtotal\n--------------\n"
                + "Burger  1  5,00\n+ Cheese(x2) 1,00\n+ No onions 0,00\n+ Bacon 2 € 3,00\n--------------\n";
        // With a total of 9,00 = 5,00 + 1,00 + 3,00, the add-on amounts are line totals, giving
        // 0.50 and 1.50 each. With 13,00 = 5,00 + 2×1,00 + 2×3,00, they are unit prices. The free
        // "No onions" is dropped either way.
        assertEquals(Arrays.asList("Burger|1|5.00|18", "Cheese|2|0.50|18|addon", "Bacon|2|1.50|18|addon"),
                items(parser.parse(lines + "Total Amount 9,00\n")));
        assertEquals(Arrays.asList("Burger|1|5.00|18", "Cheese|2|1.00|18|addon", "Bacon|2|3.00|18|addon"),
                items(parser.parse(lines + "Total Amount 13,00\n")));
        // A plain line under an add-on extends the add-on's name, and the total of 8,00 again
        // makes its 3,00 a line total.
        assertEquals(Arrays.asList("Burger|1|5.00|18", "Bacon extra crispy|2|1.50|18|addon"),
                items(parser.parse("Name Num(x) Price Subtotal\n--------------\nBurger  1  5,00\n+ Bacon 2 € 3,00\nextra crispy\n"
                        + "--------------\nTotal Amount 8,00\n")));
    }

    @Test
    public void withoutAHeaderTheFallbackSkipsMetaLines() {
        // With no header, the Table, Waiter, Date, Cash and Total lines are not taken as items.
        // Blank input gives an empty item list rather than null.
        FiscalReceipt receipt = parser.parse("Table 5\nWaiter Ana\nDate 17.12.2026\nBurger  1  5,00\nCash 5,00\nTotal Amount 5,00\n");
        assertEquals(Arrays.asList("Burger|1|5.00|18"), items(receipt));
        assertEquals(FiscalReceipt.Payment.CASH, receipt.payment);
        assertEquals(0, parser.parse("  \n").items.size());
    }
}
