/*
 * Maps the pay type rows' top margin, padding and icon size to their dimension resource ids.
 */
package common;

import com.evvinia.unifypay.sdk.R;

/** The sizes of the pay type rows. */
public final class Dimens {
    public static final int payTypeMarginTop = R.dimen.unifypay_pay_type_margin_top;
    public static final int payTypePadding = R.dimen.unifypay_pay_type_padding;
    public static final int payTypeIconSize = R.dimen.unifypay_pay_type_icon_size;

    private Dimens() {
    }
}
