/* Stand-in for the Tapjoy SDK (an ad service, not rebuilt): the answer to a balance query. */
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
