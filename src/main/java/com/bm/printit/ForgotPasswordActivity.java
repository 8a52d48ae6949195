/*
 * Starts password recovery from a mobile number. forgotAction rejects an empty or badly formed
 * number, then posts it to the forgot-password endpoint behind a progress dialog. The callbacks
 * hide the dialog first. A success status shows the server message and returns to LoginActivity. A
 * failure status, an unparseable body or an error response only shows a toast.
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
import com.bm.printit.utility.Validations;
import com.bm.printit.utility.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements IWebService {

    EditText input_mobile;
    TextInputLayout input_layout_mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        input_mobile = findViewById(R.id.input_mobile);
        input_layout_mobile = findViewById(R.id.input_layout_mobile);
    }

    public void forgotAction(View v){
        // Emptiness is checked before format, so a blank field gets the empty-field message rather
        // than the invalid-number one.
        if(!Validations.validateEmpty(this,input_mobile, input_layout_mobile, "Enter your mobile number")){
            return;
        }
        if(!Validations.validatePhone(this,input_mobile, input_layout_mobile, "Enter valid mobile number")){
            return;
        }
        AppController.hideKeyboard(ForgotPasswordActivity.this);
        Map<String, String> TagParam = new HashMap<>();
        TagParam.put("mobile", input_mobile.getText().toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        // Shown before the call; both callbacks below start by hiding it.
        Communicate.progressDialog(this,"show");
        WebService.makeWebServiceCall(ForgotPasswordActivity.this, AppController.getApiUrl() + "forgot-password", headers, TagParam, "forgot-password");
    }

    @Override
    public void processResponse(String response, int mStatusCode, String requestFor) {
        Communicate.progressDialog(this,"hide");
        try {
            JSONObject obj = new JSONObject(response);
            if(obj.getString("status").equals("success")){
                Communicate.showToast(this,obj.getString("msg"));
                startActivity(new Intent(this,LoginActivity.class));
            }else{
                Communicate.showToast(this,obj.getString("msg"));
            }
        }catch (Throwable e){
            Communicate.showToast(this,"Network error...");
        }
    }

    @Override
    public void processErrorResponse(String response, int mStatusCode) {
        Communicate.progressDialog(this,"hide");
        Communicate.showToast(this,response);
    }
}
