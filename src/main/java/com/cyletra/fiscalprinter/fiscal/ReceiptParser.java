/*
 * Turns raw receipt text captured from a POS printer stream into a FiscalReceipt with header
 * fields and line items. parse first strips ESC/POS control sequences and blank lines. It then
 * reads the VAT rate, total, bill number, order ID and payment type with line-anchored regexes,
 * and runs parseItems over the product table. Only when that yields nothing does
 * parseItemsFallback scan every line. Both item passes feed addItem, and a final pass,
 * normalizeAddonUnitPrices, checks against the receipt total whether addon prices are line totals
 * to be divided. The parser keeps no instance state, and all its patterns are static.
 */
package com.cyletra.fiscalprinter.fiscal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReceiptParser {
    /**
     * Rate given to every item when no Tvsh(...) line is found; it has the same string form as a
     * rate captured by VAT_PATTERN after normalizeNumber.
     */
    private static final String DEFAULT_VAT = "18";

    // Matches: ProductName QTY ... TOTAL
    // Example: Burger 1 0 € 5,00
    private static final Pattern ITEM_PATTERN = Pattern.compile(
            "^(.+?)\\s+(\\d+(?:[.,]\\d+)?)\\s+.*?([0-9]+(?:[.,]\\d{1,2})?)\\s*$"
    );

    /**
     * Quantity-first item with the price on the same line: "2 x Burger 10,00" gives quantity 2,
     * name Burger and price 10,00. The x is case-insensitive and the whitespace before it is
     * optional.
     */
    private static final Pattern US_ITEM_PATTERN = Pattern.compile(
            "^(\\d+(?:[.,]\\d+)?)\\s*x\\s+(.+?)\\s+([0-9]+(?:[.,]\\d{1,2})?)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Same quantity-first layout with no price, e.g. "2 x Burger"; the item passes keep name and
     * quantity pending and take the price from the next line if it matches PRICE_ONLY_PATTERN.
     */
    private static final Pattern US_ITEM_NAME_ONLY_PATTERN = Pattern.compile(
            "^(\\d+(?:[.,]\\d+)?)\\s*x\\s+(.+?)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * A line holding only an amount, with an optional euro sign before or after, e.g. "€ 5,00" or
     * "5,00€"; group 1 is the amount without the sign.
     */
    private static final Pattern PRICE_ONLY_PATTERN = Pattern.compile(
            "^(?:€\\s*)?([0-9]+(?:[.,]\\d{1,2})?)\\s*(?:€)?$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Addon line starting with +, with an integer quantity in (xN) directly after the name and the
     * price after whitespace, e.g. "+ Cheese(x2) 1,00".
     */
    private static final Pattern US_ADDON_PATTERN = Pattern.compile(
            "^\\+\\s*(.+?)\\(x(\\d+)\\)\\s+([0-9]+(?:[.,]\\d{1,2})?)$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Addon with name and (xN) but no price; its price is expected on the next line, as with
     * US_ITEM_NAME_ONLY_PATTERN.
     */
    private static final Pattern US_ADDON_NAME_ONLY_PATTERN = Pattern.compile(
            "^\\+\\s*(.+?)\\(x(\\d+)\\)\\s*$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Addon with a separate quantity column, e.g. "+ Cheese 2 1,00 €". It is tried before
     * SINGAPORE_ADDON_PATTERN, which also matches this line but would read the name as "Cheese 2"
     * with price 1,00.
     */
    private static final Pattern SINGAPORE_ADDON_QTY_PATTERN = Pattern.compile(
            "^\\+\\s*(.+?)\\s+(\\d+(?:[.,]\\d+)?)\\s+(?:€\\s*)?([0-9]+(?:[.,]\\d{1,2})?)\\s*€?$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Addon with only a name and a price; callers give it quantity 1.
     */
    private static final Pattern SINGAPORE_ADDON_PATTERN = Pattern.compile(
            "^\\+\\s*(.+?)\\s+(?:€\\s*)?([0-9]+(?:[.,]\\d{1,2})?)\\s*€?$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Column layout where name and quantity are each followed by at least two spaces; any text
     * after the quantity is skipped, and the number that ends the line is taken as the line price.
     */
    private static final Pattern CYLETRA_COLUMN_ITEM_PATTERN = Pattern.compile(
            "^(.+?)\\s{2,}(\\d+(?:[.,]\\d+)?)\\s{2,}.*?([0-9]+(?:[.,]\\d{1,2})?)\\s*$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Column layout with nothing between the quantity column and the amount.
     */
    private static final Pattern CYLETRA_SIMPLE_ITEM_PATTERN = Pattern.compile(
            "^(.+?)\\s{2,}(\\d+(?:[.,]\\d+)?)\\s{2,}([0-9]+(?:[.,]\\d{1,2})?)\\s*$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * (?mi) makes ^ and $ match at each line and the label case-insensitive, so this is used with
     * find() over the whole text; the euro sign is optional.
     */
    private static final Pattern TOTAL_PATTERN = Pattern.compile(
            "(?mi)^Total Amount\\s+€?\\s*([0-9]+(?:[.,]\\d{1,2})?)\\s*$"
    );

    /**
     * Bill number is a single token of letters, digits, underscore or hyphen that must be alone on
     * its line after the label.
     */
    private static final Pattern BILL_PATTERN = Pattern.compile(
            "(?mi)^Bill No\\.\\s+([A-Za-z0-9_-]+)\\s*$"
    );

    /**
     * Order ID token, with the same token rules as BILL_PATTERN.
     */
    private static final Pattern ORDER_PATTERN = Pattern.compile(
            "(?mi)^Order ID\\s+([A-Za-z0-9_-]+)\\s*$"
    );

    /**
     * Captures the percentage inside Tvsh(...%) on a line that also ends in an amount; only the
     * first such line sets the rate for all items.
     */
    private static final Pattern VAT_PATTERN = Pattern.compile(
            "(?mi)^Tvsh\\((\\d+(?:[.,]\\d+)?)%\\)\\s+€?\\s*[0-9]+(?:[.,]\\d{1,2})?\\s*$"
    );

    /**
     * A Cash line with an amount marks the payment as cash; the amount itself is not captured.
     */
    private static final Pattern CASH_PATTERN = Pattern.compile(
            "(?mi)^Cash\\s+€?\\s*[0-9]+(?:[.,]\\d{1,2})?\\s*$"
    );

    /**
     * Card counterpart of CASH_PATTERN; parse checks it first, so a receipt with both lines is
     * recorded as CARD.
     */
    private static final Pattern CARD_PATTERN = Pattern.compile(
            "(?mi)^Card\\s+€?\\s*[0-9]+(?:[.,]\\d{1,2})?\\s*$"
    );

    /**
     * Column header of the product table; in parseItems it opens the item section.
     */
    private static final Pattern PRODUCT_HEADER_PATTERN = Pattern.compile(
            "^Name\\s+Num\\(.*Subtotal.*$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Rule of five or more hyphens. In parseItems the first one after the header closes the
     * header, and a later one closes the item section once products were seen.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(
            "^-{5,}\\s*$"
    );

    /**
     * Never returns null: null, blank, or input that is empty after cleaning gives a fresh
     * FiscalReceipt with nothing set. Header fields are read independently of items, so a receipt
     * can carry a total with no items.
     */
    public FiscalReceipt parse(String text) {
        FiscalReceipt receipt = new FiscalReceipt();

        if (text == null || text.trim().isEmpty()) {
            return receipt;
        }

        // Control bytes are removed before any regex runs, because the anchored patterns below
        // expect each label to start its line.
        String normalized = cleanEscPosText(text);
        if (normalized == null || normalized.trim().isEmpty()) {
            return receipt;
        }

        // Line endings are unified to \n so the (?m) anchors and the splits in the item passes see
        // one line per row.
        normalized = normalized.replace("\r\n", "\n").replace("\r", "\n");
        normalized = normalized.replaceAll("\\n{2,}", "\n");

        String vatRate = DEFAULT_VAT;

        Matcher vatMatcher = VAT_PATTERN.matcher(normalized);
        if (vatMatcher.find()) {
            vatRate = normalizeNumber(vatMatcher.group(1));
        }

        Matcher totalMatcher = TOTAL_PATTERN.matcher(normalized);
        if (totalMatcher.find()) {
            receipt.total = normalizeNumber(totalMatcher.group(1));
        }

        Matcher billMatcher = BILL_PATTERN.matcher(normalized);
        if (billMatcher.find()) {
            receipt.billNo = billMatcher.group(1);
        }

        Matcher orderMatcher = ORDER_PATTERN.matcher(normalized);
        if (orderMatcher.find()) {
            receipt.orderId = orderMatcher.group(1);
        }

        if (CARD_PATTERN.matcher(normalized).find()) {
            receipt.payment = FiscalReceipt.Payment.CARD;
        } else if (CASH_PATTERN.matcher(normalized).find()) {
            receipt.payment = FiscalReceipt.Payment.CASH;
        }

        parseItems(normalized, receipt, vatRate);

        // The fallback pass runs only when the sectioned pass added no item at all, e.g. when the
        // text has no product header line.
        if (receipt.items.isEmpty()) {
            parseItemsFallback(normalized, receipt, vatRate);
        }

        // Runs last because it needs the complete item list and the parsed total to decide how to
        // read addon prices.
        normalizeAddonUnitPrices(receipt);

        return receipt;
    }

    /**
     * Copies the text one char at a time, dropping ESC/POS command sequences and other control
     * chars, then trims each line and drops empty ones. Lines are joined by a single \n; a \r
     * inside a line can remain, and parse converts it.
     */
    private String cleanEscPosText(String text) {
        StringBuilder output = new StringBuilder();
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);

            // The skip count covers the command byte plus its parameter bytes: ESC a n skips 2, so
            // the byte n is not printed as text, and ESC p consumes three parameters. An unknown
            // command drops only the command byte, and a trailing ESC is dropped alone.
            if (c == 0x1B) { // ESC
                if (i + 1 < length) {
                    char command = text.charAt(i + 1);

                    if (command == '@') {
                        i += 1;
                    } else if (command == 'a') {
                        i += 2;
                    } else if (command == 'E') {
                        i += 2;
                    } else if (command == 't') {
                        i += 2;
                    } else if (command == 'M') {
                        i += 2;
                    } else if (command == 'p') {
                        i += 4;
                    } else {
                        i += 1;
                    }
                }
                continue;
            }

            // GS ! consumes one parameter byte; any other GS command drops only its command byte,
            // so parameter bytes that follow it are handled by the checks below.
            if (c == 0x1D) { // GS
                if (i + 1 < length) {
                    char command = text.charAt(i + 1);
                    if (command == '!') {
                        i += 2;
                    } else {
                        i += 1;
                    }
                }
                continue;
            }

            // FS drops itself and the byte after it.
            if (c == 0x1C) { // FS
                if (i + 1 < length) {
                    i += 1;
                }
                continue;
            }

            // DLE drops itself and the next two bytes, but only when both exist; near the end of
            // the text only the DLE goes.
            if (c == 0x10) { // DLE
                if (i + 2 < length) {
                    i += 2;
                }
                continue;
            }

            if (c == 0x00 || c == 0x01 || c == 0x02 || c == 0x03
                    || c == 0x04 || c == 0x05 || c == 0x06 || c == 0x07
                    || c == 0x08 || c == 0x0B || c == 0x0C
                    || c == 0x0E || c == 0x0F) {
                continue;
            }

            if (c == '\n' || c == '\r') {
                output.append(c);
                continue;
            }

            // Tabs become single spaces rather than being dropped, so the words on either side
            // stay separated.
            if (c == '\t') {
                output.append(' ');
                continue;
            }

            // Catches the remaining C0 controls and DEL.
            if (c < 0x20 || c == 0x7F) {
                continue;
            }

            if (c == '\uFFFD') {
                continue;
            }

            output.append(c);
        }

        String result = output.toString();

        // U+0080 passes the per-char checks above and is stripped from the built string here.
        result = result.replace("\u0080", "");
        result = result.replace("\uFFFD", "");

        String[] lines = result.split("\\n", -1);
        StringBuilder cleaned = new StringBuilder();

        // Trimming each line lets later patterns anchor on the first visible character, and
        // dropping blank lines means a pending name is completed by the next real line.
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                cleaned.append(trimmed).append('\n');
            }
        }

        // The final trim removes the \n appended after the last line.
        return cleaned.toString().trim();
    }

    /**
     * State machine over the lines: items are read only between a product header line and a
     * closing separator or summary row. Two pending slots carry a name-only item or addon into the
     * next line, where a bare price completes it. Pattern order decides which reading a line gets.
     * An unmatched line after products started is appended to the previous item's name.
     */
    private void parseItems(String text, FiscalReceipt receipt, String vatRate) {
        String[] lines = text.split("\\n");

        // itemSection is true between the header and the end of the table, headerFinished is set
        // after the header rule or first item-like line, and productsStarted means an item was
        // added since the header, which lets a separator end the section.
        boolean itemSection = false;
        boolean headerFinished = false;
        boolean productsStarted = false;
        String pendingItemName = null;
        String pendingItemQuantity = null;
        String pendingAddonName = null;
        String pendingAddonQuantity = null;

        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();

            if (line.isEmpty()) {
                continue;
            }

            // A pending addon must be completed by the next non-empty line; if that line is not a
            // bare price, the pending addon is discarded and the line is parsed normally below.
            // These checks run before the section checks.
            if (pendingAddonName != null) {
                Matcher pendingAddonPriceMatcher = PRICE_ONLY_PATTERN.matcher(line);
                if (pendingAddonPriceMatcher.matches()) {
                    addItem(
                            receipt,
                            pendingAddonName,
                            pendingAddonQuantity,
                            normalizeNumber(pendingAddonPriceMatcher.group(1)),
                            vatRate,
                            true
                    );
                    productsStarted = true;
                    pendingAddonName = null;
                    pendingAddonQuantity = null;
                    continue;
                }

                pendingAddonName = null;
                pendingAddonQuantity = null;
            }

            // Same rule for a pending item: "2 x Burger" then "10,00" adds Burger with quantity 2
            // and line total 10.00, which addItem turns into unit price 5.00.
            if (pendingItemName != null) {
                Matcher pendingPriceMatcher = PRICE_ONLY_PATTERN.matcher(line);
                if (pendingPriceMatcher.matches()) {
                    addItem(
                            receipt,
                            pendingItemName,
                            pendingItemQuantity,
                            normalizeNumber(pendingPriceMatcher.group(1)),
                            vatRate
                    );
                    productsStarted = true;
                    pendingItemName = null;
                    pendingItemQuantity = null;
                    continue;
                }

                pendingItemName = null;
                pendingItemQuantity = null;
            }

            // A header line resets all three flags, so a later product table in the same text is
            // read as well.
            if (PRODUCT_HEADER_PATTERN.matcher(line).matches()) {
                itemSection = true;
                headerFinished = false;
                productsStarted = false;
                continue;
            }

            if (!itemSection) {
                continue;
            }

            // The first separator after the header is the header rule. Later ones end the section
            // only after an item was added, so rules before the first product are skipped.
            if (SEPARATOR_PATTERN.matcher(line).matches()) {
                if (!headerFinished) {
                    headerFinished = true;
                    continue;
                }

                if (productsStarted) {
                    itemSection = false;
                }

                continue;
            }

            // Without a rule under the header, the first line that looks like an item ends the
            // header; non-item lines before it are skipped.
            if (!headerFinished) {
                if (!looksLikeItem(line)) {
                    continue;
                }

                headerFinished = true;
            }

            // Addon patterns go before item patterns because a + line such as "+ Cheese 2 1,00"
            // also matches ITEM_PATTERN, with "+ Cheese" as the name.
            Matcher singaporeAddonQtyMatcher = SINGAPORE_ADDON_QTY_PATTERN.matcher(line);
            if (singaporeAddonQtyMatcher.matches()) {
                addItem(
                        receipt,
                        singaporeAddonQtyMatcher.group(1).trim(),
                        normalizeNumber(singaporeAddonQtyMatcher.group(2)),
                        normalizeNumber(singaporeAddonQtyMatcher.group(3)),
                        vatRate,
                        true
                );
                productsStarted = true;
                continue;
            }

            // A (xN) addon without a price waits for the next line.
            Matcher usAddonNameOnlyMatcher = US_ADDON_NAME_ONLY_PATTERN.matcher(line);
            if (usAddonNameOnlyMatcher.matches()) {
                pendingAddonName = usAddonNameOnlyMatcher.group(1).trim();
                pendingAddonQuantity = normalizeNumber(usAddonNameOnlyMatcher.group(2));
                continue;
            }

            Matcher usAddonMatcher = US_ADDON_PATTERN.matcher(line);
            if (usAddonMatcher.matches()) {
                String name = usAddonMatcher.group(1).trim();
                String quantity = normalizeNumber(usAddonMatcher.group(2));
                String price = normalizeNumber(usAddonMatcher.group(3));
                addItem(receipt, name, quantity, price, vatRate, true);
                productsStarted = true;
                continue;
            }

            Matcher singaporeAddonMatcher = SINGAPORE_ADDON_PATTERN.matcher(line);
            if (singaporeAddonMatcher.matches()) {
                addItem(
                        receipt,
                        singaporeAddonMatcher.group(1).trim(),
                        "1",
                        normalizeNumber(singaporeAddonMatcher.group(2)),
                        vatRate,
                        true
                );
                productsStarted = true;
                continue;
            }

            Matcher usItemMatcher = US_ITEM_PATTERN.matcher(line);
            if (usItemMatcher.matches()) {
                String quantity = normalizeNumber(usItemMatcher.group(1));
                String name = usItemMatcher.group(2).trim();
                String price = normalizeNumber(usItemMatcher.group(3));

                // A summary keyword in the name position ends the item section, and the row is not
                // added.
                if (isSummaryLine(name)) {
                    itemSection = false;
                    continue;
                }

                addItem(receipt, name, quantity, price, vatRate);
                productsStarted = true;
                continue;
            }

            Matcher usItemNameOnlyMatcher = US_ITEM_NAME_ONLY_PATTERN.matcher(line);
            if (usItemNameOnlyMatcher.matches()) {
                String name = usItemNameOnlyMatcher.group(2).trim();
                // A name-only summary row is skipped without ending the section.
                if (!isSummaryLine(name)) {
                    pendingItemName = name;
                    pendingItemQuantity = normalizeNumber(usItemNameOnlyMatcher.group(1));
                }
                continue;
            }

            // The column layout is tried before ITEM_PATTERN, which also accepts rows such as
            // "Burger  2  5,00".
            Matcher cyletraMatcher = CYLETRA_COLUMN_ITEM_PATTERN.matcher(line);
            if (cyletraMatcher.matches()) {
                String name = cyletraMatcher.group(1).trim();
                String quantity = normalizeNumber(cyletraMatcher.group(2));
                String price = normalizeNumber(cyletraMatcher.group(3));

                if (isSummaryLine(name)) {
                    itemSection = false;
                    continue;
                }

                addItem(receipt, name, quantity, price, vatRate);
                productsStarted = true;
                continue;
            }

            Matcher itemMatcher = ITEM_PATTERN.matcher(line);
            if (itemMatcher.matches()) {
                String name = itemMatcher.group(1).trim();
                String quantity = normalizeNumber(itemMatcher.group(2));
                String price = normalizeNumber(itemMatcher.group(3));

                if (isSummaryLine(name)) {
                    itemSection = false;
                    continue;
                }

                addItem(receipt, name, quantity, price, vatRate);
                productsStarted = true;
                continue;
            }

            // Handle continuation lines (product names that wrap)
            if (productsStarted && !receipt.items.isEmpty()) {
                // The last item is replaced by a new Item with the wrapped text appended after a
                // space; quantity, price, VAT rate and addon flag are carried over.
                FiscalReceipt.Item previous = receipt.items.get(receipt.items.size() - 1);
                String continuation = line.trim();

                // Lines rejected by isContinuationLine, such as + lines, summary rows and
                // separators, are ignored here.
                if (isContinuationLine(continuation)) {
                    String updatedName = previous.name + " " + continuation;
                    receipt.items.set(
                            receipt.items.size() - 1,
                            new FiscalReceipt.Item(
                                    previous.productId,
                                    updatedName,
                                    previous.quantity,
                                    previous.unitPrice,
                                    previous.vatRate,
                                    previous.addon
                            )
                    );
                }
            }
        }
    }

    /**
     * Scans every line outside the ignore list against the same patterns in the same order as
     * parseItems, with CYLETRA_SIMPLE_ITEM_PATTERN added, but without header or section state.
     * Summary rows are skipped instead of ending anything, and unmatched lines are ignored, so
     * wrapped names are not joined.
     */
    private void parseItemsFallback(String text, FiscalReceipt receipt, String vatRate) {
        String[] lines = text.split("\\n");
        String pendingItemName = null;
        String pendingItemQuantity = null;
        String pendingAddonName = null;
        String pendingAddonQuantity = null;

        for (String rawLine : lines) {
            if (rawLine == null) {
                continue;
            }

            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }

            // Ignored lines are dropped before the pending checks, so a header-like row between a
            // name-only line and its price does not cancel the pending entry.
            if (shouldIgnoreFallbackLine(line)) {
                continue;
            }

            // Pending entries follow the same next-line rule as in parseItems.
            if (pendingAddonName != null) {
                Matcher pendingAddonPriceMatcher = PRICE_ONLY_PATTERN.matcher(line);
                if (pendingAddonPriceMatcher.matches()) {
                    addItem(
                            receipt,
                            pendingAddonName,
                            pendingAddonQuantity,
                            normalizeNumber(pendingAddonPriceMatcher.group(1)),
                            vatRate,
                            true
                    );
                    pendingAddonName = null;
                    pendingAddonQuantity = null;
                    continue;
                }

                pendingAddonName = null;
                pendingAddonQuantity = null;
            }

            if (pendingItemName != null) {
                Matcher pendingPriceMatcher = PRICE_ONLY_PATTERN.matcher(line);
                if (pendingPriceMatcher.matches()) {
                    addItem(
                            receipt,
                            pendingItemName,
                            pendingItemQuantity,
                            normalizeNumber(pendingPriceMatcher.group(1)),
                            vatRate
                    );
                    pendingItemName = null;
                    pendingItemQuantity = null;
                    continue;
                }

                pendingItemName = null;
                pendingItemQuantity = null;
            }

            Matcher singaporeAddonQty = SINGAPORE_ADDON_QTY_PATTERN.matcher(line);
            if (singaporeAddonQty.matches()) {
                addItem(
                        receipt,
                        singaporeAddonQty.group(1).trim(),
                        normalizeNumber(singaporeAddonQty.group(2)),
                        normalizeNumber(singaporeAddonQty.group(3)),
                        vatRate,
                        true
                );
                continue;
            }

            Matcher usAddonNameOnlyFallback = US_ADDON_NAME_ONLY_PATTERN.matcher(line);
            if (usAddonNameOnlyFallback.matches()) {
                pendingAddonName = usAddonNameOnlyFallback.group(1).trim();
                pendingAddonQuantity = normalizeNumber(usAddonNameOnlyFallback.group(2));
                continue;
            }

            Matcher addon = US_ADDON_PATTERN.matcher(line);
            if (addon.matches()) {
                addItem(
                        receipt,
                        addon.group(1).trim(),
                        normalizeNumber(addon.group(2)),
                        normalizeNumber(addon.group(3)),
                        vatRate,
                        true
                );
                continue;
            }

            Matcher singaporeAddon = SINGAPORE_ADDON_PATTERN.matcher(line);
            if (singaporeAddon.matches()) {
                addItem(
                        receipt,
                        singaporeAddon.group(1).trim(),
                        "1",
                        normalizeNumber(singaporeAddon.group(2)),
                        vatRate,
                        true
                );
                continue;
            }

            Matcher us = US_ITEM_PATTERN.matcher(line);
            if (us.matches()) {
                String name = us.group(2).trim();
                if (!isSummaryLine(name)) {
                    addItem(receipt, name, normalizeNumber(us.group(1)), normalizeNumber(us.group(3)), vatRate);
                }
                continue;
            }

            Matcher usNameOnly = US_ITEM_NAME_ONLY_PATTERN.matcher(line);
            if (usNameOnly.matches()) {
                String name = usNameOnly.group(2).trim();
                if (!isSummaryLine(name)) {
                    pendingItemName = name;
                    pendingItemQuantity = normalizeNumber(usNameOnly.group(1));
                }
                continue;
            }

            Matcher cyletra = CYLETRA_COLUMN_ITEM_PATTERN.matcher(line);
            if (cyletra.matches()) {
                String name = cyletra.group(1).trim();
                if (!isSummaryLine(name)) {
                    addItem(receipt, name, normalizeNumber(cyletra.group(2)), normalizeNumber(cyletra.group(3)), vatRate);
                }
                continue;
            }

            Matcher simple = CYLETRA_SIMPLE_ITEM_PATTERN.matcher(line);
            if (simple.matches()) {
                String name = simple.group(1).trim();
                if (!isSummaryLine(name)) {
                    addItem(receipt, name, normalizeNumber(simple.group(2)), normalizeNumber(simple.group(3)), vatRate);
                }
                continue;
            }

            Matcher original = ITEM_PATTERN.matcher(line);
            if (original.matches()) {
                String name = original.group(1).trim();
                if (!isSummaryLine(name)) {
                    addItem(receipt, name, normalizeNumber(original.group(2)), normalizeNumber(original.group(3)), vatRate);
                }
                continue;
            }
        }
    }

    /**
     * parseItems uses this only to find where the header ends. It accepts a line that any of the
     * nine item or addon patterns would read, except summary rows and separators.
     */
    private boolean looksLikeItem(String line) {
        if (line == null || line.trim().isEmpty()) {
            return false;
        }

        String value = line.trim();
        if (isSummaryLine(value) || SEPARATOR_PATTERN.matcher(value).matches()) {
            return false;
        }

        return US_ADDON_PATTERN.matcher(value).matches()
                || SINGAPORE_ADDON_QTY_PATTERN.matcher(value).matches()
                || US_ADDON_NAME_ONLY_PATTERN.matcher(value).matches()
                || SINGAPORE_ADDON_PATTERN.matcher(value).matches()
                || US_ITEM_PATTERN.matcher(value).matches()
                || US_ITEM_NAME_ONLY_PATTERN.matcher(value).matches()
                || CYLETRA_COLUMN_ITEM_PATTERN.matcher(value).matches()
                || CYLETRA_SIMPLE_ITEM_PATTERN.matcher(value).matches()
                || ITEM_PATTERN.matcher(value).matches();
    }

    /**
     * Adds table, date, time, operator and waiter rows to the isSummaryLine keywords, plus header
     * and separator lines. Tests use the lowercased line by equality or prefix, so a line that
     * begins with one of these words in any case is ignored, whatever follows.
     */
    private boolean shouldIgnoreFallbackLine(String value) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }

        String normalized = value.trim().toLowerCase();

        if (PRODUCT_HEADER_PATTERN.matcher(value).matches()) {
            return true;
        }

        if (SEPARATOR_PATTERN.matcher(value).matches()) {
            return true;
        }

        return normalized.equals("product")
                || normalized.equals("subtotal")
                || normalized.startsWith("product(")
                || normalized.startsWith("tvsh(")
                || normalized.equals("tax summary")
                || normalized.startsWith("total amount")
                || normalized.startsWith("cash")
                || normalized.startsWith("card")
                || normalized.startsWith("bill no.")
                || normalized.startsWith("order id")
                || normalized.startsWith("table")
                || normalized.startsWith("date")
                || normalized.startsWith("time")
                || normalized.startsWith("operator")
                || normalized.startsWith("waiter");
    }

    private void addItem(FiscalReceipt receipt, String name, String quantity, String price, String vatRate) {
        addItem(receipt, name, quantity, price, vatRate, false);
    }

    /**
     * Blank names are never added. Addon prices are stored as given here, while an ordinary item
     * with quantity above 1 has its price read as a line total and divided to a two-decimal unit
     * price.
     */
    private void addItem(FiscalReceipt receipt, String name, String quantity, String price, String vatRate, boolean addon) {
        if (receipt == null || name == null || name.trim().isEmpty()) {
            return;
        }

        String fiscalName = name.trim();

        if (addon) {
            // Zero-value addon lines (ingredients/removals) are not exported.
            if (price != null) {
                // An unparseable price, including an empty string, keeps the addon; only a parsed
                // value at or below 0.000001 drops it.
                try {
                    if (Double.parseDouble(price.replace(',', '.')) <= 0.000001) {
                        return;
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            // Any leading + and the spaces after it are removed from the stored name, and a name
            // left empty is dropped.
            fiscalName = fiscalName.replaceFirst("^\\+\\s*", "").trim();

            if (fiscalName.isEmpty()) {
                return;
            }
        } else {
            // Example: quantity 3 and price 10,00 give 10.00 / 3 = 3.33 (HALF_UP). A quantity of 1
            // or less, e.g. 0.5, keeps the price. If either value fails to parse, e.g. an empty
            // quantity, the price stays as read.
            try {
                java.math.BigDecimal qty = new java.math.BigDecimal((quantity == null ? "" : quantity.replace(',', '.').trim()));
                java.math.BigDecimal total = new java.math.BigDecimal((price == null ? "" : price.replace(',', '.').trim()));
                if (qty.compareTo(java.math.BigDecimal.ZERO) > 0 && qty.compareTo(java.math.BigDecimal.ONE) > 0) {
                    price = total.divide(qty, 2, java.math.RoundingMode.HALF_UP)
                            .setScale(2, java.math.RoundingMode.HALF_UP)
                            .toPlainString();
                }
            } catch (Exception ignored) {
            }
        }

        // productId is left null. The price is a unit price for ordinary items, but for an addon
        // it may still be a line total until normalizeAddonUnitPrices runs.
        receipt.items.add(new FiscalReceipt.Item(null, fiscalName, quantity, price, vatRate, addon));
    }

    // Some POS printers encode addon/topping line prices as line-total values.
    // If normal-item subtotal plus addon line totals equals the total amount,
    // convert those addon line totals into unit prices for the fiscal printer.
    private void normalizeAddonUnitPrices(FiscalReceipt receipt) {
        if (receipt == null || receipt.items == null || receipt.items.isEmpty()) {
            return;
        }

        java.math.BigDecimal expected = parseMoney(receipt.total);
        if (expected == null) {
            // Without a total, assume addon prices are line totals.
            normalizeExplicitAddonLineTotals(receipt);
            return;
        }

        // Ordinary items are summed as price × quantity, since addItem already divided them, while
        // each addon is summed both as a line total (price) and as a unit price (price ×
        // quantity). Items with a missing, unparseable or non-positive quantity are left out.
        java.math.BigDecimal normalSum = java.math.BigDecimal.ZERO;
        java.math.BigDecimal addonLineSum = java.math.BigDecimal.ZERO;
        java.math.BigDecimal addonUnitSum = java.math.BigDecimal.ZERO;
        boolean hasMultiQtyAddon = false;

        for (FiscalReceipt.Item item : receipt.items) {
            if (item == null) {
                continue;
            }

            java.math.BigDecimal qty = parseMoney(item.quantity);
            java.math.BigDecimal price = parseMoney(item.unitPrice);
            if (qty == null || price == null || qty.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                continue;
            }

            if (item.addon) {
                addonLineSum = addonLineSum.add(price);
                addonUnitSum = addonUnitSum.add(price.multiply(qty));
                if (qty.compareTo(java.math.BigDecimal.ONE) > 0) {
                    hasMultiQtyAddon = true;
                }
            } else {
                normalSum = normalSum.add(price.multiply(qty));
            }
        }

        // When no addon has quantity above 1, both readings give the same sum and nothing is
        // converted.
        if (!hasMultiQtyAddon) {
            return;
        }

        // Worked case: Burger 1 × 5.00 plus addon Cheese qty 2 at 2.00 with total 7.00 gives a
        // line sum of 7.00, which matches, and a unit sum of 9.00, which does not, so Cheese
        // becomes 1.00. With total 9.00 only the unit reading matches and 2.00 is kept.
        boolean lineMatches = moneyEquals(normalSum.add(addonLineSum), expected);
        boolean unitMatches = moneyEquals(normalSum.add(addonUnitSum), expected);

        // Taken together, the two branches divide addon prices in every case except when only the
        // unit-price reading matches the total.
        if (lineMatches && !unitMatches) {
            normalizeExplicitAddonLineTotals(receipt);
        } else if (lineMatches || !unitMatches) {
            // If both match or neither matches, still fall back to the addon line total convention.
            normalizeExplicitAddonLineTotals(receipt);
        }
    }

    /**
     * Replaces each addon with quantity above 1 by a copy priced at price / quantity, HALF_UP to
     * two decimals, e.g. 5.00 for 3 becomes 1.67. Ordinary items and addons of quantity 1 or less
     * are untouched. A second call would divide again, so it runs at most once per receipt.
     */
    private void normalizeExplicitAddonLineTotals(FiscalReceipt receipt) {
        for (int i = 0; i < receipt.items.size(); i++) {
            FiscalReceipt.Item item = receipt.items.get(i);
            if (item == null || !item.addon) {
                continue;
            }

            java.math.BigDecimal qty = parseMoney(item.quantity);
            java.math.BigDecimal lineTotal = parseMoney(item.unitPrice);
            if (qty == null || lineTotal == null || qty.compareTo(java.math.BigDecimal.ONE) <= 0) {
                continue;
            }

            String unitPrice = lineTotal.divide(qty, 2, java.math.RoundingMode.HALF_UP)
                    .setScale(2, java.math.RoundingMode.HALF_UP)
                    .toPlainString();
            receipt.items.set(i, new FiscalReceipt.Item(item.productId, item.name, item.quantity, unitPrice, item.vatRate, true));
        }
    }

    /**
     * Accepts a comma or a dot as the decimal mark and returns null for null, blank or unparseable
     * input, so callers can skip the value.
     */
    private java.math.BigDecimal parseMoney(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        try {
            return new java.math.BigDecimal(value.trim().replace(',', '.'));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Values are equal within one cent inclusive: 9.99 and 10.00 match, 9.98 and 10.00 do not. A
     * null on either side never matches.
     */
    private boolean moneyEquals(java.math.BigDecimal a, java.math.BigDecimal b) {
        if (a == null || b == null) {
            return false;
        }
        return a.subtract(b).abs().compareTo(new java.math.BigDecimal("0.01")) <= 0;
    }

    /**
     * Keyword test on the lowercased trimmed text: product, subtotal and tax summary must match
     * exactly, the others only as prefixes, so "Cash 20.00" and "Card" both count as summaries.
     */
    private boolean isSummaryLine(String value) {
        if (value == null) {
            return false;
        }

        String normalized = value.trim().toLowerCase();

        return normalized.equals("product")
                || normalized.equals("subtotal")
                || normalized.startsWith("product(")
                || normalized.startsWith("tvsh(")
                || normalized.equals("tax summary")
                || normalized.startsWith("total amount")
                || normalized.startsWith("cash")
                || normalized.startsWith("card")
                || normalized.startsWith("bill no.")
                || normalized.startsWith("order id");
    }

    /**
     * Uses the same keyword list as isSummaryLine, negated, and also rejects + lines and
     * separators; any other line, including plain numbers, counts as a wrapped item name.
     */
    private boolean isContinuationLine(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }

        String normalized = value.trim().toLowerCase();
        if (normalized.startsWith("+")) {
            return false;
        }

        return !normalized.equals("product")
                && !normalized.equals("subtotal")
                && !normalized.startsWith("product(")
                && !normalized.startsWith("tvsh(")
                && !normalized.equals("tax summary")
                && !normalized.startsWith("total amount")
                && !normalized.startsWith("cash")
                && !normalized.startsWith("card")
                && !normalized.startsWith("bill no.")
                && !normalized.startsWith("order id")
                && !SEPARATOR_PATTERN.matcher(value).matches();
    }

    /**
     * Only trims and turns commas into dots, e.g. " 5,00" becomes "5.00"; null becomes the empty
     * string, which the BigDecimal parsing later rejects.
     */
    private String normalizeNumber(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace(",", ".");
    }

    /**
     * Returns the fallback rate that parse applies when no Tvsh line is present.
     */
    public String defaultVat() {
        return DEFAULT_VAT;
    }
}
