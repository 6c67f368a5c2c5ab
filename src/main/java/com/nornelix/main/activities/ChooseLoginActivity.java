package com.nornelix.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nornelix.main.NornelixApp;
import com.nornelix.main.R;

/**
 * The login hub: leads to the login and the sign up screen. Login, sign up and logout restart it
 * in a cleared task, so Back from here leaves the app.
 */
public class ChooseLoginActivity extends AppCompatActivity implements View.OnClickListener {

    private View mLoginButton;
    private View mSignUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NornelixApp.analyticsLogView("choose login", null);
        setContentView(R.layout.activity_choose_login);

        mLoginButton = findViewById(R.id.btnChooseLogin);
        mLoginButton.setOnClickListener(this);
        mSignUpButton = findViewById(R.id.btnChooseSignUp);
        mSignUpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mLoginButton) {
            switchActivity(LoginActivity.class);
        } else if (v == mSignUpButton) {
            switchActivity(SignUpActivity.class);
        }
    }

    /**
     * Closes this screen and anything beneath it in the task (the walkthrough), so the app is left.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    private void switchActivity(Class<?> target) {
        startActivity(new Intent(this, target));
        overridePendingTransition(R.anim.push_in_right, R.anim.push_out_left);
    }
}
