/*
 * Holds one receipt as plain mutable data: a list of Item lines, the payment type, and an optional
 * total, bill number and order id. Values are kept as strings, with no parsing or checking here.
 */
package com.cyletra.fiscalprinter.fiscal;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal receipt model.
 */
public final class FiscalReceipt {

    public enum Payment {
        CASH,
        CARD,
        OTHER
    }

    public static final class Item {
        public final String productId;
        public final String name;
        public final String quantity;
        public final String unitPrice;
        public final String vatRate;
        public final boolean addon;

        /**
         * The shorter constructors fill in defaults: addon is false, and the four-argument form
         * has no product id.
         */
        public Item(String productId, String name, String quantity, String unitPrice, String vatRate) {
            this(productId, name, quantity, unitPrice, vatRate, false);
        }

        public Item(String productId, String name, String quantity, String unitPrice, String vatRate, boolean addon) {
            this.productId = productId;
            this.name = name;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.vatRate = vatRate;
            this.addon = addon;
        }

        public Item(String name, String quantity, String unitPrice, String vatRate) {
            this(null, name, quantity, unitPrice, vatRate);
        }
    }

    public final List<Item> items = new ArrayList<>();
    /**
     * Stays CASH unless a caller sets another type.
     */
    public Payment payment = Payment.CASH;
    public String total;
    public String billNo;

    /** Optional order id. */
    public String orderId;
}
