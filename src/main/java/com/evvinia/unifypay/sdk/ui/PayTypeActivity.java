/*
 * Shows the payment methods a merchant can use for one order and starts the one the user picks.
 * onCreate reads the order parameters from the launching intent and fills in the amount and order
 * number. It then asks the gateway through PayApi for the method list and builds one RadioButton
 * per allowed method, tagging each button with its PayType. Picking a method enables the pay
 * button, which creates the order and, on status "0000" with pay info, opens PaymentActivity. That
 * screen's result is forwarded to this activity's caller when it asks to finish, and pressing back
 * returns a cancel code.
 */
package com.evvinia.unifypay.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evvinia.unifypay.sdk.bean.response.PaymentResponse;

import java.util.HashMap;
import java.util.List;

import common.Colors;
import common.Dimens;
import common.Drawables;
import common.Icons;
import common.Ids;
import common.Layouts;
import common.PayUtils;
import common.Strings;

import data.Callback;
import data.PayTypeResponse;

import net.ImageLoader;
import net.PayApi;

public class PayTypeActivity extends Activity {
    /**
     * Set to this activity in onCreate before initViews runs, because button construction and the
     * load callbacks read it.
     */
    private Context context;

    private Toolbar toolbar;
    private TextView retryView;
    private TextView titleView;
    private TextView amountView;
    private TextView orderNoView;
    private RadioGroup paymentTypeGroup;
    private Button payButton;
    private LoadingDialog loadingDialog;
    /**
     * Order parameters from the caller's "payment" extra. They are read for cusid, appid, trxamt
     * and reqsn, get "paytype" added before ordering, and are then passed whole to
     * PaymentActivity.
     */
    private HashMap<String, String> paymentParams;

    /**
     * Fetches the method list for the merchant given by cusid and appid, and the dialog stays up
     * until either callback dismisses it. On failure the retry link is shown; clicking it hides
     * the link and calls this method again.
     */
    private void loadPayTypes() {
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>(2);
        params.put("cusid", paymentParams.get("cusid"));
        params.put("appid", paymentParams.get("appid"));
        PayApi.queryPayTypes(this, params, new Callback<PayTypeResponse>() {
            @Override
            public void onSuccess(PayTypeResponse response) {
                loadingDialog.dismiss();
                titleView.setText(response.getTitle());
                List<PayTypeResponse.PayType> payTypeList = response.getPayTypes();
                // The loop index becomes the view id, so ids skip filtered entries. For example,
                // with three methods where the second is restricted out, the buttons get ids 0 and
                // 2. The pay button later finds the checked button by that id.
                for (int i = 0, size = payTypeList.size(); i < size; i++) {
                    final PayTypeResponse.PayType payType = payTypeList.get(i);

                    // 只显示没有限制或满足限制条件的支付方式
                    if (TextUtils.isEmpty(payType.getRestriction()) || PayUtils.isRestrictionMet(payType.getRestriction())) {
                        final RadioButton radioButton = new RadioButton(context);
                        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.topMargin = getResources().getDimensionPixelSize(Dimens.payTypeMarginTop);
                        radioButton.setLayoutParams(layoutParams);
                        radioButton.setGravity(Gravity.CENTER_VERTICAL);
                        int padding = getResources().getDimensionPixelSize(Dimens.payTypePadding);
                        radioButton.setPadding(padding, padding, padding, padding);
                        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        radioButton.setTextColor(ContextCompat.getColor(context, Colors.payTypeText));
                        radioButton.setBackgroundColor(ContextCompat.getColor(context, Colors.payTypeBackground));
                        radioButton.setText(payType.getName());
                        // Removes the standard radio indicator; the row's look comes from the
                        // compound drawables set below.
                        radioButton.setButtonDrawable(null);
                        radioButton.setId(i);

                        // The default icon is applied at once so the row is complete before any
                        // download finishes. The load callbacks then replace it with the
                        // downloaded bitmap, or apply the default again on failure.
                        final Drawable defaultIcon = ContextCompat.getDrawable(PayTypeActivity.this, Icons.payTypeDefault);
                        applyButtonIcons(defaultIcon, radioButton, payType);

                        ImageLoader.with(PayTypeActivity.this)
                                .loadBitmap(payType.getIconUrl(), new Callback<Bitmap>() {
                                    @Override
                                    public void onSuccess(Bitmap response) {
                                        Drawable remoteIcon = new BitmapDrawable(getResources(), response);
                                        applyButtonIcons(remoteIcon, radioButton, payType);
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String details) {
                                        applyButtonIcons(defaultIcon, radioButton, payType);
                                    }
                                });

                        paymentTypeGroup.addView(radioButton);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String details) {
                loadingDialog.dismiss();
                retryView.setVisibility(View.VISIBLE);
                Toast.makeText(context, details, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sets the left icon as a payTypeIconSize square and the right arrow at its intrinsic width
     * and minimum height. The bounds are set by hand because setCompoundDrawables draws each
     * drawable at its current bounds. It also stores payType as the tag that the pay click reads
     * back, so the tag is in place from the first, default-icon call.
     */
    private void applyButtonIcons(Drawable leftIcon, RadioButton radioButton, PayTypeResponse.PayType payType) {
        int padding = getResources().getDimensionPixelSize(Dimens.payTypePadding);
        int size = getResources().getDimensionPixelSize(Dimens.payTypeIconSize);
        leftIcon.setBounds(0, 0, size, size);
        Drawable rightArrow = ContextCompat.getDrawable(context, Drawables.arrowRight);
        rightArrow.setBounds(0, 0, rightArrow.getIntrinsicWidth(), rightArrow.getMinimumHeight());
        radioButton.setCompoundDrawables(leftIcon, null, rightArrow, null);
        radioButton.setCompoundDrawablePadding(padding);
        radioButton.setTag(payType);
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        toolbar = findViewById(Ids.toolbar);
        titleView = findViewById(Ids.title);
        amountView = findViewById(Ids.amount);
        orderNoView = findViewById(Ids.orderNo);
        retryView = findViewById(Ids.retry);
        retryView.setText(Html.fromHtml(getString(Strings.retryText)));
        paymentTypeGroup = findViewById(Ids.payTypeGroup);
        payButton = findViewById(Ids.confirmButton);

        toolbar.setNavigationIcon(Icons.back);
        toolbar.setTitle("示例支付平台");
        // The caller must supply this extra as a HashMap<String, String>; without it the map is
        // null and the get calls below throw.
        paymentParams = (HashMap<String, String>) getIntent().getSerializableExtra("payment");
        // trxamt goes through PayUtils.formatAmount before both the amount label and the pay
        // button text use it.
        amountView.setText(String.format(getString(Strings.amountFormat), PayUtils.formatAmount(paymentParams.get("trxamt"))));
        orderNoView.setText(paymentParams.get("reqsn"));
        payButton.setText(String.format(getString(Strings.payButtonFormat), PayUtils.formatAmount(paymentParams.get("trxamt"))));

        loadPayTypes();
    }

    private void initListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryView.setVisibility(View.GONE);
                loadPayTypes();
            }
        });
        // Any check enables payment, and nothing here disables the button again.
        paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                payButton.setEnabled(true);
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the method back from the checked button's tag, which applyButtonIcons set.
                View checkedView = paymentTypeGroup.findViewById(paymentTypeGroup.getCheckedRadioButtonId());
                final PayTypeResponse.PayType payType = (PayTypeResponse.PayType) checkedView.getTag();
                final Activity activity = PayTypeActivity.this;

                // 检查手机是否安装某个应用
                if ("1".equals(payType.getCheckInstall()) && !PayUtils.isAppInstalled(activity, payType.getPackageName())) {
                    Toast.makeText(activity, "请安装" + payType.getName() + "后支付", Toast.LENGTH_LONG).show();
                    return;
                }
                // Writes into the map this activity holds, so choosing another method later
                // overwrites paytype instead of adding a second entry.
                paymentParams.put("paytype", payType.getCode());
                loadingDialog.show();
                PayApi.createOrder(activity, paymentParams, new Callback<PaymentResponse>() {
                    @Override
                    public void onSuccess(PaymentResponse response) {
                        loadingDialog.dismiss();
                        // Only status "0000" with non-empty payInfo moves on. Any other response
                        // shows its error message and leaves the user here to choose again.
                        if ("0000".equals(response.getTrxStatus()) && !TextUtils.isEmpty(response.getPayInfo())) {
                            Intent intent = new Intent(activity, PaymentActivity.class);
                            intent.putExtra(PaymentResponse.class.getName(), response);
                            // PaymentActivity reads the map under this capitalised "Payment" key,
                            // unlike the lowercase "payment" key this activity reads from its own
                            // caller.
                            intent.putExtra("Payment", paymentParams);
                            intent.putExtra("payTypeIcon", payType.getIconUrl());
                            // 2001 is the request code that onActivityResult checks.
                            startActivityForResult(intent, 2001);
                        } else {
                            Toast.makeText(activity, response.getErrMsg(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String details) {
                        loadingDialog.dismiss();
                        Toast.makeText(activity, details, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 支付页面要求结束时，返回其结果并关闭本页面
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            // PaymentActivity sets finish to true when it closes through onBackPressed, so its
            // extras (retCode, orderId and any status fields) pass straight to this activity's
            // caller. Without the flag this screen stays open.
            if (data.getBooleanExtra("finish", false)) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Cancellation is reported with RESULT_OK and retCode 10003, so callers tell it apart by
     * retCode, not by the result code.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("retCode", 10003);
        intent.putExtra("retErrmsg", "用户取消操作");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.payType);
        context = this;
        initViews();
        initListeners();
    }
}
