/* Stand-in for the Tapjoy SDK (an ad service, not rebuilt): the answer to a spend. */
package com.tapjoy;

public interface TJSpendCurrencyListener {
    void onSpendCurrencyResponse(String currencyName, int balance);

    void onSpendCurrencyResponseFailure(String error);
}
