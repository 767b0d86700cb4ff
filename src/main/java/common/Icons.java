package common;

import com.evvinia.unifypay.sdk.R;

/** The toolbar's back icon and the icon shown until a pay type's own icon loads. */
public final class Icons {
    /**
     * Resource ids, not drawables.
     */
    public static final int back = R.drawable.unifypay_back;
    public static final int payTypeDefault = R.drawable.unifypay_pay_type_default;

    private Icons() {
    }
}
