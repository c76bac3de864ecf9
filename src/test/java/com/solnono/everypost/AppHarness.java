package com.solnono.everypost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solnono.everypost.appdata.AppController;
import com.solnono.everypost.appdata.AppData;
import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.login.activity.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.android.volley.RequestQueue;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import postservice.BackendServer;

/**
 * Runs the app under Robolectric against the backend replacement (stubs/backend), started once
 * on the port of everypost.base_url and reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /** The seed's registered device (stubs/backend/seed.json). */
    protected static final String DEVICE = "device-0001";

    protected static BackendServer backend;

    protected Application app;

    /** The app's requests whose replies are not handled yet. */
    private static final AtomicInteger inFlight = new AtomicInteger();

    private final RequestQueue.RequestEventListener counter = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            inFlight.incrementAndGet();
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            inFlight.decrementAndGet();
        }
    };

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(URI.create(AppData.BASE_URL).getPort());
        }
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BODY_SENSORS);
        // AppData is static and outlives each test's application
        AppData.orderDataMap.clear();
        AppData.sensorStateMap.clear();
        AppData.device_token = "";
        AppData.app_device_ID = "";
        AppData.ownerID = "";
        AppData.realOwnerID = -1;
        AppData.ownerDetails = null;
        AppData.gpsPermissionAsked = false;
        AppData.queryTimeMillis = 0;
        inFlight.set(0);
        AppController.getInstance().getRequestQueue().addRequestEventListener(counter);
    }

    /** Whether the app has handled the reply to every request it sent. */
    protected static boolean repliesHandled() {
        return inFlight.get() == 0;
    }

    @After
    public void stopQueue() {
        // a reply still on its way must not count against the next test
        AppController.getInstance().getRequestQueue().removeRequestEventListener(counter);
        AppController.getInstance().getRequestQueue().stop();
    }

    /** Runs the main looper until the condition holds, as replies from the backend arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the pending replies arrive and be handled. */
    protected static void settle() {
        waitFor(AppHarness::repliesHandled);
    }

    /** No dialog the app showed, such as a progress dialog, is still up. */
    protected static void assertNoDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog stays up", dialog.isShowing());
        }
    }

    /** The screen the registration activity shows. */
    protected static Fragment shown(RegisterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.holder);
    }

    /** Starts the activity the app asked for last, as Android would. */
    protected Activity startNext() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher and returns the screen it lands on. */
    protected Activity launch() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity activity = startNext();
        waitFor(() -> true);
        return activity;
    }

    /** A session as the seed's registered device leaves it. */
    protected void signInRegisteredDevice() {
        SessionManagement session = new SessionManagement(app);
        session.setIfContractAccepted(true);
        session.createLogInSession("user-0001", "farmer@example.com", "password1");
        session.setOwnerID("owner-0001");
        session.setAppDeviceID(DEVICE);
        AppData.app_device_ID = DEVICE;
    }

    /** The texts and pages a person would see on the screen, one line each. */
    protected static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        appendText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append("[page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
