package com.nornelix.main.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nornelix.main.NornelixApp;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.LogInRequestListener;
import com.nornelix.main.dataobjects.Credentials;
import com.nornelix.main.exception.APIException;
import com.nornelix.main.exception.HDServerRequestException;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LogInRequestListener, TextView.OnEditorActionListener {

    // constants
    public static Drawable Header;
    private static final int TOAST_OFFSET = 17;
    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    /**
     * These three keys must match the ones SignUpActivity puts into its intent, or the automatic
     * login after sign-up gets no data.
     */
    private static String EMAIL_IDENTIFIER = "email";
    private static String PASSWORD_IDENTIFIER = "password";
    private static String LOGIN_FLAG = "login";

    // ui components
    private ActionBar mActionBar;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private Button mLoginButton;

    // flow controls
    private boolean mIsLoggingIn = false;
    private Cache mDataManager;


    //------------------------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    //------------------------------------------------------------------------------------------------------------


    /**
     * Constructor for the LoginActivity Class
     */
    public LoginActivity() {}


    /**
     * Standard onCreate method, as inherited from the Activity Lifecycle
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set google analytic screen view
        NornelixApp.analyticsLogView("login", null);

        // initialize the activity components
        setContentView(R.layout.activity_login);

        // retrieve the data passer object
        mDataManager = InformationPasser.Manager;

        // set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The action bar is set up only when the layout contains a toolbar.
        if (toolbar != null) {
            mActionBar = this.getSupportActionBar();
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
            toolbar.setTitle(R.string.title_activity_login_activity);
        }

        // initialize the progress bar
        final ProgressBar loginProgressBar = (ProgressBar) findViewById(R.id.progLogin);
        // Tints the spinner white; SRC_IN keeps the spinner's shape and replaces its colour.
        loginProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.background_white), PorterDuff.Mode.SRC_IN);

        // setup the animation for the view switcher
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherLogin);
        switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

        // initialize the components
        mEditEmail = (EditText) findViewById(R.id.edtLoginEmail);
        mEditPassword = (EditText) findViewById(R.id.edtLoginPassword);
        mLoginButton = (Button) findViewById(R.id.btnLogin);
        mLoginButton.setOnClickListener(this);

        // check on any possible extras
        if (savedInstanceState == null) {
            // Extras come from SignUpActivity's hand-off and are read only on a fresh start, so
            // recreating the activity never starts a second automatic login.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mEditEmail.setText(extras.getString(EMAIL_IDENTIFIER));
                // When the login flag is set, the passed password is filled in and the login runs
                // at once through the same click path, so validation and the in-progress guard
                // still apply.
                if (extras.getBoolean(LOGIN_FLAG)) {
                    mEditPassword.setText(extras.getString(PASSWORD_IDENTIFIER));
                    onClick(mLoginButton);
                }
            }
        } else {
            // On recreation only the email is read back; the password stays empty and no login is
            // started.
            mEditEmail.setText(savedInstanceState.getString(EMAIL_IDENTIFIER));
        }

        // configure the keyboard on the Edit Text
        mEditPassword.setOnEditorActionListener(this);

        // set the onClick Listener for the sign up button
        final LoginActivity activity = this;
        View buttonSignUp = findViewById(R.id.login_tv_signup);
        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // open the sign up activity
                Intent signUpIntent = new Intent(activity, SignUpActivity.class);
                startActivity(signUpIntent);

                // animate the transition
                overridePendingTransition(R.anim.push_in_right, R.anim.push_out_left);
            }
        });

        // set the onClick Listener for the forgot my password button
        ImageView buttonForgotPw = (ImageView) findViewById(R.id.btnForgotPassword);
        buttonForgotPw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ensure the user isn't trying to login right now
                if (mIsLoggingIn) {
                    return;
                }

                // open the forgot my password activity
                switchActivity(ForgotPasswordActivity.class);
            }
        });
        buttonForgotPw.getDrawable().setColorFilter(Color.rgb(217, 221, 223), PorterDuff.Mode.SRC_ATOP);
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
     * Method used to facilitate swapping to another activity
     * @param target represents the new activity to switch to
     */
    private void switchActivity(Class<?> target) {

        // prepare the new intent
        Intent intent = new Intent(this, target);

        // start the activity in a fresh task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // send the actual intent
        startActivity(intent);

        // animate the transition
        overridePendingTransition(R.anim.push_in_right, R.anim.push_out_left);
    }


    /**
     * Method used to return back to the login choice screen.
     */
    private void goBack() {
        // The login choice screen is restarted in a cleared task rather than by finishing this
        // one, so the back stack holds only that screen.
        Intent intent = new Intent(this, ChooseLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in_left, R.anim.push_out_right);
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
        // Returning false shows no options menu; the toolbar's up arrow still reaches
        // onOptionsItemSelected.
        return false;
    }

    /**
     * Standard overridden method as inherited from Activity Lifecycle
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("TAG","onOptionsItemSelected()");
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
     * Back navigates to the login choice screen.
     */
    @Override
    public void onBackPressed() {
        // Back goes through the same cleared-task route as the toolbar's up arrow.
        goBack();
    }


    //------------------------------------------------------------------------------------------------------------
    // MANAGE USER INTERACTION
    //------------------------------------------------------------------------------------------------------------

    public class ApiTest extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }


    @Override
    public void loginSuccessful() {

        // show the login button
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherLogin);
        // Flips back from the spinner to the button, paired with the showNext in onClick.
        switcher.showNext();

        // set the flag
        mIsLoggingIn = false;

        // switch to the main activity
        switchActivity(MainUIActivity.class);

        // save the api key and login state
        String apiKeyKey = getResources().getString(R.string.sp_api_key);
        String currentUIDkey = getResources().getString(R.string.sp_user_id);
        String isLoggedInKey = getResources().getString(R.string.sp_logged_in);
        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.sp_async_data_manager), MODE_PRIVATE);
        // Stores the logged-in flag, API key and user id in private preferences. Whatever reads
        // them must use the same string-resource keys and preferences name. apply() writes in the
        // background, so the values may not be on disk yet when the next activity starts.
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(isLoggedInKey, true);
        e.putString(apiKeyKey, mDataManager.getAPIKey());
        e.putString(currentUIDkey, mDataManager.getCurrentUserID());
        e.apply();

        // prepare an async task
        ApiTest api = new ApiTest();
        api.execute();
    }


    @Override
    public void loginFailure(HDServerRequestException e) {
        // show the login button
        mIsLoggingIn = false;
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherLogin);
        switcher.showNext();

        // test on the various possible error codes
        if (e instanceof APIException) {

            // change states
            APIException ex = (APIException) e;
            // Only an APIException whose code is exactly "7042" gets its own message. Any other
            // code, or any other exception type, shows the standard error.
            if (ex.getApiErrorCode().equals("7042")) {
                HandyUtils.makeToast(this, R.string.error_7042, TOAST_OFFSET);
            } else {
                HandyUtils.makeToast(this, R.string.error_standard_message, TOAST_OFFSET);
            }

        } else {
            HandyUtils.makeToast(this, R.string.error_standard_message, TOAST_OFFSET);
        }
    }


    /**
     * Private method used to ensure valid input boxes for logging in
     * @return true if all input boxes pass; false if one or more fail
     */
    private boolean validateInput() {

        // flag
        boolean valid = false;

        // mark the strings
        String email = mEditEmail.getText().toString();
        String password = mEditPassword.getText().toString();

        // Checks run in order and stop at the first failure, so the user sees one toast at a time.
        // Passwords must be 6 to 99 characters: 5 is rejected as too short, 6 passes, 99 passes
        // and 100 is rejected as too long.
        if (email.isEmpty()) {
            HandyUtils.makeToast(this, R.string.dialog_su_missing_email, TOAST_OFFSET);
        } else if (!HandyUtils.isValidEmail(email)) {
            HandyUtils.makeToast(this, R.string.dialog_su_valid_email, TOAST_OFFSET);
        } else if (password.isEmpty()) {
            HandyUtils.makeToast(this, R.string.dialog_su_missing_password, TOAST_OFFSET);
        } else if (password.length() <= 5) {
            HandyUtils.makeToast(this, R.string.dialog_su_password_short, TOAST_OFFSET);
        } else if (password.length() >= 100) {
            HandyUtils.makeToast(this, R.string.dialog_su_password_long, TOAST_OFFSET);
        } else {
            valid = true;
        }

        // return the result
        return valid;
    }


    @Override
    public void onClick(View v) {

        // the user hit the login button
        if (v.equals(mLoginButton)) {

            // make sure the use has not already clicked the button
            if (mIsLoggingIn) {
                return;
            }

            // validate the input boxes
            if (validateInput()) {

                // switch to show the loading circle
                ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcherLogin);
                // The switcher alternates between the button and the spinner, so each showNext
                // here must be matched by exactly one showNext in loginSuccessful or loginFailure.
                // Otherwise the wrong child stays visible.
                switcher.showNext();

                // set the flag
                mIsLoggingIn = true;

                // make an API call
                mDataManager.login(new Credentials(mEditEmail.getText().toString(), mEditPassword.getText().toString()), this);
            }

        }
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
        // Done on the password field submits through onClick, so the same guard and validation run
        // as for a button tap.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            onClick(mLoginButton);

            // hide the keyboard(keep in mind that the focus is most probably on the second box)
            View focused = getCurrentFocus();
            if (focused != null) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Returns true for every action id, so the keyboard's default handling never runs for this
        // field, not even for actions other than Done.
        return true;
    }



}
