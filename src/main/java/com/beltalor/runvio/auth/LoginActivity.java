/*
 * Signs a user in with an identity and password, or through Google, and on a server-confirmed
 * success stores the returned user and closes the screen. The password path runs through `login()`
 * and this activity's `AuthRepository`. The Google path launches the sign-in intent through
 * `googleLauncher`, whose result goes to the static `onGoogleResult`. `SignupActivity` registers
 * that same method for its own launcher. Both paths end either in `saveSessionAndFinish` or in a
 * toast with the server's message, and the static helpers take the `Activity` as a parameter so
 * that either screen can use them.
 */
package com.beltalor.runvio.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.GoogleLoginResponse;
import com.beltalor.runvio.data.model.LoginResponse;
import com.beltalor.runvio.data.model.UserData;
import com.beltalor.runvio.data.repository.AuthRepository;
import com.beltalor.runvio.utils.SessionManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

public class LoginActivity extends AppCompatActivity {

    private EditText etLoginIdentity, etLoginPassword;
    private AuthRepository authRepository;

    /**
     * Registered as a field initializer, so it exists before the activity reaches STARTED, as
     * `registerForActivityResult` requires. The result code is not checked, so `onGoogleResult`
     * decides success from the returned intent alone.
     */
    private final ActivityResultLauncher<Intent> googleLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onGoogleResult(this, result.getData()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etLoginIdentity = findViewById(R.id.etLoginIdentity);
        etLoginPassword = findViewById(R.id.etLoginPassword);
        // Used only by the password path; the static Google path builds its own repository.
        authRepository = new AuthRepository();

        findViewById(R.id.btnBackLogin).setOnClickListener(v -> finish());
        findViewById(R.id.btnLoginSubmit).setOnClickListener(v -> login());
        findViewById(R.id.btnGoogleLogin).setOnClickListener(v ->
                googleLauncher.launch(googleClient(this).getSignInIntent()));
        // Finishing here, together with `SignupActivity.openLogin` finishing itself, makes the two
        // screens replace each other instead of stacking up on the back stack.
        findViewById(R.id.tvGoSignup).setOnClickListener(v -> {
            startActivity(new Intent(this, SignupActivity.class));
            finish();
        });
    }

    private void login() {
        // The identity is an e-mail or a phone number; the server tells which.
        String identity = etLoginIdentity.getText().toString().trim();
        // Unlike the identity, the password is not trimmed, so leading or trailing spaces are sent
        // as typed.
        String password = etLoginPassword.getText().toString();

        // The check runs after trimming, so an identity of only spaces counts as empty and no
        // request is made.
        if (identity.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter email or phone and password", Toast.LENGTH_SHORT).show();
            return;
        }

        authRepository.login(identity, password, new AuthRepository.AuthCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse data) {
                // Any 2xx body arrives here, so the server's own success flag decides.
                if (data.isSuccess() && data.getUser() != null) {
                    saveSessionAndFinish(LoginActivity.this, data.getUser(), data.getMessage());
                } else {
                    Toast.makeText(LoginActivity.this, data.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Google sign-in client asking for the ID token and e-mail; SignupActivity uses it too. */
    static GoogleSignInClient googleClient(Activity activity) {
        // `requestIdToken` with the `default_web_client_id` string asks Google to issue an ID
        // token for that client, and `requestEmail` makes `getEmail()` on the account filled.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(activity, options);
    }

    /** Sends the signed-in Google account to the server and stores the user it answers with. */
    static void onGoogleResult(Activity activity, Intent data) {
        GoogleSignInAccount account;
        try {
            // `getResult(ApiException.class)` rethrows the task's failure as `ApiException`, so a
            // cancelled or failed sign-in ends in the single toast below.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            Toast.makeText(activity, "Google sign-in failed", Toast.LENGTH_SHORT).show();
            return;
        }

        // A Google account may have no photo; in that case null is passed, not the text of a null
        // URI.
        String photo = account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString();

        // The method is static and has no access to the activity's field, so it builds a fresh
        // repository; the callback captures whichever activity was passed in.
        new AuthRepository().googleLogin(account.getDisplayName(), account.getEmail(), account.getId(), photo,
                new AuthRepository.AuthCallback<GoogleLoginResponse>() {
                    @Override
                    public void onSuccess(GoogleLoginResponse response) {
                        if (response.isSuccess() && response.getUser() != null) {
                            saveSessionAndFinish(activity, response.getUser(), response.getMessage());
                        } else {
                            Toast.makeText(activity, response.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // MoreFragment shows the signed-in view when it resumes.
    private static void saveSessionAndFinish(Activity activity, UserData user, String message) {
        // The session is written before `finish()`, so the screen that resumes next can already
        // read it; `is_premium` is stored as the raw int from the server.
        new SessionManager(activity).saveUser(user.getId(), user.getFullName(), user.getEmail(),
                user.getPhone(), user.getIsPremium());
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
