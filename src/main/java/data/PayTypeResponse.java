package data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The gateway's answer to a pay type query: a title and the pay types on offer. */
public class PayTypeResponse {
    private final String title;
    private final List<PayType> payTypes = new ArrayList<>();

    /** Throws JSONException when the answer has no list of pay types. */
    public PayTypeResponse(JSONObject json) throws JSONException {
        title = json.optString("title");
        // getJSONArray throws when "payTypes" is missing or isn't an array, so such an answer
        // fails the whole query instead of giving an empty list.
        JSONArray array = json.getJSONArray("payTypes");
        for (int i = 0; i < array.length(); i++) {
            // Throws when an entry isn't an object.
            payTypes.add(new PayType(array.getJSONObject(i)));
        }
    }

    public String getTitle() {
        return title;
    }

    public List<PayType> getPayTypes() {
        // The live list, not a copy.
        return payTypes;
    }

    /** One pay type; a missing field reads as "". */
    public static class PayType {
        private final JSONObject json;

        /**
         * Package-private: built only from a gateway answer.
         */
        PayType(JSONObject json) {
            this.json = json;
        }

        public String getName() {
            return json.optString("name");
        }

        public String getCode() {
            return json.optString("code");
        }

        public String getIconUrl() {
            return json.optString("iconUrl");
        }

        /** The device makers that the type is offered on, separated by commas; "" for all. */
        public String getRestriction() {
            return json.optString("restriction");
        }

        /** "1" when the type needs the app named by getPackageName() installed. */
        public String getCheckInstall() {
            // Compare with "1"; "" and any other value mean no check.
            return json.optString("checkInstall");
        }

        public String getPackageName() {
            return json.optString("packageName");
        }
    }
}
