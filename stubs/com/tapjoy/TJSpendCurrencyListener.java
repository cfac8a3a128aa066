// Stand-in for a Tapjoy SDK listener (no registry here serves it).
package com.tapjoy;

public interface TJSpendCurrencyListener {
    void onSpendCurrencyResponse(String currencyName, int balance);
    void onSpendCurrencyResponseFailure(String error);
}
