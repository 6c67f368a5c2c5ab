/*
 * Immutable holder pairing an API key with a user id. Both are set once in the constructor and
 * exposed only through getters; toString prints both values.
 */
package com.nornelix.main.dataobjects;

public class LoginData {

    private String mAPIKey;
    private String mUserID;

    public LoginData(String APIKey, String userID) {
        this.mAPIKey = APIKey;
        this.mUserID = userID;
    }

    public String getAPIKey() {
        return mAPIKey;
    }

    public String getUserID() {
        return mUserID;
    }

    @Override
    public String toString() {
        return "LoginData{" +
                "mAPIKey='" + mAPIKey + '\'' +
                ", mUserID=" + mUserID +
                '}';
    }
}
