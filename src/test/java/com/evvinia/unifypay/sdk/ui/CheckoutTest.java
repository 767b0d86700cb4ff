package com.evvinia.unifypay.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import common.Ids;
import gateway.GatewayStub;

/** Runs the checkout and the payment screen as a merchant app would, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private static GatewayStub gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = GatewayStub.start(GatewayStub.PORT);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    /** Runs the main looper until the condition holds, while the gateway answers on its threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static PayTypeActivity openCheckout(String trxamt) throws InterruptedException {
        HashMap<String, String> payment = new HashMap<>();
        payment.put("cusid", "990440");
        payment.put("appid", "00000051");
        payment.put("trxamt", trxamt);
        payment.put("reqsn", "R2026121201");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayTypeActivity.class).putExtra("payment", payment);
        final PayTypeActivity activity = Robolectric.buildActivity(PayTypeActivity.class, intent).setup().get();
        await(() -> group(activity).getChildCount() > 0 || activity.findViewById(Ids.retry).getVisibility() == View.VISIBLE);
        return activity;
    }

    static RadioGroup group(Activity activity) {
        return activity.findViewById(Ids.payTypeGroup);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkoutShowsTheOrderAndThePayTypesOfferedOnThisDevice() throws Exception {
        PayTypeActivity activity = openCheckout("1234");
        assertEquals("¥12.34", text(activity, Ids.amount));
        assertEquals("R2026121201", text(activity, Ids.orderNo));
        assertEquals("确认支付 ¥12.34", text(activity, Ids.confirmButton));
        assertEquals("请选择支付方式", text(activity, Ids.title));
        RadioGroup group = group(activity);
        assertEquals(3, group.getChildCount());
        assertEquals("农业银行", ((RadioButton) group.getChildAt(2)).getText().toString());
    }
}
