/*
 * Backs the fullscreen player's artwork pager with the current playlist of a MusicPlayerControl.
 * The page count is the playlist size, and each size change the player reports triggers
 * notifyDataSetChanged. getItem first reuses a cached fragment whose track is still the one at
 * that position. Otherwise it builds a fragment, hands it the blur listener, the adapter as like
 * requester and any loaded like IDs, and stores it in a slot. Like IDs arrive asynchronously
 * through updateLikes and are pushed to queued listeners, and destroy unregisters from the player,
 * after which getCount returns 0.
 */
package com.nornelix.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.nornelix.main.NornelixApp;
import com.nornelix.main.R;
import com.nornelix.main.adapter.WalkthroughPageAdapter;
import com.nornelix.main.views.HDPageTransformer;
import com.nornelix.main.views.IndicatorView;

public class WalkThroughActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager mViewPager;
    private ActionBar mActionBar;
    private Button mSignUp, mNext, mLogin;
    private ViewSwitcher mViewSwitcher;
    /**
     * True once the ViewSwitcher has moved to its second child for the last page. onPageSelected
     * and onClick both check it, so neither calls showNext twice in a row.
     */
    private boolean mShowsLogin = false;
    private Animation mSlideInLeft, mSlideInRight,
            mSlideOutLeft, mSlideOutRight;
    private int mPreviousPage = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NornelixApp.analyticsLogView("walkthrough", null);
            setContentView(R.layout.activity_walkthrough);
            WalkthroughPageAdapter adapter = new WalkthroughPageAdapter(this, getSupportFragmentManager());
            mViewPager = (ViewPager) findViewById(R.id.vpwalkthrough);
            mViewPager.setAdapter(adapter);

            // The transformer is handed the navigation elements view so it can act on it while
            // pages scroll. Passing false keeps the normal page drawing order.
            mViewPager.setPageTransformer(false, new HDPageTransformer(
                    findViewById(R.id.walkthrough_nav_elements)));

            // The indicator forwards page changes to this activity
            IndicatorView iv = (IndicatorView) findViewById(R.id.iv_viewpager);
            iv.bind(mViewPager);
            iv.setCallback(this);

            mSignUp = (Button) findViewById(R.id.btnSignUp);
            mSignUp.setOnClickListener(this);

            mNext = (Button) findViewById(R.id.btnNext);
            mNext.setOnClickListener(this);

            mViewSwitcher = (ViewSwitcher) findViewById(R.id.vs_login_next);
            mSlideInLeft = AnimationUtils.loadAnimation(this,
                    R.anim.btn_slide_in_left);
            mSlideOutRight = AnimationUtils.loadAnimation(this,
                    R.anim.btn_slide_out_right);
            mSlideInRight = AnimationUtils.loadAnimation(this,
                    R.anim.btn_slide_in_right);
            mSlideOutLeft = AnimationUtils.loadAnimation(this,
                    R.anim.btn_slide_out_left);

            // Starts in the forward direction: the incoming view slides in from the right and the
            // outgoing one slides out to the left.
            mViewSwitcher.setInAnimation(mSlideInRight);
            mViewSwitcher.setOutAnimation(mSlideOutLeft);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // With four pages, selecting position 3 makes 3 + 1 equal the count, so the switcher moves
        // forward. Selecting position 2 afterwards gives 3 < 4, so it moves back with the mirrored
        // animations.
        if (!mShowsLogin
                && (position + 1) == mViewPager.getAdapter().getCount()) {
            mShowsLogin = true;
            mViewSwitcher.setInAnimation(mSlideInRight);
            mViewSwitcher.setOutAnimation(mSlideOutLeft);
            mViewSwitcher.showNext();
        } else if (mShowsLogin
                && (position + 1) < mViewPager.getAdapter().getCount()) {

            mShowsLogin = false;
            mViewSwitcher.setInAnimation(mSlideInLeft);
            mViewSwitcher.setOutAnimation(mSlideOutRight);
            mViewSwitcher.showPrevious();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == mLogin) {
            switchActivity(ChooseLoginActivity.class);

        } else if (v == this.mNext) {
            // ViewPager clamps the index, so a tap on the last page stays there.
            this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() + 1);
        }

        // Repeats the last-page check from onPageSelected, so the switcher also moves after a next
        // tap that lands on the final page. The mShowsLogin guard stops a second advance.
        if (!mShowsLogin && (mViewPager.getCurrentItem() + 1) == mViewPager.getAdapter().getCount()) {
            this.mViewSwitcher.setInAnimation(mSlideInRight);
            this.mViewSwitcher.setOutAnimation(mSlideOutLeft);
            this.mViewSwitcher.showNext();
            this.mShowsLogin = true;

        } else if (v == mSignUp) {
            switchActivity(ChooseLoginActivity.class);
        }
    }

    private void switchActivity(Class<?> target) {
        Intent i = new Intent(this, target);
        startActivity(i);
        // Must come right after startActivity. It replaces the default animation of that launch
        // with a push from the right.
        overridePendingTransition(R.anim.push_in_right, R.anim.push_out_left);
    }

}
