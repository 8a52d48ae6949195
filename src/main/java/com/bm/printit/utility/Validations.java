/*
 * Static form checks for EditTexts wrapped in a TextInputLayout. Each validate method trims the
 * text. On failure it shows msg as the layout error, focuses the field, forces the soft keyboard
 * visible and returns false. On success it clears the error display and returns true. Because each
 * failure takes focus, running several checks in a row leaves focus on the last failing field.
 */
package com.bm.printit.utility;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class Validations {


    //---------------------------------- checking empty value is entered ---------------------------
    public static boolean validateEmpty(Activity activity, EditText editText, TextInputLayout textInputLayout, String msg) {
        // Starts false and becomes true only in the success branch.
        boolean value = false;
        if (editText.getText().toString().trim().isEmpty()) {
            textInputLayout.setError(msg);
            requestFocus(activity, editText);
        } else {
            // Clears any earlier error shown for this field.
            textInputLayout.setErrorEnabled(false);
            value=true;
        }

        return value;
    }

//---------------------- checking correct mail formate is entered-------------------------

    public static boolean validateEmail(Activity activity, EditText editText, TextInputLayout textInputLayout, String msg) {
        boolean value = false;
        String email = editText.getText().toString().trim();
        // The empty test short-circuits, so the pattern runs only on non-empty text.
        if (email.isEmpty() || !isValidEmail(email)) {
            textInputLayout.setError(msg);
            requestFocus(activity, editText);
        } else {
            textInputLayout.setErrorEnabled(false);
            value = true;
        }
        return value;
    }


    //-------------------------- checking valid  mobile no is entered---------------------------------------

    public static boolean validatePhone(Activity activity, EditText editText, TextInputLayout textInputLayout, String msg) {
        boolean value = false;
        String phone = editText.getText().toString().trim();
        if (phone.isEmpty() || !isValidMobile(phone)) {
            textInputLayout.setError(msg);
            requestFocus(activity, editText);
        } else {
            textInputLayout.setErrorEnabled(false);
            value = true;
        }

        return value;
    }


//    ----------------------------------checking valid  Zipcode----------------------------------------------

    public static boolean validatePincode(Activity activity, EditText editText, TextInputLayout textInputLayout, String msg) {
        boolean value = false;
        String zip = editText.getText().toString().trim();
        if (zip.isEmpty() || !isValidZipCode(zip)) {
            textInputLayout.setError(msg);
            requestFocus(activity, editText);
        } else {
            textInputLayout.setErrorEnabled(false);
            value = true;
        }
        return value;
    }
    //    ----------------------------------checking valid  vCode----------------------------------------------

    public static boolean validateVerificationCode(Activity activity, EditText editText, TextInputLayout textInputLayout, String msg) {
        boolean value = false;
        String zip = editText.getText().toString().trim();
        if (zip.isEmpty() || !isValidVCode(zip)) {
            textInputLayout.setError(msg);
            requestFocus(activity, editText);
        } else {
            textInputLayout.setErrorEnabled(false);
            value = true;
        }
        return value;
    }
    //    ----------------------------------checking valid password----------------------------------------------

    public static boolean validatePassword(Activity activity, EditText editText, TextInputLayout textInputLayout, String msg) {
        boolean value = false;
        String password = editText.getText().toString().trim();
        // Only emptiness is checked. Spaces alone fail after trimming, and there is no length
        // rule.
        if (password.isEmpty()) {
            textInputLayout.setError(msg);
            requestFocus(activity, editText);
        } else {
            textInputLayout.setErrorEnabled(false);
            value = true;
        }
        return value;
    }

    //----------------------------------checking valid email-------------------------------------------
    private static boolean isValidEmail(String email) {
        // Whole-string match against the platform email pattern. The null test is never reached
        // from validateEmail because trimmed text is never null.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //----------------------------------checking valid phone-------------------------------------------
    private static boolean isValidMobile(String phone) {
        // Length counts every character: "9876543210" passes, while "+91 9876543210" fails on
        // length before the pattern runs.
        return phone.length() == 10 && Patterns.PHONE.matcher(phone).matches();
    }
    //----------------------------------checking valid Zip-------------------------------------------

    public static boolean isValidZipCode(String zip) {
        // String.matches must cover the whole input, so this means exactly six ASCII digits:
        // "560001" passes, "5600012" fails.
        String regex = "^\\d{6}";
        return zip.matches(regex);
    }
  //    ----------------------------------checking valid Verificatoin code-------------------------------

    public static boolean isValidVCode(String zip) {
        // Same exactly-six-digit rule as the zip code.
        String regex = "^\\d{6}";
        return zip.matches(regex);
    }

    //----------------------------------------------focus  ------------------------------------------
    private static void requestFocus(Activity activity, View view) {
        // The keyboard is forced only when focus was taken. The soft-input mode then stays set on
        // the activity window.
        if (view.requestFocus()) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


}
