package com.evvinia.unifypay.sdk.bean.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's answer to creating an order or querying its status. It travels to PaymentActivity
 * as the JSON text it came in; a missing field reads as "".
 */
public class PaymentResponse implements Parcelable {
    /**
     * The whole answer is kept, so fields that no getter reads still cross the parcel.
     */
    private final JSONObject json;

    public PaymentResponse(JSONObject json) {
        this.json = json;
    }

    public String getTrxId() {
        return json.optString("trxId");
    }

    /** "0000" when the order is created or paid, "2000" while it is unpaid; any other is an error. */
    public String getTrxStatus() {
        return json.optString("trxStatus");
    }

    /** What the payment app or page needs: wallet order text, a web page URL or HTML, or a link. */
    public String getPayInfo() {
        return json.optString("payInfo");
    }

    public String getErrMsg() {
        return json.optString("errMsg");
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; createFromParcel parses it back into an equal object.
        dest.writeString(json.toString());
    }

    public static final Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>() {
        @Override
        public PaymentResponse createFromParcel(Parcel source) {
            try {
                return new PaymentResponse(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // Unchecked because a Creator can't throw JSONException; text written by
                // writeToParcel parses back.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }
    };
}
