// Stand-in for the Tapjoy offer-wall SDK (an ad service no registry here serves): it connects
// while there is a network; the balance is 0 points (unpaid), and no offer earns any.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

public class Tapjoy {

    private static final String CURRENCY = "points";

    private static int points = 0;
    private static int reported = 0;
    private static TJEarnedCurrencyListener earnedCurrencyListener;

    /**
     * sdkKey and flags are ignored and the answer comes at once; the SDK connects to its servers
     * with that key.
     */
    public static void connect(Context context, String sdkKey, Map<String, ?> flags, TJConnectListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        if (points > reported && earnedCurrencyListener != null) {
            earnedCurrencyListener.onEarnedCurrency(CURRENCY, points - reported);
        }
        reported = points;
        listener.onGetCurrencyBalanceResponse(CURRENCY, points);
    }

    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        if (points < amount) {
            listener.onSpendCurrencyResponseFailure("Not enough " + CURRENCY);
            return;
        }
        points -= amount;
        reported = points;
        listener.onSpendCurrencyResponse(CURRENCY, points);
    }

    /**
     * Opens nothing, whereas the SDK shows its offer wall.
     */
    public static void showOffers() {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
