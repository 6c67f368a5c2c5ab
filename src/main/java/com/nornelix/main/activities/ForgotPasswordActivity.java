/*
 * Validates an entered email and asks the shared Cache to send a reset mail for it, creating that
 * Cache first if no screen has set one. A flag and the disabled button keep a single request in
 * flight, and the listener's success and error callbacks both release them. Success shows a
 * confirmation toast and leaves through goBack, while errors go to ExceptionHandler. The up arrow
 * and Back also leave through goBack.
 */
package com.nornelix.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nornelix.main.InformationPasser;
import com.nornelix.main.NornelixApp;
import com.nornelix.main.R;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.exception_handling.ExceptionHandler;

/**
 * Asks for the account's email and requests a password reset mail for it. The login screen was
 * cleared when this one opened, so success and Back both restart the login screen.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Y offset in pixels passed to every toast this screen shows.
     */
    private static final int TOAST_OFFSET = 17;

    private EditText mEditEmail;
    private Button mSendButton;
    /**
     * True while a reset request is outstanding; set just before the request and cleared in both
     * callbacks.
     */
    private boolean mIsSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NornelixApp.analyticsLogView("forgot password", null);
        setContentView(R.layout.activity_forgot_password);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mEditEmail = (EditText) findViewById(R.id.edtForgotPasswordEmail);
        mSendButton = (Button) findViewById(R.id.btnForgotPasswordSend);
        mSendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while a request runs, as a guard alongside the disabled button.
        if (mIsSending) {
            return;
        }
        // Trimmed so that surrounding spaces neither let a blank field pass nor make a real
        // address fail the email pattern.
        String email = mEditEmail.getText().toString().trim();
        if (email.isEmpty()) {
            HandyUtils.makeToast(this, R.string.dialog_su_missing_email, TOAST_OFFSET);
            return;
        } else if (!HandyUtils.isValidEmail(email)) {
            HandyUtils.makeToast(this, R.string.dialog_su_valid_email, TOAST_OFFSET);
            return;
        }

        // If no screen has set the shared manager yet, one is created here and kept in
        // InformationPasser, so later screens find it set.
        if (InformationPasser.Manager == null) {
            InformationPasser.Manager = new Cache(this, null);
        }

        // Locked before the request starts; each callback unlocks it again.
        mIsSending = true;
        mSendButton.setEnabled(false);
        InformationPasser.Manager.resetPassword(email, new DataRequestListener<Boolean>() {
            @Override
            public void onDataAvailable(Boolean data) {
                mIsSending = false;
                mSendButton.setEnabled(true);
                HandyUtils.makeToast(ForgotPasswordActivity.this,
                        "We have sent you an email to reset your password.", TOAST_OFFSET);
                // goBack starts the login screen in a cleared task, which also removes the task
                // holding this screen.
                goBack();
            }

            @Override
            public void onError(HDServerRequestException e) {
                mIsSending = false;
                mSendButton.setEnabled(true);
                ExceptionHandler.handle(e, ForgotPasswordActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Overrides the default finish so that Back takes the same path as the up arrow.
        goBack();
    }

    /**
     * Restarts the login screen in a cleared task, as it was left.
     */
    private void goBack() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; the pair drops every activity in
        // the task, this one included, before the login screen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Enters from the left and leaves to the right, the reverse of the animation the login hub
        // uses to move forward.
        overridePendingTransition(R.anim.push_in_left, R.anim.push_out_right);
    }
}
