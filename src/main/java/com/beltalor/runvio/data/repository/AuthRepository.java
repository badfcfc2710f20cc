/*
 * Wraps three authentication requests (password login, signup and Google account login) so callers
 * get either a parsed response body or a plain error message through one small callback interface.
 * Each method enqueues its call on the ApiService obtained from ApiClient and returns at once, and
 * the result arrives later in AuthCallback. A reply counts as success only when it is 2xx and has
 * a body. Any other reply, and any transport failure, becomes a fixed user-facing string, so
 * callers never see status codes or exceptions.
 */
package com.beltalor.runvio.data.repository;

import com.beltalor.runvio.data.model.GoogleLoginResponse;
import com.beltalor.runvio.data.model.LoginResponse;
import com.beltalor.runvio.data.model.SignupResponse;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.data.remote.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthRepository {

    private final ApiService apiService;

    public AuthRepository() {
        apiService = ApiClient.api();
    }

    public void login(String identity, String password, AuthCallback<LoginResponse> callback) {
        apiService.login(identity, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Both conditions are needed because a 2xx reply can still have no body, and
                // passing null to onSuccess would push that check onto every caller. Non-2xx
                // replies are reported without reading their error body.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError("Login failed. Please try again.");
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // onFailure covers requests that got no HTTP reply at all, such as no connectivity
                // or a timeout. The Throwable is dropped and only the generic message reaches the
                // caller.
                callback.onError("Network error. Please try again.");
            }
        });
    }

    public void signup(String fullName, String email, String phone, String password,
                       AuthCallback<SignupResponse> callback) {
        apiService.signup(fullName, email, phone, password).enqueue(new Callback<SignupResponse>() {
            @Override
            public void onResponse(Call<SignupResponse> call, Response<SignupResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError("Signup failed. Please try again.");
                }
            }

            @Override
            public void onFailure(Call<SignupResponse> call, Throwable t) {
                callback.onError("Network error. Please try again.");
            }
        });
    }

    public void googleLogin(String fullName, String email, String googleId, String profileImage,
                            AuthCallback<GoogleLoginResponse> callback) {
        apiService.googleLogin(fullName, email, googleId, profileImage)
                .enqueue(new Callback<GoogleLoginResponse>() {
                    @Override
                    public void onResponse(Call<GoogleLoginResponse> call, Response<GoogleLoginResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onError("Google login failed. Please try again.");
                        }
                    }

                    @Override
                    public void onFailure(Call<GoogleLoginResponse> call, Throwable t) {
                        callback.onError("Network error. Please try again.");
                    }
                });
    }

    /**
     * For each request made by this class, exactly one of these is called. onError receives one of
     * the fixed messages above, ready to show to the user.
     */
    public interface AuthCallback<T> {
        void onSuccess(T data);
        void onError(String message);
    }
}
