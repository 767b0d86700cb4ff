package bank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import common.PayUtils;

/** Hands a "0103" payment, with the token from the bank's web page, to the bank app. */
public final class BankPayHelper {
    /**
     * The package that isBankAppInstalled checks and that startPay binds its intent to, so the
     * link opens in this app and no other.
     */
    public static final String BANK_APP_PACKAGE = "com.android.bankabc";

    public static boolean isBankAppInstalled(Context context) {
        return PayUtils.isAppInstalled(context, BANK_APP_PACKAGE);
    }

    /**
     * Starts the bank app through a link that carries the method, the token and the package and
     * activity class that the bank app returns to.
     */
    public static void startPay(Activity activity, String appPackage, String callbackActivity, String method, String token) {
        Uri uri = new Uri.Builder()
                .scheme("bankabc")
                .authority("pay")
                .appendQueryParameter("method", method)
                .appendQueryParameter("tokenID", token)
                .appendQueryParameter("callbackPackage", appPackage)
                .appendQueryParameter("callbackActivity", callbackActivity)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(BANK_APP_PACKAGE);
        // Throws ActivityNotFoundException when the bank app is absent, so check
        // isBankAppInstalled first.
        activity.startActivity(intent);
    }

    private BankPayHelper() {
    }
}
