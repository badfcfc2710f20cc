/*
 * Drives the sign-up and login screens against the test HTTP server under Robolectric, then checks
 * the toasts shown, whether the screen finished and what SessionManager holds afterwards. setUp
 * starts the server and opens the More screen, and each test opens SignupActivity or LoginActivity
 * from one of its buttons through MoreFragmentTest.start. submitAndWaitForToast clicks and then
 * runs the main looper until the expected toast appears, because server replies arrive on that
 * looper. Emails and phone numbers built from System.nanoTime keep each run's accounts apart from
 * those already registered on the server, which lives for the whole JVM.
 */
package com.beltalor.runvio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.beltalor.runvio.MainActivity;
import com.beltalor.runvio.R;
import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.ui.home.MoreFragmentTest;
import com.beltalor.runvio.utils.SessionManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * Kept so tearDown can take the MainActivity that hosts the More screen through its lifecycle
     * to destruction.
     */
    private ActivityController<MainActivity> more;
    /**
     * Read after each step to see what the screens stored; DataLayerTest shows that a fresh
     * SessionManager sees values saved through another one.
     */
    private SessionManager session;

    @Before
    public void setUp() {
        // Runs before the activity opens, so ApiClient already has the server's base URL and the
        // device reports Wi-Fi when the screen makes its first request.
        TestSupport.start();
        more = MoreFragmentTest.openMore();
        session = new SessionManager(more.get());
    }

    @After
    public void tearDown() {
        more.pause().stop().destroy();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Polls rather than checking once: validation toasts show at once, but server replies come
     * later on the main looper, and waitUntil fails after 10 s if the text never shows.
     */
    private static void submitAndWaitForToast(Activity a, int buttonId, String toast) {
        a.findViewById(buttonId).performClick();
        TestSupport.waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signupChecksFieldsCreatesAccountAndRefusesTakenEmail() {
        String email = "new" + System.nanoTime() + "@runvio.test";
        SignupActivity signup = MoreFragmentTest.start(more.get(), R.id.btnSignup, SignupActivity.class).get();
        // With every field empty, the first check to fire is the one for missing fields.
        submitAndWaitForToast(signup, R.id.btnSignupSubmit, "Please fill in all fields");
        type(signup, R.id.etSignupName, "Nia New");
        // The email is malformed and the passwords also differ, yet the email toast appears, so
        // the email is checked before the passwords.
        type(signup, R.id.etSignupEmail, "nia-at-runvio");
        // Gives a phone of up to ten digits: nanoTime 123456789012345 leaves 789012345, typed as
        // "0789012345".
        type(signup, R.id.etSignupPhone, "0" + System.nanoTime() % 1_000_000_000L);
        type(signup, R.id.etSignupPassword, "secret1");
        type(signup, R.id.etSignupConfirmPassword, "secret2");
        submitAndWaitForToast(signup, R.id.btnSignupSubmit, "Please enter a valid email");
        type(signup, R.id.etSignupEmail, email);
        submitAndWaitForToast(signup, R.id.btnSignupSubmit, "Passwords do not match");
        type(signup, R.id.etSignupConfirmPassword, "secret1");
        // A successful sign-up closes the screen and opens LoginActivity, but does not log the
        // user in.
        submitAndWaitForToast(signup, R.id.btnSignupSubmit, "Account created, please log in");
        assertTrue(signup.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.isLoggedIn());

        // The same email with a fresh phone number, so any refusal can come from the email alone.
        SignupActivity again = MoreFragmentTest.start(more.get(), R.id.btnSignup, SignupActivity.class).get();
        type(again, R.id.etSignupName, "Nia Twin");
        type(again, R.id.etSignupEmail, email);
        type(again, R.id.etSignupPhone, "0" + System.nanoTime() % 1_000_000_000L);
        type(again, R.id.etSignupPassword, "secret1");
        type(again, R.id.etSignupConfirmPassword, "secret1");
        submitAndWaitForToast(again, R.id.btnSignupSubmit, "Email already registered");
        // After a refusal the screen stays open for another try.
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginByPhoneStoresSessionAndWrongPasswordStoresNothing() throws Exception {
        String email = "login" + System.nanoTime() + "@runvio.test";
        String phone = "0" + System.nanoTime() % 1_000_000_000L;
        // Registers the account straight through the API, blocking until the reply, so the login
        // screen has an account to find.
        ApiClient.api().signup("Lena Login", email, phone, "secret1").execute();

        LoginActivity login = MoreFragmentTest.start(more.get(), R.id.btnLogin, LoginActivity.class).get();
        // The identity field accepts a phone number as well as an email.
        type(login, R.id.etLoginIdentity, phone);
        type(login, R.id.etLoginPassword, "wrong");
        submitAndWaitForToast(login, R.id.btnLoginSubmit, "Wrong password");
        assertFalse(session.isLoggedIn());
        assertFalse(login.isFinishing());

        type(login, R.id.etLoginPassword, "secret1");
        submitAndWaitForToast(login, R.id.btnLoginSubmit, "Login successful");
        assertTrue(login.isFinishing());
        assertTrue(session.getUserId() > 1);
        assertEquals("Lena Login", session.getFullName());
        assertEquals(email, session.getEmail());
        assertEquals(phone, session.getPhone());
        // A newly registered account is stored as not premium.
        assertFalse(session.isPremiumUser());
    }

    @Test
    public void googleSignInGoesToGoogleLoginAndStoresSession() {
        String email = "g" + System.nanoTime() + "@runvio.test";
        LoginActivity login = MoreFragmentTest.start(more.get(), R.id.btnLogin, LoginActivity.class).get();

        login.findViewById(R.id.btnGoogleLogin).performClick();
        // The Google button starts an activity for result; the test takes its intent and sends
        // back a result in its place.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // A cancelled result is handled without a server call, which is why the toast is checked
        // at once with no wait.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus",
                new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals("Google sign-in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());

        login.findViewById(R.id.btnGoogleLogin).performClick();
        signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // On success the app still has to reach the server, so the test waits for the session
        // before checking it.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account(email, "com.google"))));
        TestSupport.waitUntil("session", () -> session.isLoggedIn());
        assertEquals(email, session.getEmail());
        assertTrue(login.isFinishing());
    }
}
