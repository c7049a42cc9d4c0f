/*
 * Stand-in for the Tapjoy SDK (an ad service, not rebuilt). The currency balance is held in
 * memory and stays 0 until a test's own call sets it.
 */
package com.tapjoy;

import android.content.Context;

public class Tapjoy {
    private static final String CURRENCY_NAME = "Hearts";
    private static boolean connected = false;
    private static int balance = 0;

    public static boolean connect(Context context, String sdkKey) {
        connected = true;
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    /** Test input: the user's balance on the Tapjoy service. */
    public static void setCurrencyBalance(int amount) {
        balance = amount;
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        if (!connected) {
            listener.onGetCurrencyBalanceResponseFailure("Tapjoy is not connected");
            return;
        }
        listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, balance);
    }

    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        if (!connected) {
            listener.onSpendCurrencyResponseFailure("Tapjoy is not connected");
        } else if (amount > balance) {
            listener.onSpendCurrencyResponseFailure("Balance too low");
        } else {
            balance -= amount;
            listener.onSpendCurrencyResponse(CURRENCY_NAME, balance);
        }
    }
}
