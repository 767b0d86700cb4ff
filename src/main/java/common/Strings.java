package common;

import com.evvinia.unifypay.sdk.R;

/** The SDK's strings, as the activities and the gateway client name them. */
public final class Strings {
    public static final int retryText = R.string.unifypay_retry;
    public static final int amountFormat = R.string.unifypay_amount;
    public static final int payButtonFormat = R.string.unifypay_pay_button;
    /**
     * PayApi appends paths such as "payTypes" with no separator, so this value needs its trailing
     * slash.
     */
    public static final int gatewayUrl = R.string.unifypay_gateway_url;

    private Strings() {
    }
}
