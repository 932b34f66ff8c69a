/*
 * Holds one registration form's values exactly as given, with a static e-mail check for callers to
 * run before building it. The constructor itself validates nothing.
 */
package app.model;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * E-mail registration form, sent as email, password, apikey and code.
 */
public class RegisterParams {
    private String email;
    private String password;
    private String code;
    private int apiKey;

    public RegisterParams(String email, String password, String code, int apiKey) {
        this.email = email;
        this.password = password;
        this.code = code;
        this.apiKey = apiKey;
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }

    public int getApiKey() {
        return apiKey;
    }
}
