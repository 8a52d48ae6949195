/*
 * Tests the profile screen, reached from the drawer after signing in with a stored email and
 * gender. The first test checks the stored values shown in the fields, the capitalised name, the
 * date picker's output format, the multipart update and the refreshed header. The second goes
 * through the storage permission with a rationale, fakes a gallery pick through a stub cursor,
 * uploads the photo and then checks that a "blocked" reply signs the user out.
 */
package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

public class ProfileTest extends ServerTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Email and gender are stored on top of signIn's profile, so each field has a known value to
     * show.
     */
    ProfileActivity openProfile() {
        signIn();
        store("email", "asha@example.com");
        store("gender", "Female");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        return next(main, ProfileActivity.class);
    }

    @Test
    public void editsTheStoredProfileAndUpdatesIt() throws Exception {
        ProfileActivity profile = openProfile();
        assertEquals("Asha Rao", text(profile, R.id.input_name));
        assertEquals("asha@example.com", text(profile, R.id.input_email));
        assertEquals("Female", text(profile, R.id.input_gender));
        assertEquals("Asha Rao (9876543210)", text(profile, R.id.user));

        EditText name = profile.findViewById(R.id.input_name);
        name.setText("asha devi");
        // Typed text is capitalised word by word as it is entered.
        assertEquals("Asha Devi", name.getText().toString());

        profile.findViewById(R.id.input_dob).performClick();
        profile.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) profile.getFragmentManager().findFragmentByTag("DOB");
        // Months are zero-based, so month 0 is January and the field shows day/month/year as
        // 5/1/2000.
        picker.onDayOfMonthSelected(2000, 0, 5);
        picker.notifyOnDateListener();
        assertEquals("5/1/2000", text(profile, R.id.input_dob));

        answer("success", "Profile updated", null);
        click(profile, "Update");
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        // The update is sent as a multipart form, so fields are found by their part names.
        assertTrue(body.contains("name=\"name\"") && body.contains("Asha Devi"));
        assertTrue(body.contains("name=\"dob\""));
        waitForToast("Profile updated");
        assertEquals("Asha Devi", stored("name"));
        assertEquals("5/1/2000", stored("dob"));
        // The header line of name and mobile follows the updated name.
        assertEquals("Asha Devi (9876543210)", text(profile, R.id.user));
    }

    @Test
    public void photoPickedBehindThePermissionIsUploadedAndBlockedLogsOut() throws Exception {
        ProfileActivity profile = openProfile();
        // Denied once before: the rationale goes on to the system's request, and a grant opens the gallery.
        shadowOf(profile.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        profile.findViewById(R.id.thumbnail).performClick();
        DexterActivity dexter = next(profile, DexterActivity.class);
        // No permission request here means the rationale path never reached the system request.
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertNotNull("no permission request", asked);
        // The permission is granted in the shadow app as well as reported as granted, so later
        // permission checks also pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The gallery pick is started after the permission result, so the test waits for it to
        // appear.
        waitUntil(() -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        final File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.parse("content://gallery/images/1");
        // The stub cursor returns index 0 only for the DATA column and gives the photo's real
        // path, which is the file the app then uploads.
        shadowOf(profile.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return photo.getPath();
            }

            @Override
            public void close() {
            }
        });
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        answer("success", "Profile updated", null);
        click(profile, "Update");
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"me.png\""));
        waitForToast("Profile updated");
        // The stored photo name is the user id plus the picked file's extension: 7 and .png.
        assertEquals("7.png", stored("photo"));

        // The earlier pick is cleared so the wait below reacts only to the activity started by the
        // blocked reply.
        shadowOf(profile).clearNextStartedActivities();
        answer("blocked", "This account is blocked", null);
        click(profile, "Update");
        waitUntil(started(profile));
        // A blocked reply resets the id to "ND", as in the other blocked and logout cases.
        assertEquals("ND", stored("id"));
        next(profile, SpllashActivity.class);
    }
}
