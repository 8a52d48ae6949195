/*
 * Lets a signed-in user change their password. changeAction checks that both fields are filled,
 * then posts the stored user id with the old and new passwords to the change-password endpoint
 * while a progress dialog shows. The web service answers through the IWebService callbacks, and
 * each of them first hides that dialog. A success status opens MainActivity; any other status
 * shows the server message as a toast.
 */
package com.bm.printit;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class ChangePasswordActivity extends AppCompatActivity implements IWebService {

    /**
     * Bound in onCreate and read by changeAction, so the click handler depends on onCreate having
     * run.
     */
    EditText input_old_password, input_new_password;
    TextInputLayout input_layout_old_password, input_layout_new_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the soft keyboard closed when the screen first appears, even though the layout
        // starts with text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        input_old_password = findViewById(R.id.input_old_password);
        input_new_password = findViewById(R.id.input_new_password);

        input_layout_old_password = findViewById(R.id.input_layout_old_password);
        input_layout_new_password = findViewById(R.id.input_layout_new_password);
    }

    public void changeAction(View v){
        // A blank old password stops the method here, before the new password is checked or any
        // request is built.
        if(!Validations.validateEmpty(this,input_old_password, input_layout_old_password, "Enter old password")){
            return;
        }
        if(!Validations.validateEmpty(this,input_new_password, input_layout_new_password, "Enter new password")){
            return;
        }

        AppController.hideKeyboard(ChangePasswordActivity.this);
        Map<String, String> TagParam = new HashMap<>();
        // The id that LoginActivity saved after a successful login identifies whose password is
        // changed.
        TagParam.put("id", SharedPref.getValueFromSharedPreference(getApplicationContext(), "id"));
        TagParam.put("old_password", input_old_password.getText().toString());
        TagParam.put("new_password", input_new_password.getText().toString());
        // No extra headers are sent; the map is passed empty.
        HashMap<String, String> headers = new HashMap<String, String>();
        Communicate.progressDialog(this,"show");
        WebService.makeWebServiceCall(ChangePasswordActivity.this, AppController.getApiUrl() + "change-password", headers, TagParam, "change-password");
    }

    @Override
    public void processResponse(String response, int mStatusCode, String requestFor) {
        // Hidden before parsing, so the dialog closes whether or not the body turns out to be
        // valid JSON.
        Communicate.progressDialog(this,"hide");
        try {
            JSONObject obj = new JSONObject(response);
            if(obj.getString("status").equals("success")){
                Communicate.showToast(this,obj.getString("msg"));
                startActivity(new Intent(this,MainActivity.class));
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
        // The error body is shown to the user exactly as received.
        Communicate.showToast(this,response);
    }
}
