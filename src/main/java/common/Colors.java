package common;

import com.evvinia.unifypay.sdk.R;

/** The colours of the pay type rows. */
public final class Colors {
    /**
     * Resource ids, not colour values; resolve them through a Context.
     */
    public static final int payTypeText = R.color.unifypay_pay_type_text;
    public static final int payTypeBackground = R.color.unifypay_pay_type_background;

    private Colors() {
    }
}
