/*
 * Walks each link of RegisterActivity's menu to its web page and back, then checks that pressing
 * back on the menu itself exits the app. Exiting calls System.exit, so the class runs under
 * ExitTrappingRunner. That runner adds ExitInterceptor to Robolectric's interceptors, and
 * System.exit calls from the instrumented login.activity package then throw a SecurityException
 * carrying the status instead of stopping the JVM. startBackend is overridden because this class
 * runs in a sandbox of its own and needs no server.
 */
package com.solnono.everypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solnono.everypost.appdata.SessionManagement;
import com.solnono.everypost.fragments.CustomizedWebViewFragment;
import com.solnono.everypost.login.Fragment.FragmentRegister;
import com.solnono.everypost.login.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The registration menu. RegisterActivity is instrumented so that its System.exit throws
 * instead of ending the test run.
 */
@RunWith(RegisterMenuTest.ExitTrappingRunner.class)
@Config(instrumentedPackages = "com.solnono.everypost.login.activity")
public class RegisterMenuTest extends AppHarness {

    /**
     * The menu calls no backend; and this class runs in a sandbox of its own, whose copy of
     * AppHarness could not bind the port the default sandbox's copy holds.
     */
    @Override
    public void startBackend() {
        // Only the application is set here and no server is started, so no test in this class may
        // make a backend request.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachLinkOpensItsPageBackReturnsAndBackOnTheMenuClosesTheApp() {
        new SessionManagement(app).setIfContractAccepted(true);
        RegisterActivity activity = (RegisterActivity) launch();
        // Each pair is a menu view id and the string resource holding the URL that its web page
        // should load.
        int[][] links = {{R.id.tv_sign_up, R.string.register_user_url}, {R.id.tv_email_confirmation, R.string.confirm_mail_url},
                {R.id.tv_about, R.string.about_solnono_url}, {R.id.tv_terms, R.string.terms_of_service_url},
                {R.id.tv_privacy, R.string.privacy_policy_url}, {R.id.tv_about_point, R.string.about_point_url},
                {R.id.tv_forgotPassword, R.string.reset_password_url}};
        for (int[] link : links) {
            activity.findViewById(link[0]).performClick();
            // Fragment changes are asynchronous; waiting on the fragment type also fails a tap
            // that opens nothing.
            waitFor(() -> shown(activity) instanceof CustomizedWebViewFragment);
            WebView page = (WebView) shown(activity).getView().findViewById(R.id.webview);
            // The WebView's shadow records the last URL passed to loadUrl, so the page is checked
            // without any network.
            assertEquals(activity.getString(link[1]), shadowOf(page).getLastLoadedUrl());

            activity.onBackPressed();
            // Each link is tapped from the menu, so back must first bring FragmentRegister back
            // before the next link is tried.
            waitFor(() -> shown(activity) instanceof FragmentRegister);
        }

        try {
            // Back on the menu reaches System.exit(0); the interceptor turns that call into the
            // exception caught below, so reaching fail means exit was never called.
            activity.onBackPressed();
            fail("the app did not exit");
        } catch (SecurityException exit) {
            // The status in the message is 0, the normal exit code.
            assertEquals("System.exit(0)", exit.getMessage());
        }
        // The exception left onBackPressed at System.exit, yet the activity is finishing, so
        // finish was called before exit.
        assertTrue(activity.isFinishing());
    }

    /** Runs the tests with the interceptor below added to Robolectric's own. */
    public static class ExitTrappingRunner extends RobolectricTestRunner {

        public ExitTrappingRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Robolectric's own interceptors are copied into a new list first, so its usual
            // rewriting stays in place and the exit trap is added to it.
            Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new ExitInterceptor());
            return interceptors;
        }
    }

    /** Turns System.exit in instrumented classes into a SecurityException naming the status. */
    public static class ExitInterceptor extends Interceptor {

        public ExitInterceptor() {
            // The MethodRef names System.exit, so only calls to that method are routed to this
            // interceptor.
            super(new MethodRef(System.class, "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // params[0] holds the boxed int status; exit always throws, so the return of null is
            // never reached.
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            // The method handle binds straight to the static exit below, whose (int)void signature
            // matches the intercepted call.
            return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
        }

        static void exit(int status) {
            // This message form, for example "System.exit(0)", is the text that the test compares
            // against.
            throw new SecurityException("System.exit(" + status + ")");
        }
    }
}
