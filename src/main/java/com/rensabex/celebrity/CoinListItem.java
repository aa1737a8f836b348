/*
 * Immutable holder for one coin row: the sku that picks the row background, the coin count, the
 * amount and its currency, each kept as given and read back unchanged by CoinListAdapter.
 */
package com.rensabex.celebrity;

class CoinListItem {

    private String sku;
    private String coin;
    private String amount;
    private String currency;

    public CoinListItem(String sku, String coin, String amount, String currency) {
        this.sku = sku;
        this.coin = coin;
        this.amount = amount;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getCoin() {
        return coin;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

}
