package com.nornelix.main.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.SignUpRequestListener;
import com.nornelix.main.dataobjects.Credentials;
import com.nornelix.main.exception.APIException;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.exception_handling.ExceptionHandler;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener, SignUpRequestListener, TextView.OnEditorActionListener {

    // constants
    private static final int TOAST_OFFSET = 20;
    private static final String LOG_TAG = SignUpActivity.class.getSimpleName();
    private static String EMAIL_IDENTIFIER = "email";
    private static String PASSWORD_IDENTIFIER = "password";
    private static String LOGIN_FLAG = "login";

    // ui components
    private ActionBar mActionBar;
    private EditText mEditUsername;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditConfirmPassword;
    private Button mSignUpButton;
    private TextView mTermsOfService;

    // flow controls
    private boolean mIsSigningUp = false;
    private Cache mDataManager;


    //------------------------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    //------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set google analytic screen view
        NornelixApp.analyticsLogView("sign up", null);

        // initialize the activity components
        setContentView(R.layout.activity_signup);

        // retrieve the data passer object
        mDataManager = InformationPasser.Manager;

        // set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            mActionBar = this.getSupportActionBar();
            toolbar.setTitle(R.string.title_activity_signup_activity);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }

        // switch to animate
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherSignUp);
        switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

        //initialize the progress bar
        final ProgressBar signUpProgressBar = (ProgressBar) findViewById(R.id.progSignUp);
        signUpProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.background_white), PorterDuff.Mode.SRC_IN);

        // initialize the components
        mEditUsername = (EditText) findViewById(R.id.edtSignUpUsername);
        mEditEmail = (EditText) findViewById(R.id.edtSignUpEmail);
        mEditPassword = (EditText) findViewById(R.id.edtSignUpPassword);
        mEditConfirmPassword = (EditText) findViewById(R.id.edtSignUpConfirmPassword);
        mEditConfirmPassword.setOnEditorActionListener(this);   // configure the keyboard on the Edit Text
        mSignUpButton = (Button) findViewById(R.id.btnSignUp);
        mSignUpButton.setOnClickListener(this);
        mTermsOfService = (TextView) findViewById(R.id.txtTermsOfService);
        mTermsOfService.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Called just after onCreate(); reloads the cache when it is no longer in memory.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // check if the manager exists
        if (InformationPasser.Manager == null) {

            // create it
            InformationPasser.Manager = new Cache(this, null);

            // pass the static reference to the basecache reference
            mDataManager = InformationPasser.Manager;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // SWITCH ACTIVITY
    //------------------------------------------------------------------------------------------------------------

    /**
     * Private method used to switch to the login activity while passing the credentials along
     */
    private void switchActivity() {

        // prepare the new intent
        Intent intent = new Intent(this, LoginActivity.class);
        // The email, password and login flag tell LoginActivity to fill both fields and log in at
        // once. The keys must match those in LoginActivity.
        intent.putExtra(EMAIL_IDENTIFIER, mEditEmail.getText().toString());
        intent.putExtra(PASSWORD_IDENTIFIER, mEditPassword.getText().toString());
        intent.putExtra(LOGIN_FLAG, true);

        // now switch
        startActivity(intent);

        // animation
        overridePendingTransition(R.anim.push_in_right, R.anim.push_out_left);
    }


    //------------------------------------------------------------------------------------------------------------
    // MENU FUNCTIONALITY
    //------------------------------------------------------------------------------------------------------------

    /**
     * Standard overridden method as inherited from Activity.
     * Used when setting up the Action Bar before the toolbar is inflated
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown; up navigation is still handled in onOptionsItemSelected.
        return false;
    }

    /**
     * Standard overridden method as inherited from Activity Lifecycle
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // flow control
        boolean success;

        // present priority for back functionality such that the efficient and appropriate procedure is run
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }


    /**
     * Method used to return back to the login choice screen
     */
    private void goBack() {
        // Restarting the choice screen in a cleared task removes this screen and anything beneath
        // it.
        Intent intent = new Intent(this, ChooseLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in_left, R.anim.push_out_right);
    }


    //------------------------------------------------------------------------------------------------------------
    // MANAGE USER INTERACTION
    //------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // if the button was pressed and all input values are valid...
        if (v.equals(mSignUpButton)) {
            // The flag blocks repeat submissions while a request is running. It is set before the
            // request is sent and cleared in both callbacks.
            if (!mIsSigningUp) {
                if (validateInput()) {
                    mIsSigningUp = true;

                    // switch to show the loading circle
                    ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherSignUp);
                    // Shows the spinner. The showNext in SignUpSuccessful or SignUpFailure flips
                    // back, so the calls must stay paired.
                    switcher.showNext();

                    // send an api request to make the call
                    mDataManager.signUp(new Credentials(mEditUsername.getText().toString(), mEditEmail.getText().toString(), mEditPassword.getText().toString()), this);
                }
            }
        }
    }


    /**
     * Private method used to ensure valid input boxes for signing up
     * @return true if all input boxes pass; false if one or more fail
     */
    private boolean validateInput() {

        // flag
        boolean valid = false;

        // mark the strings
        String email = mEditEmail.getText().toString();
        String password = mEditPassword.getText().toString();

        // Checks stop at the first failure, so only one toast shows. The order is username, email,
        // password length (6 to 99 characters), then confirmation.
        if (mEditUsername.getText().toString().isEmpty()) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_missing_username, TOAST_OFFSET);
        } else if (email.isEmpty()) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_missing_email, TOAST_OFFSET);
        } else if (!HandyUtils.isValidEmail(email)) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_valid_email, TOAST_OFFSET);
        } else if (password.isEmpty()) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_missing_password, TOAST_OFFSET);
        } else if (password.length() <= 5) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_password_short, TOAST_OFFSET);
        } else if (password.length() >= 100) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_password_long, TOAST_OFFSET);
        } else if (mEditConfirmPassword.getText().toString().isEmpty()) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_missing_password_confirmation, TOAST_OFFSET);
        } else if (!password.equals(mEditConfirmPassword.getText().toString())) {
            HandyUtils.makeToast(getApplicationContext(), R.string.dialog_su_passwords_not_matching, TOAST_OFFSET);
        } else {
            valid = true;
        }

        // return the result
        return valid;
    }


    @Override
    public void SignUpSuccessful() {
        // show the sign up button
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherSignUp);
        switcher.showNext();

        // set the flag
        mIsSigningUp = false;

        // notify the user of the info
        String welcomeMessage = getString(R.string.dialog_su_successful_registered_1) + " " + mEditUsername.getText().toString() + getString(R.string.dialog_su_successful_registered_2);
        HandyUtils.makeToast(getApplicationContext(), welcomeMessage, TOAST_OFFSET);

        // proceed with logging in to the newly created account
        switchActivity();
    }


    @Override
    public void SignUpFailure(HDServerRequestException e) {

        // show the sign up button
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherSignUp);
        switcher.showNext();

        // set the flag
        mIsSigningUp = false;

        // test on the various possible error codes
        if (e instanceof APIException) {

            // change states
            APIException ex = (APIException) e;
            // Only the codes "7174", "7178" and "7182" get their own messages. Any other code, or
            // any other exception type, shows the standard error.
            if (ex.getApiErrorCode().equals("7174")) {
                HandyUtils.makeToast(getApplicationContext(), R.string.error_7174, TOAST_OFFSET);
            } else if (ex.getApiErrorCode().equals("7178")) {
                HandyUtils.makeToast(getApplicationContext(), R.string.error_7178, TOAST_OFFSET);
            } else if (ex.getApiErrorCode().equals("7182")) {
                HandyUtils.makeToast(getApplicationContext(), R.string.error_7182, TOAST_OFFSET);
            } else {
                HandyUtils.makeToast(getApplicationContext(), R.string.error_standard_message, TOAST_OFFSET);
            }

        } else {
            HandyUtils.makeToast(getApplicationContext(), R.string.error_standard_message, TOAST_OFFSET);
        }

        // let the static method handle any other stuff
        ExceptionHandler.handle(e, this);
    }

    /**
     * Override the keyboard's action listeners
     * @param view
     * @param actionId
     * @param event
     * @return
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Done on the confirmation field submits through onClick, so the in-progress guard and
        // validation still apply.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            onClick(mSignUpButton);

            // hide the keyboard
            View focused = getCurrentFocus();
            if (focused != null) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Consumes every editor action on this field, not only Done.
        return true;
    }


    /**
     * Back navigates to the login choice screen.
     */
    @Override
    public void onBackPressed() {
        // Back takes the same route as the toolbar's up arrow.
        goBack();
    }



}
