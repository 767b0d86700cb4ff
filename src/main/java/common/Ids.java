/*
 * Re-exports R.id constants under short names; the checkout and payment screens, and the test,
 * find the toolbar, amount, order number, retry link, pay type group, buttons and icon through
 * them.
 */
package common;

import com.evvinia.unifypay.sdk.R;

/** The view ids that the activities look up. */
public final class Ids {
    public static final int toolbar = R.id.toolbar;
    public static final int title = R.id.title;
    public static final int amount = R.id.amount;
    public static final int orderNo = R.id.order_no;
    public static final int retry = R.id.retry;
    public static final int payTypeGroup = R.id.pay_type_group;
    public static final int confirmButton = R.id.confirm_button;
    public static final int payButton = R.id.pay_button;
    public static final int payTypeIcon = R.id.pay_type_icon;

    private Ids() {
    }
}
