/*
 * Turns server error codes and network failures into ApiError values or user-facing strings from
 * string resources, reporting each failure through GAUtil. getApiError maps a code to a resource
 * by reflecting on R.string. getNetworkError picks a message by asking FansApplication whether a
 * network is present. Each getInstance call builds a new object bound to the given Context, which
 * supplies the strings and the analytics wrapper.
 */
package com.syviria.fans.util;

import android.content.Context;

import com.syviria.fans.FansApplication;
import com.syviria.fans.R;

import java.lang.reflect.Field;

public class ErrorUtil {
    private static final String TAG = ErrorUtil.class.getSimpleName();

    /**
     * Fallback pair for when no specific code applies. ERROR_NO_CONNECTION carries an empty code
     * because the failure comes from the device rather than the server.
     */
    public static final ApiError ERROR_DEFAULT = new ApiError(R.string.api_code_otherwise, "2002");
    public static final ApiError ERROR_NO_CONNECTION = new ApiError(R.string.err_networkfail_get, "");

    public static final String ERROR_CODE_SESSION_EXPIRED = "2088";
    public static final String ERROR_CODE_EMAIL_NOT_VERIFIED = "90241";
    public static final String ERROR_CODE_PHONE_NOT_VERIFIED = "90242";
    public static final String ERROR_CODE_ACCOUNT_LOCKED = "90243";
    public static final String ERROR_CODE_ACCOUNT_FROZEN = "90244";
    
    private Context context;

    private ErrorUtil(Context context) {
        this.context = context;
    }

    public static ErrorUtil getInstance(Context context) {
        return new ErrorUtil(context);
    }

    /**
     * Returns null for "no error", meaning a null, empty or "0" code, and reports nothing in that
     * case. Any other code gets an ApiError plus an analytics exception whose text is built from
     * ga through the ga_exception_sva format.
     */
    public ApiError getApiError(String ga, String errorCode) {
        ApiError error = null;

        if (errorCode == null || errorCode.isEmpty() || "0".equals(errorCode)) {
            // no error

        } else {
            // look up a matching "api_code_<code>" string resource, falling back to the generic one
            Class<?> classType = R.string.class;
            try {
                // Example: code "2088" looks for the static field R.string.api_code_2088.
                // getInt(null) reads that static field's resource id.
                String fieldName = "api_code_" + errorCode;
                Field field = classType.getField(fieldName);
                error = new ApiError(field.getInt(null), errorCode);
            } catch (Exception e) {
                error = new ApiError(R.string.api_code_otherwise, errorCode);
            }

            GAUtil gaUtil = GAUtil.getInstance(context);
            String exception = String.format(context.getString(R.string.ga_exception_sva), ga);
            gaUtil.exception(exception, true);
        }

        LogUtil.d(TAG, "errorCode: " + errorCode + ", " + (error == null ? "null" : error.getErrorCode()));

        return error;
    }

    public String getNetworkError(String fullErrorMessage) {
        GAUtil gaUtil = GAUtil.getInstance(context);
        String errorStr;
        boolean isNetworkAvailable = FansApplication.isNetworkAvailable(context);

        // With a network present, the failure is treated as a server fault and reported as fatal.
        // A non-empty message such as "500" adds the suffix " (A500)" to err_networkfail. Without
        // a network, the no-connection string is used and reported as non-fatal.
        if (isNetworkAvailable) {
            // network available, server error
            errorStr = String.format(context.getString(R.string.err_networkfail),
                    (FormUtil.validateRequired(fullErrorMessage) ? String.format(" (A%s)", fullErrorMessage) : ""));
            gaUtil.exception(R.string.ga_exception_timeout, true);
        } else {
            // connection error
            errorStr = context.getString(ERROR_NO_CONNECTION.getStringId());
            gaUtil.exception(R.string.ga_exception_connection, false);
        }
        LogUtil.d(TAG, "errorStr: " + errorStr);

        return errorStr;
    }

    /**
     * Pairs a string resource id for display with the raw server code. Both fields can be changed
     * after construction through the setters.
     */
    public static class ApiError {
        private int stringId;
        private String errorCode;

        public ApiError(int stringId, String errorCode) {
            this.stringId = stringId;
            this.errorCode = errorCode;
        }

        public int getStringId() {
            return stringId;
        }

        public void setStringId(int stringId) {
            this.stringId = stringId;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }
    }
}
