/*
 * Drives the checkout (PayTypeActivity) and payment (PaymentActivity) screens under Robolectric
 * against a GatewayStub on a real local port. The stub lives for the whole class, so orders and
 * paid state carry over between tests. Helpers open the checkout with a fixed merchant order,
 * click a pay type row and confirm, and capture the intent meant to open PaymentActivity. await
 * pumps the main looper so that results PayApi posts from its pool threads arrive. Rows 0, 1 and 2
 * yield wallet order text, an app link and the bank's 0103 web page.
 */
package com.evvinia.unifypay.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evvinia.unifypay.sdk.bean.response.PaymentResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import bank.BankPayHelper;
import common.Icons;
import common.Ids;
import common.PayUtils;
import gateway.GatewayStub;

/** Runs the checkout and the payment screen as a merchant app would, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * The unreachable-gateway test stops this instance and stores the restarted one here, so
     * stopGateway stops whichever is current.
     */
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
        // Checks first and returns at once if the condition holds; otherwise it idles the main
        // looper, sleeps 5 ms and tries again, failing after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static PayTypeActivity openCheckout(String trxamt) throws InterruptedException {
        HashMap<String, String> payment = new HashMap<>();
        // The same merchant order for every checkout; only trxamt varies, such as 0 to get the
        // amount refusal.
        payment.put("cusid", "990440");
        payment.put("appid", "00000051");
        payment.put("trxamt", trxamt);
        payment.put("reqsn", "R2026121201");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayTypeActivity.class).putExtra("payment", payment);
        final PayTypeActivity activity = Robolectric.buildActivity(PayTypeActivity.class, intent).setup().get();
        // Either outcome of the pay type query ends the wait: rows in the group, or the retry link
        // shown.
        await(() -> group(activity).getChildCount() > 0 || activity.findViewById(Ids.retry).getVisibility() == View.VISIBLE);
        return activity;
    }

    static RadioGroup group(Activity activity) {
        return activity.findViewById(Ids.payTypeGroup);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent order(int payType) throws InterruptedException {
        return pay(openCheckout("1234"), payType);
    }

    /** Checks the pay type at that row and pays: gives the intent that opens PaymentActivity, or null. */
    static Intent pay(PayTypeActivity activity, int row) throws InterruptedException {
        // Counted before clicking, so a toast shown earlier in the same test doesn't end the wait.
        int toasts = ShadowToast.shownToastCount();
        group(activity).getChildAt(row).performClick();
        activity.findViewById(Ids.confirmButton).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > toasts);
        // Takes the started intent off the queue, so a later pay call sees only newer starts; null
        // when only a toast came.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    static PaymentActivity openPayment(Intent intent) {
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    static PaymentResponse response(Intent paymentIntent) {
        return paymentIntent.getParcelableExtra(PaymentResponse.class.getName());
    }

    /**
     * A bare package record is enough for PayUtils.isAppInstalled; it declares no activities, so
     * VIEW links still don't resolve to it.
     */
    static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void checkoutShowsTheOrderAndThePayTypesOfferedOnThisDevice() throws Exception {
        PayTypeActivity activity = openCheckout("1234");
        assertEquals("示例支付平台", ((Toolbar) activity.findViewById(Ids.toolbar)).getTitle());
        // trxamt 1234 is in fen and shows as ¥12.34, matching PayUtils.formatAmount.
        assertEquals("¥12.34", text(activity, Ids.amount));
        assertEquals("R2026121201", text(activity, Ids.orderNo));
        assertEquals("确认支付 ¥12.34", text(activity, Ids.confirmButton));
        assertEquals("请选择支付方式", text(activity, Ids.title));
        RadioGroup group = group(activity);
        assertEquals(3, group.getChildCount());
        assertEquals("农业银行", ((RadioButton) group.getChildAt(2)).getText().toString());
        // -1 marks a drawable not made from a resource, meaning the downloaded icon has replaced
        // the placeholder.
        await(() -> shadowOf(((RadioButton) group.getChildAt(2)).getCompoundDrawables()[0]).getCreatedFromResId() == -1);
    }

    @Test
    public void anUnreachableGatewayShowsItsMessageAndRetryLoadsTheTypesAgain() throws Exception {
        // Stopping first makes the initial query fail to connect; the gateway is back before retry
        // is clicked.
        gateway.stop();
        PayTypeActivity activity = openCheckout("1234");
        gateway = GatewayStub.start(GatewayStub.PORT);
        TextView retry = activity.findViewById(Ids.retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(1, ((Spanned) retry.getText()).getSpans(0, retry.length(), UnderlineSpan.class).length);
        // The toast starts with PayApi's ERROR_NETWORK prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付网关不可用"));
        retry.performClick();
        await(() -> group(activity).getChildCount() == 3);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void payingCreatesTheOrderForTheChosenTypeAndOpensThePaymentScreen() throws Exception {
        Intent intent = order(0);
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        // For row 0, payInfo is expected to be wallet order text naming the new trxId.
        assertEquals("out_trade_no=" + response(intent).getTrxId(), response(intent).getPayInfo());
        // The Payment extra carries the merchant's map with the chosen type's code added as
        // paytype.
        assertEquals("alipay", ((HashMap<?, ?>) intent.getSerializableExtra("Payment")).get("paytype"));
        assertTrue(intent.getStringExtra("payTypeIcon").endsWith("/icons/alipay.png"));
    }

    @Test
    public void aGatewayErrorOrAMissingAppKeepsTheCheckoutOpen() throws Exception {
        // Row 1 needs an app that isn't installed here, so paying only shows a toast, and the
        // unchanged orderCount shows no order reached the gateway.
        int orders = gateway.orderCount();
        assertNull(order(1));
        assertEquals("请安装示例钱包后支付", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, gateway.orderCount());
        PayTypeActivity activity = openCheckout("0");
        // A zero amount is refused with a toast, and the checkout stays open for another try.
        assertNull(pay(activity, 0));
        assertEquals("trxamt 须为以分计的正整数", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theToolbarArrowCancelsTheCheckout() throws Exception {
        PayTypeActivity activity = openCheckout("1234");
        Toolbar toolbar = activity.findViewById(Ids.toolbar);
        // The navigation arrow is an ImageButton child of the Toolbar with no id, so each such
        // child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        // Cancelling still returns RESULT_OK; retCode tells the outcome, 10003 here against 10000
        // for a paid order.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(10003, shadowOf(activity).getResultIntent().getIntExtra("retCode", 0));
    }

    @Test
    public void amountsAndDeviceRestrictions() {
        assertEquals("12.34", PayUtils.formatAmount("1234"));
        // Five fen moves two places left to 0.05; toPlainString keeps it out of exponent form.
        assertEquals("0.05", PayUtils.formatAmount("5"));
        ShadowBuild.setManufacturer("HONOR");
        // HONOR matches " honor" after trim and a case-insensitive compare; a list without it
        // fails.
        assertTrue(PayUtils.isRestrictionMet("HUAWEI, honor"));
        assertFalse(PayUtils.isRestrictionMet("HUAWEI"));
    }

    @Test
    public void thePaymentScreenShowsTheIconAndLaunchesThePaymentOnce() throws Exception {
        // A loopback server on a free port serves the icon, so the test controls when the download
        // ends.
        try (ServerSocket icons = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent intent = order(2).putExtra("payTypeIcon", "http://localhost:" + icons.getLocalPort() + "/0103.png");
            PaymentActivity payment = openPayment(intent);
            ImageView icon = payment.findViewById(Ids.payTypeIcon);
            // Until the server answers, the placeholder from Icons is shown.
            assertEquals(Icons.payTypeDefault, shadowOf(icon.getDrawable()).getCreatedFromResId());
            try (Socket client = icons.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads the request up to the blank line that ends its headers before answering.
                while (!request.readLine().isEmpty()) {
                    // the request's lines up to the blank one
                }
                // A status line with no headers; closing the socket at the end of the try marks
                // the end of the body.
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                client.getOutputStream().write(Files.readAllBytes(Paths.get("stubs/gateway/icons/0103.png")));
            }
            await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
            assertEquals("请您支付", ((Toolbar) payment.findViewById(Ids.toolbar)).getTitle());
            int pages = 0;
            // Drains every started activity; exactly one web page is expected, for row 2's bank
            // page.
            for (Intent started; (started = shadowOf(payment).getNextStartedActivity()) != null; ) {
                pages += started.getComponent().getClassName().equals(TLWebViewActivity.class.getName()) ? 1 : 0;
            }
            assertEquals(1, pages);
        }
    }

    @Test
    public void theWalletsResultLeadsToAStatusQuery() throws Exception {
        Intent intent = order(0);
        // Marked paid before the screen opens, so its status query is expected to finish it with
        // trxStatus 0000.
        gateway.markPaid(response(intent).getTrxId());
        PaymentActivity payment = openPayment(intent);
        await(payment::isFinishing);
        assertEquals("0000", shadowOf(payment).getResultIntent().getStringExtra("trxStatus"));
    }

    @Test
    public void anAppLinkOpensInTheAppThatHandlesIt() throws Exception {
        // With the package installed the checkout accepts row 1, but nothing resolves the link
        // yet, so the payment screen shows the install toast.
        install("com.example.wallet");
        Intent intent = order(1);
        PaymentActivity payment = openPayment(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装相关应用", ShadowToast.getTextOfLatestToast());
        ResolveInfo wallet = new ResolveInfo();
        wallet.activityInfo = new ActivityInfo();
        wallet.activityInfo.packageName = "com.example.wallet";
        wallet.activityInfo.name = "com.example.wallet.PayActivity";
        Uri link = Uri.parse(response(intent).getPayInfo());
        // Once an activity resolves the exact VIEW intent for payInfo, pressing pay starts it with
        // that link.
        shadowOf(payment.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), wallet);
        payment.findViewById(Ids.payButton).performClick();
        assertEquals(link, shadowOf(payment).getNextStartedActivity().getData());
    }

    @Test
    public void theBankPageHandsItsTokenToTheBankApp() throws Exception {
        Intent intent = order(2);
        PaymentActivity payment = openPayment(intent);
        // The bank page is started for result, so its token can come back to the payment screen.
        await(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);
        Intent web = shadowOf(payment).getNextStartedActivityForResult().intent;
        TLWebViewActivity page = Robolectric.buildActivity(TLWebViewActivity.class, web).setup().get();
        // The WebView is TLWebViewActivity's content view and so the only child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = response(intent).getPayInfo();
        // payInfo starts with http, so it is loaded as a URL rather than as HTML.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The shadow WebView only records the URL, so the page is fetched here, and the greedy
        // pattern below takes its last href as the link a user would follow.
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String link = html.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        // Returning true means the page handled the link itself: a non-web link with tokenID on a
        // 0103 page ends the page with that token.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertTrue(page.isFinishing());
        // Hands the page's result back to the payment screen as the framework would.
        shadowOf(payment).receiveResult(web, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        // The token can't be used without the bank app, so the install toast shows; after
        // installing, pay starts the bank app.
        assertEquals("请先安装相关应用", ShadowToast.getTextOfLatestToast());
        install(BankPayHelper.BANK_APP_PACKAGE);
        payment.findViewById(Ids.payButton).performClick();
        Intent bank = shadowOf(payment).getNextStartedActivity();
        assertEquals(BankPayHelper.BANK_APP_PACKAGE, bank.getPackage());
        // The page's token is expected to be ABC followed by the trxId, and to reach the bank app
        // unchanged as tokenID.
        assertEquals("ABC" + response(intent).getTrxId(), bank.getData().getQueryParameter("tokenID"));
    }

    @Test
    public void returningFromThePaymentAppQueriesTheStatusAndTheCheckoutHandsTheResultOn() throws Exception {
        PayTypeActivity checkout = openCheckout("1234");
        Intent intent = pay(checkout, 2);
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        // A pause-to-resume cycle models coming back from the payment app, which triggers a status
        // query.
        controller.pause().stop().restart().start().resume();
        // Once the query's loading dialog closes, the screen stays open because the order is still
        // unpaid.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(controller.get().isFinishing());
        gateway.markPaid(response(intent).getTrxId());
        controller.pause().stop().restart().start().resume();
        await(controller.get()::isFinishing);
        Intent result = shadowOf(controller.get()).getResultIntent();
        // retCode 10000 marks a paid order; the checkout is expected to finish with the very same
        // result intent.
        assertEquals(10000, result.getIntExtra("retCode", 0));
        assertEquals(response(intent).getTrxId(), result.getStringExtra("orderId"));
        assertEquals("0000", result.getStringExtra("trxStatus"));
        assertEquals("交易成功", result.getStringExtra("trxErrmsg"));
        shadowOf(checkout).receiveResult(intent, Activity.RESULT_OK, result);
        assertTrue(checkout.isFinishing());
        assertSame(result, shadowOf(checkout).getResultIntent());
    }

    @Test
    public void backOnThePaymentScreenReturnsTheResultWithFinish() throws Exception {
        Intent intent = order(2);
        PaymentActivity payment = openPayment(intent);
        payment.onBackPressed();
        Intent result = shadowOf(payment).getResultIntent();
        // Back finishes with finish set and the orderId, but with no trxStatus.
        assertTrue(result.getBooleanExtra("finish", false));
        assertEquals(response(intent).getTrxId(), result.getStringExtra("orderId"));
        assertFalse(result.hasExtra("trxStatus"));
    }

    @Test
    public void aLinkClosesANewPaymentScreenAndIsLoggedByARunningOne() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("unifypay://return?trxid=1001"));
        // Only created: a screen opened by a return link sets no layout.
        PaymentActivity opened = Robolectric.buildActivity(PaymentActivity.class, link).create().get();
        assertNull(opened.findViewById(Ids.toolbar));
        // It finishes after exactly 80 ms of main-looper time: not at 79, but at 80.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(79));
        assertFalse(opened.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(opened.isFinishing());
        // A running screen given the link through onNewIntent logs its trxid under the
        // PaymentActivity tag instead.
        Robolectric.buildActivity(PaymentActivity.class, order(2)).setup().newIntent(link);
        assertTrue(ShadowLog.getLogsForTag("PaymentActivity").stream().anyMatch(log -> log.msg.equals("trxid:1001")));
    }
}
