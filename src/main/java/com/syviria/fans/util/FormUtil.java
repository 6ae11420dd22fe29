/*
 * Checks form input against fixed patterns, converts country codes between int and "+"-prefixed
 * strings, and shows error dialogs or toasts. Each pattern validator funnels through
 * validateRegex, which uses String.matches, so a pattern must cover the whole input rather than a
 * part of it. The dialog helpers share one AlertDialog.Builder setup, and errorDialog and
 * networkDialog route through the five-argument simpleDialog. All members are static and keep no
 * state.
 */
package com.syviria.fans.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.syviria.fans.R;

import java.util.List;

public class FormUtil {
    /**
     * True only for a non-null, non-empty string. Whitespace such as " " still counts as filled.
     */
    public static boolean validateRequired(String input) {
        return input != null && !input.isEmpty();
    }

    /**
     * input1 must be non-null or equals throws NullPointerException. A null input2 just yields
     * false.
     */
    public static boolean validateMatch(String input1, String input2) {
        return input1.equals(input2);
    }

    public static boolean validateMatchIngoreCase(String input1, String input2) {
        return input1.equalsIgnoreCase(input2);
    }

    /**
     * Matches the whole string, so "abc" fails against "b" but passes against ".*b.*".
     */
    public static boolean validateRegex(String input, String regularExpression) {
        return input.matches(regularExpression);
    }

    /**
     * The pattern is wrapped in .* so it finds a digit or listed punctuation anywhere, and the
     * result is negated. So "Ann Lee" passes, while "Ann2" or "O'Neil" fails.
     */
    public static boolean validateName(String input) {
        String nameRegex = ".*[0-9`~\\!@#$%^&\\*\\(\\)_\\-\\+={}\\[\\]\\|\\\\:;\\\"'<>\\?,\\.\\/].*";

        return !validateRegex(input, nameRegex);
    }

    public static boolean validateEmail(String input) {
        String emailRegex = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$";

        return validateRegex(input, emailRegex);
    }

    public static boolean validatePassword(String input) {
        boolean isValid = true;
        // must contain 0-9, a-z and A-Z, 8 to 10 characters
        String passwordRegex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,10}$";
        // Example: "Abcdef12" passes both checks. "Abcdef1!" passes this first check but fails the
        // next one.
        isValid = isValid && validateRegex(input, passwordRegex);
        // make sure no illegal char
        String char_RegEx = "^[a-zA-Z0-9]*$";
        isValid = isValid && validateRegex(input, char_RegEx);

        return isValid;
    }

    public static boolean validateCountryCode(String input, boolean withPlus) {
        // Without the plus flag, only one to three digits pass, such as "852". Both "+852" and
        // "8520" fail.
        String countryCodeRegex = "^[0-9]{1,3}";
        if (withPlus) {
            // A single "." comes before the digits, and the lookahead demands a "+". So "+852"
            // passes while "852" fails, and a plus in any later position would sit inside the
            // digit run and fail.
            countryCodeRegex = "^(?=.*\\+).[0-9]{1,3}";
        }

        return validateRegex(input, countryCodeRegex);
    }

    public static boolean validateCountryCode(String input) {
        return validateCountryCode(input, false);
    }

    public static boolean validatePhone(String input) {
        // Accepted forms are eight digits starting 4-9, such as "91234567", or eleven digits
        // starting 1 and then 3, 4, 5 or 8, such as "13812345678".
        String phoneRegexHK = "^[4-9][0-9]{7}$";
        String phoneRegexCN = "^1[3-58][0-9]{9}$";
        // accept either format
        return validateRegex(input, phoneRegexHK) || validateRegex(input, phoneRegexCN);
    }

    public static int getCountryCode(String countryCode) {
        // "+852" and "852" both give 852. Non-numeric text throws NumberFormatException to the
        // caller.
        return Integer.parseInt(countryCode.startsWith("+") ? countryCode.substring(1) : countryCode);
    }

    public static String getCountryCodeStr(int countryCode, boolean withPlus) {
        return (withPlus ? "+" : "") + String.valueOf(countryCode);
    }

    /**
     * Unlike getCountryCode, bad input is swallowed. "852" gives "+852", "0852" also gives "+852"
     * because leading zeros are lost, and "abc" or null gives "".
     */
    public static String parseCountryCode(String countryCodeStr) {
        String countryCode = "";
        try {
            countryCode = "+" + Integer.parseInt(countryCodeStr);
        } catch (Exception e) {
            // noop
        }
        return countryCode;
    }

    /**
     * Joins the messages with newlines and adds no trailing separator, so an empty list gives "".
     * A newline is added only once the builder holds text, so an empty first message means the
     * second one gets no newline before it.
     */
    public static String getErrorMessages(List<String> errMsgs) {
        StringBuilder builder = new StringBuilder();
        for (String s : errMsgs) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(s);
        }
        return builder.toString();
    }

    public static void simpleDialog(Context context, CharSequence title
          , CharSequence message, int buttonTextResId, final DialogInterface.OnClickListener listener) {
        simpleDialog(context, title, message, buttonTextResId, listener, false);
    }

    /**
     * With a null listener, the positive button gets a handler that only dismisses. Without
     * showCancel the dialog is made non-cancelable, so back presses and outside taps do not close
     * it and the user must press the positive button.
     */
    public static void simpleDialog(Context context, CharSequence title
            , CharSequence message, int buttonTextResId, final DialogInterface.OnClickListener listener, boolean showCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (listener == null) {
            builder.setPositiveButton(buttonTextResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(buttonTextResId, listener);
        }

        if (showCancel) {
            // show cancel button
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setCancelable(false);
        }

        builder.create().show();
    }

    /**
     * Both listeners go straight to the buttons, so the caller decides what each button does.
     * Cancelability is left at the builder's default.
     */
    public static void simpleDialog(Context context
            , CharSequence title, CharSequence message, int buttonTextResId
            , final DialogInterface.OnClickListener listener1, final DialogInterface.OnClickListener listener2) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(buttonTextResId, listener1);
        builder.setNegativeButton(R.string.common_cancel, listener2);
        builder.create().show();
    }

    /**
     * The dialog form uses common_err_title and common_confirm through the five-argument overload.
     * That dialog is non-cancelable, and its button only dismisses it.
     */
    public static void errorDialog(Context context, CharSequence message, boolean isToast) {
        if (isToast) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            simpleDialog(context, context.getString(R.string.common_err_title)
                , message, R.string.common_confirm, null);
        }
    }

    public static void networkDialog(Context context, CharSequence message, boolean isToast) {
        errorDialog(context, message, false);
    }
}
