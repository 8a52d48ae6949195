/*
 * Once Validations accepts the code, sends it with the stored user id to the "verify" endpoint and
 * handles the reply through IWebService. On success it stores "isVerified" as "1" and starts
 * SpllashActivity, which chooses the next screen from the stored id. On failure the server's msg
 * or the error text is shown, and the user can try again.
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
 * Verifies the stored user's mobile with the 6-digit code that the server sent to it.
 */
public class VerificationActivity extends AppCompatActivity implements IWebService {

    EditText input_code;
    TextInputLayout input_layout_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        input_code = findViewById(R.id.input_code);
        input_layout_code = findViewById(R.id.input_layout_code);
    }

    public void verifyAction(View v){
        // A code the validator rejects stops here, with its message on the layout; nothing is
        // sent.
        if(!Validations.validateVerificationCode(this,input_code, input_layout_code, "Enter the 6-digit code")){
            return;
        }
        AppController.hideKeyboard(VerificationActivity.this);
        Map<String, String> TagParam = new HashMap<>();
        // The id is the one stored from the registration reply; the code is sent exactly as typed.
        TagParam.put("id", SharedPref.getValueFromSharedPreference(getApplicationContext(), "id"));
        TagParam.put("code", input_code.getText().toString());
        HashMap<String, String> headers = new HashMap<String, String>();
        Communicate.progressDialog(this,"show");
        WebService.makeWebServiceCall(VerificationActivity.this, AppController.getApiUrl() + "verify", headers, TagParam, "verify");
    }

    @Override
    public void processResponse(String response, int mStatusCode, String requestFor) {
        Communicate.progressDialog(this,"hide");
        try {
            JSONObject obj = new JSONObject(response);
            Communicate.showToast(this,obj.getString("msg"));
            if(obj.getString("status").equals("success")){
                // isVerified is set locally on a success reply, not read back from the server.
                SharedPref.SetValueInSharedPreference(this,"isVerified","1");
                // No finish follows, so this screen stays on the back stack.
                startActivity(new Intent(this,SpllashActivity.class));
            }
        }catch (Exception e){
            Communicate.showToast(this,"Network error...");
        }
    }

    @Override
    public void processErrorResponse(String response, int mStatusCode) {
        Communicate.progressDialog(this,"hide");
        Communicate.showToast(this,response);
    }
}
