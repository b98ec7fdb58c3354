// Stand-in for the Tune SDK's event: only the members this project calls.
package com.tune;

public class TuneEvent {

    final String name;

    double revenue = 0;

    String currencyCode = null;

    String receiptData = null;

    String receiptSignature = null;

    public TuneEvent(final String name) {
        this.name = name;
    }

    public TuneEvent withRevenue(final double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(final String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public TuneEvent withReceipt(final String receiptData, final String receiptSignature) {
        this.receiptData = receiptData;
        this.receiptSignature = receiptSignature;
        return this;
    }

}
