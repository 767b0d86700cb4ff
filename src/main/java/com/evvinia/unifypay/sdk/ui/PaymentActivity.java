/*
 * Carries out payment for an order that has already been created, choosing how from the pay type
 * and the pay info the gateway returned. onCreate reads the PaymentResponse and order parameters,
 * adds trxid, and posts launchPayment to run after layout. Alipay runs through its SDK on a worker
 * thread, and type 0103 goes to the bank app once a token is known. Web pay info opens
 * TLWebViewActivity, and any other pay info is opened as a view URI. The Alipay result, or coming
 * back from another screen or app, triggers a status query, and back returns resultIntent with
 * finish set.
 */
package com.evvinia.unifypay.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.alipay.sdk.app.PayTask;
import com.evvinia.unifypay.sdk.bean.response.PaymentResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import bank.BankPayHelper;

import common.Icons;
import common.Ids;
import common.Layouts;
import common.PayUtils;

import data.Callback;

import net.ImageLoader;
import net.PayApi;

public class PaymentActivity extends Activity {

    private Toolbar toolbar;
    private ImageView iconView;
    private Button payButton;

    /**
     * Request code for TLWebViewActivity; a RESULT_OK under it carries abcToken and relaunches
     * payment.
     */
    private final int webRequestCode = 2010;

    private LoadingDialog loadingDialog;

    /**
     * Empty until the web page returns one. While it is empty, type 0103 falls through to the web
     * and URI branches.
     */
    private String abcToken;
    private PaymentResponse payResponse;
    private HashMap<String, String> paymentParams;

    /**
     * Built at the end of onCreate with retCode 10000 and orderId. queryPayStatus adds the status
     * fields, and onBackPressed sends the intent.
     */
    private Intent resultIntent;
    private String TAG = "PaymentActivity";

    /**
     * Set by every onStop and cleared by the next onResume, which then queries the status once.
     * This covers returning from any covering activity or external app.
     */
    private boolean waitingForReturn = false;

    /**
     * 绑定监听
     */
    private void bindListeners() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPayment();
            }
        });
    }

    /**
     * 查询订单交易状态
     */
    private void queryPayStatus() {
        // A failed query only closes the dialog, leaving the screen open and resultIntent without
        // status fields. Any status other than "2000" closes the screen through onBackPressed,
        // with the status and message already in resultIntent.
        loadingDialog.show();
        PayApi.queryOrderStatus(this, paymentParams, new Callback<PaymentResponse>() {
            @Override
            public void onSuccess(PaymentResponse response) {
                loadingDialog.dismiss();
                resultIntent.putExtra("trxStatus", response.getTrxStatus());
                resultIntent.putExtra("trxErrmsg", response.getErrMsg());
                if (!"2000".equals(response.getTrxStatus())) {
                    onBackPressed();
                }
            }

            @Override
            public void onFailure(int errorCode, String details) {
                loadingDialog.dismiss();
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is acted on; the Alipay thread sends it after payV2 returns.
            if (msg.what == 1) {
                queryPayStatus();
            }
        }
    };

    /**
     * App支付（调用第三方支付应用）
     */
    private void launchPayment() {
        final String payType = paymentParams.get("paytype");
        final String payUrl = payResponse.getPayInfo();
        if ("alipay".equals(payType)) {
            // payV2 runs on its own thread and its result map is posted back through handler as
            // message 1, which asks the gateway for the order's status.
            final Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(PaymentActivity.this);
                    Map<String, String> result = alipay.payV2(payUrl, true);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            // For 0103 without a token, control moves to the URL checks, and an http pay info
            // opens the web view. The abcToken it returns relaunches this method, and that second
            // pass reaches the bank app. If the bank app is absent, the install toast below is
            // shown.
            if ("0103".equals(payType) && !TextUtils.isEmpty(abcToken)) {
                // 已获取abcToken时调起银行应用
                if (BankPayHelper.isBankAppInstalled(this)) {
                    BankPayHelper.startPay(this, getApplication().getPackageName(), "com.evvinia.unifypay.sdk.ui.PaymentActivity", "pay", abcToken);
                    return;
                }
            } else if (payUrl.startsWith("http") || payUrl.trim().contains("<html")) {
                Intent intent = new Intent(this, TLWebViewActivity.class);
                intent.putExtra("WEB_VIEW_TITLE", "");
                intent.putExtra("WEB_VIEW_URL", payUrl);
                intent.putExtra("PAY_TYPE", payType);
                startActivityForResult(intent, webRequestCode);
                return;
            } else {
                Toast.makeText(PaymentActivity.this, "正在打开...", Toast.LENGTH_SHORT).show();
                Uri uri = Uri.parse(payUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (PayUtils.canResolve(PaymentActivity.this, intent)) {
                    startActivity(intent);
                    return;
                }
            }
            // Reached when the bank app is missing or no activity can handle the view URI.
            Toast.makeText(PaymentActivity.this, "请先安装相关应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == webRequestCode) {
            // The token may be null here, in which case launchPayment takes the same path as on
            // the first pass.
            abcToken = data.getStringExtra("abcToken");
            launchPayment();
        }
    }

    @Override
    public void onBackPressed() {
        // A finish value of true tells PayTypeActivity to pass this result on to its own caller
        // and close as well.
        resultIntent.putExtra("finish", true);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // An incoming intent whose data URI has a scheme makes this activity close after 80 ms,
        // without building the screen or setting a result.
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 80);
                    return;
                }
            }
        }

        setContentView(Layouts.payment);

        toolbar = findViewById(Ids.toolbar);
        payButton = findViewById(Ids.payButton);
        iconView = findViewById(Ids.payTypeIcon);

        ImageLoader.with(this)
                .placeholder(Icons.payTypeDefault)
                .error(Icons.payTypeDefault)
                .into(iconView)
                .load(intent.getStringExtra("payTypeIcon"));


        toolbar.setNavigationIcon(Icons.back);
        toolbar.setTitle("请您支付");

        bindListeners();

        loadingDialog = new LoadingDialog(this);

        payResponse = intent.getParcelableExtra(PaymentResponse.class.getName());
        // trxid from the response is added to the map that queryPayStatus sends.
        paymentParams = (HashMap<String, String>) getIntent().getSerializableExtra("Payment");
        paymentParams.put("trxid", payResponse.getTrxId());

        // Posting to the view defers launchPayment until onCreate has returned, so resultIntent
        // below already exists by then.
        iconView.post(new Runnable() {
            @Override
            public void run() {
                launchPayment();
            }
        });

        resultIntent = new Intent();
        resultIntent.putExtra("retCode", 10000);
        resultIntent.putExtra("orderId", payResponse.getTrxId());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // Each part has "" appended, so a missing part is logged as "null". The link is
                // only logged here and not acted on.
                String scheme = uri.getScheme() + "";
                String host = uri.getHost() + "";
                int port = uri.getPort();
                String path = uri.getPath() + "";
                Set<String> keys = uri.getQueryParameterNames();
                PayUtils.log(TAG, scheme + "/" + host + "/" + path + ":" + port);
                for (String key : keys) {
                    String value = uri.getQueryParameter(key);
                    PayUtils.log(TAG, key + ":" + value);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForReturn) {
            waitingForReturn = false;
            queryPayStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        waitingForReturn = true;
    }
}
