package common;

import com.evvinia.unifypay.sdk.R;

/** The drawables of the pay type rows. */
public final class Drawables {
    /**
     * A resource id; resolve it through a Context.
     */
    public static final int arrowRight = R.drawable.unifypay_arrow_right;

    private Drawables() {
    }
}
