package com.beltalor.runvio.data.model;

/** The Google login answer carries the same success, message and user as the plain login. */
public class GoogleLoginResponse extends LoginResponse {
}
