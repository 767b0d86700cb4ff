package common;

import com.evvinia.unifypay.sdk.R;

/** The SDK's layouts, as the activities name them. */
public final class Layouts {
    /**
     * Resource ids to pass to setContentView or an inflater.
     */
    public static final int payType = R.layout.unifypay_pay_type;
    public static final int payment = R.layout.unifypay_payment;

    private Layouts() {
    }
}
