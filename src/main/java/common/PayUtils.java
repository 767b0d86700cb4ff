package common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.math.BigDecimal;

/** Helpers that the payment screens share. */
public final class PayUtils {

    /**
     * Turns an amount in fen, such as trxamt, into yuan with two decimals: "1234" gives "12.34".
     */
    public static String formatAmount(String fen) {
        // BigDecimal keeps the value exact; "5" gives "0.05". A null or non-numeric string throws.
        return new BigDecimal(fen).movePointLeft(2).toPlainString();
    }

    /**
     * A restriction names the device makers that a pay type is offered on, separated by commas.
     */
    public static boolean isRestrictionMet(String restriction) {
        // Names are trimmed and compared without case, so "HUAWEI, honor" matches a maker of
        // "HONOR". "" names no real maker, so callers treat it as "all" before calling.
        for (String maker : restriction.split(",")) {
            if (maker.trim().equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 only ask whether the package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when an installed activity handles the intent. */
    public static boolean canResolve(Context context, Intent intent) {
        // resolveActivity returns null when no activity handles the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    private PayUtils() {
    }
}
