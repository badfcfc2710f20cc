/*
 * Shows the account and settings screen, switching between a guest layout and a signed-in layout
 * according to SessionManager. onCreateView looks up views, wires the clicks and the notification
 * switch, then calls updateUi. updateUi runs again in onResume and after logout, so the screen
 * follows session changes made by the login, signup or premium activities. Sign-in gates the
 * premium and edit-profile actions. Downloads and history use navigation, and several other rows
 * only show a toast.
 */
package com.beltalor.runvio.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.beltalor.runvio.R;
import com.beltalor.runvio.auth.LoginActivity;
import com.beltalor.runvio.auth.SignupActivity;
import com.beltalor.runvio.premium.PremiumActivity;
import com.beltalor.runvio.utils.SessionManager;

public class MoreFragment extends Fragment {

    /**
     * btnLogin, btnSignup, btnLogout, tvUserName and tvUserSub are used without null checks, so
     * the layout must supply them. The other views are optional and are checked before use.
     */
    private TextView btnLogin, btnSignup, btnLogout, btnGetPremium;
    private TextView tvUserName, tvUserSub, tvLanguageValue;

    private View premiumCard;
    private View rowMyList, rowDownloads, rowHistory, rowEditProfile, rowLanguage, rowHelp, rowPrivacy;
    private SwitchCompat switchNotifications;

    private SessionManager sessionManager;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        // Created before updateUi and the click handlers, which all read the session through it.
        sessionManager = new SessionManager(requireContext());

        // initViews has to run first because both setup methods and updateUi read the fields it
        // fills.
        initViews(v);
        setupClicks();
        setupNotificationSwitch();
        updateUi();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from LoginActivity or SignupActivity resumes this fragment, so reading the
        // session again here is what shows the user as signed in.
        updateUi();
    }

    private void initViews(View v) {
        btnLogin = v.findViewById(R.id.btnLogin);
        btnSignup = v.findViewById(R.id.btnSignup);
        btnLogout = v.findViewById(R.id.btnLogout);
        btnGetPremium = v.findViewById(R.id.btnGetPremium);

        tvUserName = v.findViewById(R.id.tvUserName);
        tvUserSub = v.findViewById(R.id.tvUserSub);
        tvLanguageValue = v.findViewById(R.id.tvLanguageValue);

        premiumCard = v.findViewById(R.id.premiumCard);

        rowMyList = v.findViewById(R.id.rowMyList);
        rowDownloads = v.findViewById(R.id.rowDownloads);
        rowHistory = v.findViewById(R.id.rowHistory);
        rowEditProfile = v.findViewById(R.id.rowEditProfile);
        rowLanguage = v.findViewById(R.id.rowLanguage);
        rowHelp = v.findViewById(R.id.rowHelp);
        rowPrivacy = v.findViewById(R.id.rowPrivacy);

        switchNotifications = v.findViewById(R.id.switchNotifications);
    }

    private void setupClicks() {
        btnLogin.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), LoginActivity.class))
        );

        btnSignup.setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SignupActivity.class))
        );

        btnLogout.setOnClickListener(v -> {
            // updateUi runs straight after logout so the guest layout appears without leaving the
            // screen.
            sessionManager.logout();

            Toast.makeText(requireContext(), "Logged out successfully", Toast.LENGTH_SHORT).show();
            updateUi();
        });

        if (btnGetPremium != null) {
            btnGetPremium.setOnClickListener(v -> {
                // Signed-out users are sent to login; signed-in users open the premium packs.
                if (!sessionManager.isLoggedIn()) {
                    Toast.makeText(requireContext(), "Please login first", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(requireContext(), LoginActivity.class));
                    return;
                }

                startActivity(new Intent(requireContext(), PremiumActivity.class));
            });
        }

        if (rowMyList != null) {
            rowMyList.setOnClickListener(v ->
                    Toast.makeText(requireContext(), "My List screen coming soon", Toast.LENGTH_SHORT).show()
            );
        }

        if (rowDownloads != null) {
            rowDownloads.setOnClickListener(v -> {
                try {
                    // A navigation failure, for example a destination missing from the graph,
                    // shows a toast and does not crash.
                    NavHostFragment.findNavController(MoreFragment.this)
                            .navigate(R.id.downloadsFragment);
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "Downloads page open failed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (rowHistory != null) {
            rowHistory.setOnClickListener(v -> {
                try {
                    NavHostFragment.findNavController(MoreFragment.this)
                            .navigate(R.id.historyFragment);
                } catch (Exception e) {
                    Toast.makeText(requireContext(), "History page open failed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (rowEditProfile != null) {
            rowEditProfile.setOnClickListener(v -> {
                // Signed-out users get a toast and the login screen; signed-in users only get a
                // placeholder toast.
                if (!sessionManager.isLoggedIn()) {
                    Toast.makeText(requireContext(), "Please login first", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(requireContext(), LoginActivity.class));
                    return;
                }

                Toast.makeText(requireContext(), "Edit Profile screen coming soon", Toast.LENGTH_SHORT).show();
            });
        }

        if (rowLanguage != null) {
            rowLanguage.setOnClickListener(v ->
                    Toast.makeText(requireContext(), "Language settings coming soon", Toast.LENGTH_SHORT).show()
            );
        }

        if (rowHelp != null) {
            rowHelp.setOnClickListener(v ->
                    Toast.makeText(requireContext(), "Help Center coming soon", Toast.LENGTH_SHORT).show()
            );
        }

        if (rowPrivacy != null) {
            rowPrivacy.setOnClickListener(v ->
                    Toast.makeText(requireContext(), "Privacy Policy screen coming soon", Toast.LENGTH_SHORT).show()
            );
        }
    }

    private void setupNotificationSwitch() {
        if (switchNotifications != null) {
            // Set before the listener is attached, so this initial check shows no toast. The
            // switch starts checked on every view creation, and the shown code stores nothing.
            switchNotifications.setChecked(true);

            switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
                String msg = isChecked ? "Notifications enabled" : "Notifications disabled";
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
            });
        }

        if (tvLanguageValue != null) {
            // The language value is fixed text and does not read any setting.
            tvLanguageValue.setText("English");
        }
    }

    private void updateUi() {
        // The only place that picks a layout; both branches set the same views, so the result
        // never depends on the previous state.
        if (sessionManager.isLoggedIn()) {
            showLoggedInUi();
        } else {
            showGuestUi();
        }
    }

    private void showGuestUi() {
        tvUserName.setText("Welcome Guest");
        tvUserSub.setText("Login or create an account to continue");

        btnLogin.setVisibility(View.VISIBLE);
        btnSignup.setVisibility(View.VISIBLE);
        btnLogout.setVisibility(View.GONE);

        if (premiumCard != null) {
            // The premium card is hidden for guests, so btnGetPremium can be tapped only while
            // signed in, although its handler checks login again.
            premiumCard.setVisibility(View.GONE);
        }
    }

    private void showLoggedInUi() {
        String fullName = sessionManager.getFullName();
        String email = sessionManager.getEmail();
        String phone = sessionManager.getPhone();

        // A null or empty name falls back to "User".
        tvUserName.setText(fullName == null || fullName.isEmpty() ? "User" : fullName);

        // Prefer e-mail, then phone, as the subtitle
        if (email != null && !email.isEmpty()) {
            tvUserSub.setText(email);
        } else if (phone != null && !phone.isEmpty()) {
            tvUserSub.setText(phone);
        } else {
            tvUserSub.setText("Account logged in");
        }

        btnLogin.setVisibility(View.GONE);
        btnSignup.setVisibility(View.GONE);
        btnLogout.setVisibility(View.VISIBLE);

        if (premiumCard != null) {
            premiumCard.setVisibility(View.VISIBLE);
        }

        if (btnGetPremium != null) {
            // The label changes to "Manage Plan" for premium users, but the click still opens
            // PremiumActivity either way.
            btnGetPremium.setText(sessionManager.isPremiumUser() ? "Manage Plan" : "Get Premium");
        }
    }
}
