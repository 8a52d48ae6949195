/*
 * Shows and edits the stored user's profile. onCreate fills the form from shared preferences and
 * sets up the dropdowns, a birth-date picker, a gallery picker for the photo and a random header
 * background. A picked image's file path goes into thumbnailPath and is previewed. updateAction
 * checks the name and mobile, then sends all fields and any picked image as one multipart request.
 * A "success" reply writes the same values back to shared preferences for the next load, and a
 * "blocked" reply clears the stored id and opens the splash screen.
 */
package com.bm.printit;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.printit.controller.AppController;
import com.bm.printit.utility.ApiConfig;
import com.bm.printit.utility.AppConfig;
import com.bm.printit.utility.Communicate;
import com.bm.printit.utility.ProgressRequestBody;
import com.bm.printit.utility.ServerResponse;
import com.bm.printit.utility.SharedPref;
import com.bm.printit.utility.Validations;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.text.WordUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the date picker's listener for the birth date and as the upload progress target for
 * ProgressRequestBody.
 */
public class ProfileActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener, ProgressRequestBody.UploadCallbacks {

    EditText input_name, input_mobile, input_email, input_dob, input_pincode, input_address, input_user_type_extra;
    MaterialBetterSpinner input_gender, input_user_type;
    /**
     * Each layout is passed to Validations together with its field and the message to show.
     */
    TextInputLayout input_layout_name, input_layout_mobile, input_layout_email, input_layout_dob, input_layout_pincode, input_layout_address, input_layout_user_type_extra;
    ImageView thumbnail;

    /**
     * One of these is picked at random in onCreate for the header image.
     */
    int[] backgrounds = {R.drawable.ic_profile_background_1, R.drawable.ic_profile_background_2, R.drawable.ic_profile_background_3, R.drawable.ic_profile_background_4, R.drawable.ic_profile_background_5};
    /**
     * Spinner text is sent to the server as is, so these exact strings are what the server
     * receives when chosen from the list.
     */
    String[] genderList = {"Male", "Female"};
    String[] userTypeList = {"Student", "Business Man", "Self Employer", "Other"};
    /**
     * Empty means no new image was picked, and updateAction then sends no file part. It is never
     * reset, so every later update in this activity resends the same image.
     */
    String thumbnailPath = "";
    /**
     * Set only when an image is sent; onResponse uses non-null to decide whether to store a new
     * photo name.
     */
    File file = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the keyboard closed on open even though the form has editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        input_name = findViewById(R.id.input_name);
        input_mobile = findViewById(R.id.input_mobile);
        input_email = findViewById(R.id.input_email);
        input_dob = findViewById(R.id.input_dob);
        input_gender = findViewById(R.id.input_gender);
        input_pincode = findViewById(R.id.input_pincode);
        input_address = findViewById(R.id.input_address);
        input_user_type = findViewById(R.id.input_user_type);
        input_user_type_extra = findViewById(R.id.input_user_type_extra);
        input_layout_name = findViewById(R.id.input_layout_name);
        input_layout_mobile = findViewById(R.id.input_layout_mobile);
        input_layout_email = findViewById(R.id.input_layout_email);
        input_layout_dob = findViewById(R.id.input_layout_dob);
        input_layout_pincode = findViewById(R.id.input_layout_pincode);
        input_layout_address = findViewById(R.id.input_layout_address);
        input_layout_user_type_extra = findViewById(R.id.input_layout_user_type_extra);
        thumbnail = findViewById(R.id.thumbnail);

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, genderList);
        ArrayAdapter<String> userTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, userTypeList);
        input_gender.setAdapter(genderAdapter);
        input_user_type.setAdapter(userTypeAdapter);

        // The keys read here are the same ones onResponse writes after a successful update, so the
        // form shows the last saved values.
        input_name.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "name"));
        input_mobile.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "mobile"));
        input_email.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "email"));
        input_dob.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "dob"));
        // The stored text is put straight into the spinner, so it need not match any entry of
        // genderList.
        input_gender.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "gender"));
        input_pincode.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "pincode"));
        input_address.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "address"));
        input_user_type.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "userType"));
        input_user_type_extra.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "userTypeExtra"));

        // Only the name field gets automatic capitalization.
        setCapitalizeTextWatcher(input_name);

        // The dialog is built once, starts on today's date rather than the stored birth date, and
        // is reused on every tap.
        Calendar now = Calendar.getInstance();
        final DatePickerDialog dpd = DatePickerDialog.newInstance(
                ProfileActivity.this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );

        input_dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show(getFragmentManager(), "DOB");
            }
        });

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery access is requested only when the user taps the thumbnail, again after an
                // earlier denial. If it is denied, a toast is shown and nothing is picked.
                Dexter.withActivity(ProfileActivity.this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Request code 0 is the one onActivityResult checks for.
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, 0);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Communicate.showToast(getApplicationContext(), "Need access to sd card.");
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes on to the system prompt without showing a rationale of its own.
                        token.continuePermissionRequest();
                    }
                }).check();
            }
        });

        //Background Image
        Random random = new Random();
        // Any of the background images, index 0 to backgrounds.length - 1.
        int n = random.nextInt(backgrounds.length);
        ImageView background = findViewById(R.id.background);
        background.setImageResource(backgrounds[n]);

        TextView user = findViewById(R.id.user);
        // Header text is "name (mobile)", so a stored name X and mobile 555 show as "X (555)".
        user.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "name") + " (" + SharedPref.getValueFromSharedPreference(getApplicationContext(), "mobile") + ")");

        // An empty "photo" value means no uploaded photo, and the logo set in the layout stays.
        if (!SharedPref.getValueFromSharedPreference(this, "photo").equals("")) {
            // The photo name stays id.ext across uploads, so skipping the memory cache keeps
            // Picasso from reusing an old bitmap under the same URL. The logo is both placeholder
            // and error image.
            Picasso.with(this).load(AppController.getBaseUrl() + "uploads/profiles/" + SharedPref.getValueFromSharedPreference(this, "photo")).skipMemoryCache().placeholder(R.drawable.ic_logo_large).error(R.drawable.ic_logo_large).into(((ImageView) findViewById(R.id.thumbnail)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes leave thumbnailPath unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            //Choose from gallery
            Cursor cursor = null;
            try {
                Uri selectedImage = data.getData();
                // The DATA column gives a path on disk, which updateAction needs to build a File
                // for upload.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                assert cursor != null;
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                thumbnailPath = cursor.getString(columnIndex);

                // BitmapFactory.decodeFile returns null for an unreadable path, which leaves the
                // thumbnail blank.
                thumbnail.post(new Runnable() {
                    @Override
                    public void run() {
                        thumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
                    }
                });
            } catch (Exception e) {
                Communicate.showToast(this, "Something went wrong");
            } finally {
                // The cursor is closed whether the query succeeded or failed.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 5 March 2001 arrives as (2001, 2, 5) and becomes
        // "5/3/2001", without zero padding.
        String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
        input_dob.setText(date);
    }

    /**
     * After each edit, WordUtils.capitalize upper-cases the first letter of each
     * whitespace-separated word ("john smith" becomes "John Smith") but does not lower-case other
     * letters. Replacing the text with setText moves the cursor, so a one-shot watcher puts it
     * back.
     */
    public void setCapitalizeTextWatcher(final EditText editText) {
        TextWatcher textWatcher = new TextWatcher() {

            // Index just past the latest inserted characters, which is where the cursor sits after
            // typing.
            int mStart = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing one letter at index 3 gives start 3 and count 1, so mStart becomes 4.
                mStart = start + count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                String capitalizedText = WordUtils.capitalize(editText.getText().toString());
                // This check ends the loop: setText fires afterTextChanged again, and the text
                // then equals its capitalized form, so nothing more is done.
                if (!capitalizedText.equals(editText.getText().toString())) {
                    // setText runs onTextChanged again with the whole text, so keep the position now.
                    final int selection = mStart;

                    // restores the cursor position once the capitalized text is set, then removes itself
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Capitalizing keeps the text length, so the saved position is still
                            // in range for the new text.
                            editText.setSelection(selection);
                            // Removing itself keeps later edits from jumping the cursor back to
                            // this old position.
                            editText.removeTextChangedListener(this);

                        }
                    });

                    editText.setText(capitalizedText);
                }
            }
        };
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * The first failing check stops the chain and leaves its message on the matching layout. Only
     * name and mobile are checked, so any other field may be sent as an empty string.
     */
    public void updateAction(View view) {
        if (!Validations.validateEmpty(this, input_name, input_layout_name, "Enter your name")) {
        } else if (!Validations.validateEmpty(this, input_mobile, input_layout_mobile, "Enter your mobile number")) {
        } else if (!Validations.validatePhone(this, input_mobile, input_layout_mobile, "Enter valid mobile number")) {
        } else {

            AppController.hideKeyboard(this);
            // The dialog stays up until one of the Retrofit callbacks below hides it.
            Communicate.progressDialog(this, "show");

            // Both stay null when no new image was picked and are passed to uploadProfile that
            // way.
            MultipartBody.Part fileToUpload = null;
            RequestBody filename = null;

            if (!thumbnailPath.equals("")) {
                file = new File(thumbnailPath);
                ProgressRequestBody requestBody = new ProgressRequestBody(file, this);
                // The image goes in the form field "file" under its own file name.
                // ProgressRequestBody reports progress to this activity's callbacks.
                fileToUpload = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
                filename = RequestBody.create(MediaType.parse("text/plain"), file.getName());
            }

            // The stored id tells the server which profile to change; it comes from preferences,
            // not from the form.
            RequestBody id_req = RequestBody.create(MediaType.parse("text/plain"), SharedPref.getValueFromSharedPreference(getApplicationContext(), "id"));
            RequestBody name_req = RequestBody.create(MediaType.parse("text/plain"), input_name.getText().toString());
            RequestBody mobile_req = RequestBody.create(MediaType.parse("text/plain"), input_mobile.getText().toString());
            RequestBody dob_req = RequestBody.create(MediaType.parse("text/plain"), input_dob.getText().toString());
            RequestBody email_req = RequestBody.create(MediaType.parse("text/plain"), input_email.getText().toString());
            RequestBody gender_req = RequestBody.create(MediaType.parse("text/plain"), input_gender.getText().toString());
            RequestBody address_req = RequestBody.create(MediaType.parse("text/plain"), input_address.getText().toString());
            RequestBody pincode_req = RequestBody.create(MediaType.parse("text/plain"), input_pincode.getText().toString());
            RequestBody user_type_req = RequestBody.create(MediaType.parse("text/plain"), input_user_type.getText().toString());
            RequestBody user_type_extra_req = RequestBody.create(MediaType.parse("text/plain"), input_user_type_extra.getText().toString());

            // Map keys are the request field names; user type is sent as "user_type" and
            // "user_type_extra" but stored locally as "userType" and "userTypeExtra".
            HashMap<String, RequestBody> map = new HashMap<>();
            map.put("id", id_req);
            map.put("name", name_req);
            map.put("mobile", mobile_req);
            map.put("dob", dob_req);
            map.put("email", email_req);
            map.put("gender", gender_req);
            map.put("address", address_req);
            map.put("pincode", pincode_req);
            map.put("user_type", user_type_req);
            map.put("user_type_extra", user_type_extra_req);

            Call<ServerResponse> call = AppConfig.getRetrofit().
                    create(ApiConfig.class).
                    uploadProfile(fileToUpload, filename, map);
            // The request runs off the main thread, and Retrofit on Android delivers these
            // callbacks on the main thread, so views can be updated here.
            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    ServerResponse serverResponse = response.body();
                    Gson gson = new Gson();
                    // The whole parsed reply is logged as JSON at error level, including when it
                    // is null.
                    Log.e(AppController.TAG, gson.toJson(serverResponse));
                    // A reply with no parsable body, such as an unsuccessful HTTP status, only
                    // hides the dialog.
                    if (serverResponse != null) {
                        if (serverResponse.getStatus().equals("success")) {
                            Communicate.showToast(getApplicationContext(), serverResponse.getMessage());

                            if (file != null) {
                                // The stored photo name is id plus the picked file's extension,
                                // e.g. id 42 and "IMG_1.jpg" give "42.jpg". A name with no dot has
                                // lastIndexOf -1, so the whole name is kept: "photo" gives
                                // "42.photo".
                                SharedPref.SetValueInSharedPreference(ProfileActivity.this, "photo", SharedPref.getValueFromSharedPreference(getApplicationContext(), "id") + "." + file.getName().substring(file.getName().lastIndexOf('.') + 1));
                            }
                            // Saving the form values keeps preferences in step with the server, so
                            // the next onCreate shows them.
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "name", input_name.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "mobile", input_mobile.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "email", input_email.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "dob", input_dob.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "gender", input_gender.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "address", input_address.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "pincode", input_pincode.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "userType", input_user_type.getText().toString());
                            SharedPref.SetValueInSharedPreference(ProfileActivity.this, "userTypeExtra", input_user_type_extra.getText().toString());

                            // The header is rebuilt from the values just stored so it shows the
                            // new name and mobile.
                            TextView user = findViewById(R.id.user);
                            user.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "name") + " (" + SharedPref.getValueFromSharedPreference(getApplicationContext(), "mobile") + ")");

                        } else if (serverResponse.getStatus().equals("blocked")) {
                            // Removing the id is the only sign-out step here, and this activity is
                            // not finished before the splash screen opens.
                            SharedPref.removeValueFromSharedPreference(getApplicationContext(), "id");
                            Communicate.showToast(getApplicationContext(), serverResponse.getMessage());
                            startActivity(new Intent(ProfileActivity.this, SpllashActivity.class));
                        } else {
                            Communicate.showToast(getApplicationContext(), serverResponse.getMessage());
                        }
                    } else {
                        assert serverResponse != null;
                    }
                    // Reached for every reply, whatever its status, so the dialog never stays up
                    // after a response.
                    Communicate.progressDialog(ProfileActivity.this, "hide");
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    // Runs for network errors and for replies that cannot be converted into a
                    // ServerResponse.
                    Communicate.showToast(getApplicationContext(), "Something went wrong");
                    Communicate.progressDialog(ProfileActivity.this, "hide");
                }
            });
        }
    }

    /**
     * Left empty, so upload progress is shown only by the open dialog.
     */
    @Override
    public void onProgressUpdate(int percentage) {
    }

    /**
     * Left empty, so an upload failure surfaces only through the Retrofit onFailure above.
     */
    @Override
    public void onError() {
    }

    /**
     * Left empty; finishing is handled in onResponse, which hides the dialog.
     */
    @Override
    public void onFinish() {
    }

}
