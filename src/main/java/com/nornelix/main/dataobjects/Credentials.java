package com.nornelix.main.dataobjects;

/**
 * What a log in or a sign up sends. A log in passes the email as the user name.
 */
public class Credentials {

    private String mUsername;
    private String mEmail;
    private String mPassword;

    public Credentials(String username, String password) {
        this(username, null, password);
    }

    public Credentials(String username, String email, String password) {
        this.mUsername = username;
        this.mEmail = email;
        this.mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }
}
