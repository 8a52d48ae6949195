/*
 * Checks the name, the mobile and the password in turn with Validations, then posts them to the
 * "register" endpoint. The reply comes back through the IWebService callbacks. On success the
 * returned user record is copied into SharedPref under the keys the other screens read, such as
 * "id" and "isVerified", and VerificationActivity opens so the new mobile can be confirmed.
 */
package com.bm.printit;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.bm.printit.controller.AppController;
import com.bm.printit.interfaces.IWebService;
import com.bm.printit.utility.Communicate;
import com.bm.printit.utility.SharedPref;
import com.bm.printit.utility.Validations;
import com.bm.printit.utility.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers a new user by name, mobile and password; the new user then verifies the mobile.
 */
public class RegisterActivity extends AppCompatActivity implements IWebService {

    EditText input_name, input_mobile, input_password;
    TextInputLayout input_layout_name, input_layout_mobile, input_layout_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Keeps the keyboard closed until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        input_name = findViewById(R.id.input_name);
        input_mobile = findViewById(R.id.input_mobile);
        input_password = findViewById(R.id.input_password);
        input_layout_name = findViewById(R.id.input_layout_name);
        input_layout_mobile = findViewById(R.id.input_layout_mobile);
        input_layout_password = findViewById(R.id.input_layout_password);
    }

    public void registerAction(View v){
        // The checks stop at the first failing field, so only one error shows at a time, on the
        // layout passed to that validator.
        if(!Validations.validateEmpty(this,input_name, input_layout_name, "Enter your name")){
            return;
        }
        if(!Validations.validatePhone(this,input_mobile, input_layout_mobile, "Enter valid mobile number")){
            return;
        }
        if(!Validations.validatePassword(this,input_password, input_layout_password, "Enter your password")){
            return;
        }
        // hideKeyboard does nothing when no view has focus.
        AppController.hideKeyboard(RegisterActivity.this);
        Map<String, String> TagParam = new HashMap<>();
        TagParam.put("name", input_name.getText().toString());
        TagParam.put("mobile", input_mobile.getText().toString());
        TagParam.put("password", input_password.getText().toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        // The dialog cannot be cancelled, so the user cannot tap again until a callback hides it.
        Communicate.progressDialog(this,"show");
        WebService.makeWebServiceCall(RegisterActivity.this, AppController.getApiUrl() + "register", headers, TagParam, "register");
    }

    @Override
    public void processResponse(String response, int mStatusCode, String requestFor) {
        Communicate.progressDialog(this,"hide");
        try {
            JSONObject obj = new JSONObject(response);
            // The server's msg is shown whether or not the registration succeeded.
            Communicate.showToast(this,obj.getString("msg"));
            if(obj.getString("status").equals("success")){
                JSONObject data = obj.getJSONObject("data");
                // id and isVerified arrive as numbers and are stored as strings, so 42 becomes
                // "42".
                SharedPref.SetValueInSharedPreference(this,"id",""+data.getInt("id"));
                SharedPref.SetValueInSharedPreference(this,"photo",data.getString("photo"));
                SharedPref.SetValueInSharedPreference(this,"name",data.getString("name"));
                SharedPref.SetValueInSharedPreference(this,"mobile",data.getString("mobile"));
                // These fields may be JSON null; they are stored as empty strings rather than the
                // text "null" that getString would give.
                for (String key : new String[]{"email", "dob", "gender", "address", "pincode", "userType", "userTypeExtra"}) {
                    SharedPref.SetValueInSharedPreference(this,key,data.isNull(key)?"":data.getString(key));
                }
                SharedPref.SetValueInSharedPreference(this,"isVerified",""+data.getInt("isVerified"));
                // This screen is not finished, so it stays on the back stack behind
                // VerificationActivity.
                startActivity(new Intent(this,VerificationActivity.class));
            }
        }catch (Exception e){
            // A malformed reply or a missing field lands here; any values stored before the
            // failure are kept.
            Communicate.showToast(this,"Network error...");
        }
    }

    @Override
    public void processErrorResponse(String response, int mStatusCode) {
        Communicate.progressDialog(this,"hide");
        Communicate.showToast(this,response);
    }
}
