/*
 * Drives the login form that RegisterActivity's menu opens and checks what each outcome leaves
 * behind: errors on the fields, a toast, or a started RegisterDeviceActivity with the session's
 * user and owner ids set. Each test opens the form with openLogin, types credentials into the
 * fragment's view, clicks tv_login and polls with waitFor, because the answers arrive
 * asynchronously. The second test also reads the backend's state to find the farm owner and device
 * that the login created.
 */
package com.solnono.everypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solnono.everypost.activities.RegisterDeviceActivity;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.login.activity.RegisterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login through FragmentLogin as the menu opens it, against the backend replacement. */
public class LoginTest extends AppHarness {

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedAndAGoodLoginOpensDeviceRegistration() {
        View login = openLogin();
        EditText user = (EditText) login.findViewById(R.id.et_username);
        EditText password = (EditText) login.findViewById(R.id.et_password);

        // With both fields empty, each EditText gets its own validation error, and no toast is
        // expected.
        login.findViewById(R.id.tv_login).performClick();
        assertEquals(app.getString(R.string.username_validation), user.getError().toString());
        assertEquals(app.getString(R.string.password_validation), password.getError().toString());
        assertNull(ShadowToast.getLatestToast());

        user.setText("farmer@example.com");
        password.setText("password2");
        login.findViewById(R.id.tv_login).performClick();
        // The seed account's password is password1, so password2 is refused and only a
        // login_failed toast reports it.
        waitFor(() -> app.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));

        password.setText("password1");
        login.findViewById(R.id.tv_login).performClick();
        // peek leaves the intent queued, so the next line can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(RegisterDeviceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        SessionManagement session = new SessionManagement(app);
        assertEquals("user-0001", session.getUserID());
        assertEquals("farm-owner-0001", session.getOwnerID());
    }

    @Test
    public void anAccountWithoutAFarmOwnerGetsOneAndItsDeviceIsCreated() throws Exception {
        View login = openLogin();
        ((EditText) login.findViewById(R.id.et_username)).setText("newfarmer@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("password2");
        login.findViewById(R.id.tv_login).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).peekNextStartedActivity();
        assertEquals(RegisterDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The "new" extra is the string "true", not a boolean, so it is read with getStringExtra.
        assertEquals("true", next.getStringExtra("new"));
        // The owner id kept in the session must be the uuid of the farm_owner that the backend
        // created under user-0002 during this login.
        JSONObject farmOwner = backend.state().getJSONObject("users").getJSONObject("user-0002").getJSONObject("farm_owner");
        assertEquals(farmOwner.getString("uuid"), new SessionManagement(app).getOwnerID());

        // startNext launches the queued RegisterDeviceActivity with its "new" extra; app_device_ID
        // becomes non-empty only once the device creation has been answered.
        startNext();
        waitFor(() -> !AppData.app_device_ID.isEmpty());
        assertEquals("user-0002", backend.state().getJSONObject("devices").getJSONObject(AppData.app_device_ID).getString("user"));
    }

    /** Starts the app with the contract accepted and opens the login form from the menu. */
    private View openLogin() {
        // The contract is accepted in the stored session before launch, so that the launch lands
        // on RegisterActivity's menu as the cast below expects.
        new SessionManagement(app).setIfContractAccepted(true);
        RegisterActivity activity = (RegisterActivity) launch();
        activity.findViewById(R.id.tv_login).performClick();
        // The fragment swap is asynchronous; et_username exists only once FragmentLogin's view is
        // attached.
        waitFor(() -> activity.findViewById(R.id.et_username) != null);
        // Returning the fragment's own view keeps every later lookup inside the login form in the
        // holder container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.holder).getView();
    }
}
