/*
 * Signs a user in with a mobile number and password and keeps the account details on the device.
 * loginAction validates both fields and posts them to the login endpoint. processResponse then
 * copies the returned data object into SharedPref key by key. It routes to SpllashActivity when
 * the account is verified and to VerificationActivity when it is not. An offline-mode switch is
 * stored in the same preferences as the text true or false. Back sends the user to the home screen
 * instead of closing the screen, and two buttons open registration and password recovery.
 */
package com.bm.printit;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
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

public class LoginActivity extends AppCompatActivity implements IWebService {

    EditText input_mobile, input_password;
    TextInputLayout input_layout_mobile, input_layout_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        input_mobile = findViewById(R.id.input_mobile);
        input_password = findViewById(R.id.input_password);
        input_layout_mobile = findViewById(R.id.input_layout_mobile);
        input_layout_password = findViewById(R.id.input_layout_password);

        SwitchCompat switchCompat = findViewById(R.id.offlineSwitch);
        // Each toggle rewrites offlineMode as the text true or false, which is the exact string
        // the check below compares against.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SharedPref.SetValueInSharedPreference(LoginActivity.this,"offlineMode","true");
                }else{
                    SharedPref.SetValueInSharedPreference(LoginActivity.this,"offlineMode","false");
                }
            }
        });

        // The listener is already attached, so checking the switch here fires it and writes true
        // again, which leaves the stored value unchanged. Any stored value other than true leaves
        // the switch off.
        if(SharedPref.getValueFromSharedPreference(LoginActivity.this,"offlineMode").equals("true")){
            switchCompat.setChecked(true);
        }
    }

    public void loginAction(View v){
        if(!Validations.validateEmpty(this,input_mobile, input_layout_mobile, "Enter your mobile number")){
            return;
        }
        if(!Validations.validateEmpty(this,input_password, input_layout_password, "Enter your password")){
            return;
        }
        AppController.hideKeyboard(LoginActivity.this);
        Map<String, String> TagParam = new HashMap<>();
        TagParam.put("mobile", input_mobile.getText().toString());
        TagParam.put("password", input_password.getText().toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        Communicate.progressDialog(this,"show");
        WebService.makeWebServiceCall(LoginActivity.this, AppController.getApiUrl() + "login", headers, TagParam, "login");
    }

    @Override
    public void processResponse(String response, int mStatusCode, String requestFor) {
        Communicate.progressDialog(this,"hide");
        Log.e("APP", response);
        try {
            JSONObject obj = new JSONObject(response);
            if(obj.getString("status").equals("success")){
                JSONObject obj1 = obj.getJSONObject("data");
                // The id is read as an int and stored as text, so 42 becomes "42";
                // ChangePasswordActivity later sends this string as its id.
                SharedPref.SetValueInSharedPreference(this,"id",""+obj1.getInt("id"));
                // photo, name and mobile are read without a null check. A missing key throws here
                // and ends in the catch below, and any keys saved before it stay saved.
                SharedPref.SetValueInSharedPreference(this,"photo",obj1.getString("photo"));
                SharedPref.SetValueInSharedPreference(this,"name",obj1.getString("name"));
                SharedPref.SetValueInSharedPreference(this,"mobile",obj1.getString("mobile"));
                // Optional fields may come back as JSON null, which getString would turn into the
                // word null, so they are stored as an empty string instead.
                SharedPref.SetValueInSharedPreference(this,"email",obj1.isNull("email")?"":obj1.getString("email"));
                SharedPref.SetValueInSharedPreference(this,"dob",obj1.isNull("dob")?"":obj1.getString("dob"));
                SharedPref.SetValueInSharedPreference(this,"gender",obj1.isNull("gender")?"":obj1.getString("gender"));
                SharedPref.SetValueInSharedPreference(this,"address",obj1.isNull("address")?"":obj1.getString("address"));
                SharedPref.SetValueInSharedPreference(this,"pincode",obj1.isNull("pincode")?"":obj1.getString("pincode"));
                SharedPref.SetValueInSharedPreference(this,"userType",obj1.isNull("userType")?"":obj1.getString("userType"));
                SharedPref.SetValueInSharedPreference(this,"userTypeExtra",obj1.isNull("userTypeExtra")?"":obj1.getString("userTypeExtra"));
                SharedPref.SetValueInSharedPreference(this,"isVerified",""+obj1.getInt("isVerified"));
                // getString turns the numeric isVerified into text, so a value of 1 compares equal
                // to "1" and opens the splash screen; any other value, such as 0, goes to
                // verification.
                if(obj1.getString("isVerified").equals("1")){
                    startActivity(new Intent(this,SpllashActivity.class));
                }else{
                    startActivity(new Intent(this,VerificationActivity.class));
                }
            }else{
                Communicate.showToast(this,obj.getString("msg"));
            }
        }catch (Exception e){
            e.printStackTrace();
            Communicate.showToast(this,"Network error...");
        }
    }

    @Override
    public void processErrorResponse(String response, int mStatusCode) {
        Communicate.progressDialog(this,"hide");
        Communicate.showToast(this,response);
        Log.e("APP", response + " code=" + mStatusCode);
    }

    @Override
    public void onBackPressed() {
        // Back opens the launcher home screen as a new task, which moves the app to the background
        // instead of finishing this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void registerAction(View v){
        startActivity(new Intent(this,RegisterActivity.class));
    }


    public void forgotPasswordAction(View v){
        startActivity(new Intent(this,ForgotPasswordActivity.class));
    }



}
