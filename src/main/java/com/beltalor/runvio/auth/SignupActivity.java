/*
 * Collects name, email, phone, password and confirmation, checks them locally, and sends them
 * through `AuthRepository.signup`; a confirmed success moves to `LoginActivity`. The Google button
 * reuses `LoginActivity`'s static `googleClient` and `onGoogleResult`. A Google account therefore
 * signs in straight from this screen, its user is saved to the session, and this activity is
 * finished there. Every way to the login screen also finishes this activity.
 */
package com.beltalor.runvio.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.SignupResponse;
import com.beltalor.runvio.data.repository.AuthRepository;

public class SignupActivity extends AppCompatActivity {

    private EditText etSignupName, etSignupEmail, etSignupPhone, etSignupPassword, etSignupConfirmPassword;
    private AuthRepository authRepository;

    /**
     * Registered at construction, as `registerForActivityResult` requires. The result is handled
     * by `LoginActivity.onGoogleResult`, which finishes this activity on success.
     */
    private final ActivityResultLauncher<Intent> googleLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> LoginActivity.onGoogleResult(this, result.getData()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        etSignupName = findViewById(R.id.etSignupName);
        etSignupEmail = findViewById(R.id.etSignupEmail);
        etSignupPhone = findViewById(R.id.etSignupPhone);
        etSignupPassword = findViewById(R.id.etSignupPassword);
        etSignupConfirmPassword = findViewById(R.id.etSignupConfirmPassword);
        authRepository = new AuthRepository();

        findViewById(R.id.btnBackSignup).setOnClickListener(v -> finish());
        findViewById(R.id.btnSignupSubmit).setOnClickListener(v -> signup());
        findViewById(R.id.btnGoogleSignup).setOnClickListener(v ->
                googleLauncher.launch(LoginActivity.googleClient(this).getSignInIntent()));
        findViewById(R.id.tvGoLogin).setOnClickListener(v -> openLogin());
    }

    private void signup() {
        String name = etSignupName.getText().toString().trim();
        String email = etSignupEmail.getText().toString().trim();
        String phone = etSignupPhone.getText().toString().trim();
        // The password and confirmation are not trimmed, so spaces count toward both the match
        // check and the value sent.
        String password = etSignupPassword.getText().toString();
        String confirm = etSignupConfirmPassword.getText().toString();

        // The checks run in order and the first failure toasts and stops. The name, email and
        // phone are checked only after trimming, and the phone is only required to be non-empty.
        if (name.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_SHORT).show();
            return;
        }
        // The comparison is exact, so "Secret1" and "secret1" do not match.
        if (!password.equals(confirm)) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        authRepository.signup(name, email, phone, password, new AuthRepository.AuthCallback<SignupResponse>() {
            @Override
            public void onSuccess(SignupResponse data) {
                // The server's message is shown either way; only a real success moves on to login.
                Toast.makeText(SignupActivity.this, data.getMessage(), Toast.LENGTH_SHORT).show();
                if (data.isSuccess()) {
                    // On a failure the user stays here with the fields still filled in, to correct
                    // and resend.
                    openLogin();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(SignupActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // The signup answer carries no user, so the new account signs in on the login screen.
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
