/*
 * Immutable record of one coin log entry, filled by CoinLogList from the fields "me", "tyt", "am"
 * and "da"; the method picks the row shade in CoinLogListAdapter, and the other fields are shown
 * as text.
 */
package com.rensabex.celebrity;

class CoinLogListItem {

    private String method;
    private String type;
    private String amount;
    private String date;

    public CoinLogListItem(String method, String type, String amount, String date) {
        this.method = method;
        this.type = type;
        this.amount = amount;
        this.date = date;
    }

    public String getMethod() {
        return method;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
