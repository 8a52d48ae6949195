package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.bm.printit.utility.Validations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidationsTest {

    @Test
    public void fieldRulesSetAndClearTheError() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText field = activity.findViewById(R.id.input_mobile);
        TextInputLayout layout = activity.findViewById(R.id.input_layout_mobile);

        field.setText("   ");
        assertFalse(Validations.validateEmpty(activity, field, layout, "Empty"));
        assertFalse(Validations.validatePassword(activity, field, layout, "Empty"));
        assertEquals("Empty", layout.getError());
        assertTrue(field.hasFocus());
        field.setText(" x ");
        assertTrue(Validations.validateEmpty(activity, field, layout, "Empty"));
        assertNull(layout.getError());

        field.setText("98765432101");
        assertFalse(Validations.validatePhone(activity, field, layout, "Phone"));
        field.setText("98765abcde");
        assertFalse(Validations.validatePhone(activity, field, layout, "Phone"));
        field.setText(" 9876543210 ");
        assertTrue(Validations.validatePhone(activity, field, layout, "Phone"));

        field.setText("asha@example");
        assertFalse(Validations.validateEmail(activity, field, layout, "Email"));
        field.setText("asha@example.com");
        assertTrue(Validations.validateEmail(activity, field, layout, "Email"));

        field.setText("12345a");
        assertFalse(Validations.validateVerificationCode(activity, field, layout, "Code"));
        assertFalse(Validations.validatePincode(activity, field, layout, "Code"));
        field.setText("1234567");
        assertFalse(Validations.validateVerificationCode(activity, field, layout, "Code"));
        field.setText("560001");
        assertTrue(Validations.validateVerificationCode(activity, field, layout, "Code"));
        assertTrue(Validations.validatePincode(activity, field, layout, "Code"));
    }
}
