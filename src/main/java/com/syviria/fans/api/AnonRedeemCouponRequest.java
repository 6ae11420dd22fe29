/*
 * Builds a cached GET request for coupon types, with a fixed query from getUrlParams that carries
 * no member or token values, and the reply parsed into AnonRedeemCouponResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;

public class AnonRedeemCouponRequest extends BaseRequest<AnonRedeemCouponResponse> {

    public static final String TAG = AnonRedeemCouponRequest.class.getSimpleName();

    public AnonRedeemCouponRequest(String path, Response.Listener<AnonRedeemCouponResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, BaseRequest.initQueryString(path, getUrlParams()), AnonRedeemCouponResponse.class, new HashMap<String, String>(), 1, listener, errorListener);
        setShouldCache(true);
        setTag(TAG);
    }

    /**
     * Static because the constructor calls it inside the super() argument list, where no instance
     * method can run yet; the condition keeps rows with nature 0, training mode 0 and an
     * ExchangePoint above zero.
     */
    public static HashMap<String, String> getUrlParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("SubAction", AnonRedeemCouponResponse.ACTION);
        params.put("ConditionStr", "CouponTypeNatureID=0 and TrainingMode=0 and ExchangePoint>0");
        return params;
    }
}
