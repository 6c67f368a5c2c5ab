/*
 * Builds a HorizontalScrollView around a private LinearLayout, TabStrip, with one tab per page of
 * a ViewPager's adapter. setViewPager hooks an InternalPageListener to the pager. Its scroll
 * callbacks move the strip's indicator and scroll the view so the current tab stays near the left
 * edge, and a page selection updates each tab's selected state. TabStrip draws the indicator
 * itself, blending its position and colour between two tabs while a page is dragged. The custom
 * tab layout and even distribution are read only while tabs are built, so they must be set before
 * setViewPager; title colours and the colorizer also reach existing tabs.
 */
package com.nornelix.main.external_code;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelix.main.adapter.PagerAdapterUser;

/**
 * A scrollable strip of tabs for a ViewPager: one tab per page titled by the adapter's
 * getPageTitle, a tap selects the page, and an indicator under the selected tab follows the page
 * scrolling. setViewPager may be called again to rebuild the tabs (titles and counters).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for a tab.
     */
    public interface TabColorizer {
        /**
         * Called for each drawn tab position; while the pager sits between two pages it is called
         * for both, so the two colours can be blended.
         */
        int getIndicatorColor(int position);
    }

    /**
     * Margin in dp left before the scrolled-to tab, so the edge of the tab before it stays
     * visible.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_HEIGHT_DIPS = 3;

    /**
     * The sole child of the scroll view; fillViewport lets it stretch to the full width when tabs
     * are distributed evenly.
     */
    private final TabStrip mTabStrip;
    /**
     * A single instance, so the listener added to a pager is the same one a later setViewPager
     * removes.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new InternalPageListener();
    private ViewPager mViewPager;
    private TabColorizer mColorizer;
    private ColorStateList mTitleColors;
    private boolean mDistributeEvenly;
    /**
     * Zero means default bold TextView tabs are built; the title and counter ids are read only
     * when a layout is set.
     */
    private int mTabViewLayoutId;
    private int mTabViewTitleId;
    private int mTabViewCounterId;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Whether all tabs share the strip's width equally.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only while tabs are built, so it has no effect on tabs that already exist.
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Colour state list for the tab titles; the selected tab is in the selected state.
     */
    public void setTitleColorSelector(@ColorRes int colorsResId) {
        mTitleColors = ContextCompat.getColorStateList(getContext(), colorsResId);
        // Tabs already built get the colours here; tabs built later get them in populateTabStrip.
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView title = findTitle(mTabStrip.getChildAt(i));
            if (title != null) {
                title.setTextColor(mTitleColors);
            }
        }
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        mColorizer = colorizer;
        // Redraws so the indicator picks up the new colours at once.
        mTabStrip.invalidate();
    }

    /**
     * Tabs are inflated from layoutResId; the page title goes into titleTextViewId and, for a
     * PagerAdapterUser, the page's counter into counterTextViewId.
     */
    public void setCustomTabView(int layoutResId, int titleTextViewId, int counterTextViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTitleId = titleTextViewId;
        mTabViewCounterId = counterTextViewId;
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set already, and follows the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Unhooks the previous pager, so a pager left behind no longer moves this strip.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        // Clearing first lets a repeated call rebuild titles and counters from the adapter's
        // current state.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        // A null pager, or one without an adapter, leaves the strip empty with no listener
        // attached.
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip(viewPager.getAdapter());
        }
    }

    private void populateTabStrip(PagerAdapter adapter) {
        // The tab for the pager's current page starts selected, with the indicator under it.
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (mTabViewLayoutId != 0) {
                // Inflated with attachToRoot false so that addView below can supply the layout
                // params.
                tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                title = (TextView) tab.findViewById(mTabViewTitleId);
                TextView counter = (TextView) tab.findViewById(mTabViewCounterId);
                // The counter view is optional; a layout without one, or an adapter that is not a
                // PagerAdapterUser, shows no count.
                if (counter != null && adapter instanceof PagerAdapterUser) {
                    counter.setText(String.valueOf(((PagerAdapterUser) adapter).getPageCounter(i)));
                }
            } else {
                title = createDefaultTabView();
                tab = title;
            }
            title.setText(adapter.getPageTitle(i));
            if (mTitleColors != null) {
                title.setTextColor(mTitleColors);
            }
            // Copied into a final local because the anonymous listener cannot capture the loop
            // variable.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            tab.setSelected(i == current);
            // With even distribution each tab gets zero width and weight 1, so all tabs split the
            // strip equally; otherwise each tab is as wide as its content.
            mTabStrip.addView(tab, mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        mTabStrip.setPosition(current, 0f);
    }

    private TextView createDefaultTabView() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setAllCaps(true);
        int padding = dp(TAB_PADDING_DIPS);
        view.setPadding(padding, padding, padding, padding);
        TypedValue background = new TypedValue();
        // Resolves the theme's selectable background, so a tapped default tab shows the platform's
        // press feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        view.setBackgroundResource(background.resourceId);
        return view;
    }

    private TextView findTitle(View tab) {
        // Mirrors how populateTabStrip built the tab: a custom layout holds the title as a child,
        // and a default tab is itself the title.
        return mTabViewLayoutId != 0 ? (TextView) tab.findViewById(mTabViewTitleId) : (TextView) tab;
    }

    private void scrollToTab(int position, int offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            int target = tab.getLeft() + offset;
            // Only the first tab at rest skips the margin, so the view can scroll fully back to 0.
            // For example, position 2 with left 400 px at density 2 gives a target of 400 - 48 =
            // 352.
            if (position > 0 || offset > 0) {
                target -= dp(TITLE_OFFSET_DIPS);
            }
            scrollTo(target, 0);
        }
    }

    private int dp(int dips) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, truncated to 5.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page to the left of the drag and positionOffset runs from 0 to 1
            // towards the next page; the pixel offset is that fraction of the tab's width, so the
            // scroll follows the indicator.
            View tab = mTabStrip.getChildAt(position);
            if (tab != null) {
                mTabStrip.setPosition(position, positionOffset);
                scrollToTab(position, (int) (positionOffset * tab.getWidth()));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Recorded so that onPageSelected knows whether scrolling is already moving the
            // indicator.
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled moves the indicator; only a
            // selection made while idle jumps it directly.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.setPosition(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // The selected state drives the title colour selector, so only this tab shows the
                // selected colour.
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    /**
     * The row of tabs; draws the indicator under the selected tab, sliding towards the next one.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private int mPosition;
        private float mOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so the indicator
            // appears.
            setWillNotDraw(false);
        }

        void setPosition(int position, float offset) {
            mPosition = position;
            mOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mPosition);
            // Nothing is drawn when no tab exists at that position, for example before any tabs
            // are built.
            if (tab == null) {
                return;
            }
            int left = tab.getLeft();
            int right = tab.getRight();
            int color = indicatorColor(mPosition);
            View next = getChildAt(mPosition + 1);
            // Interpolates both edges towards the next tab. For example, offset 0.25 with a tab
            // spanning 0–100 and a next tab spanning 100–300 gives left 25 and right 0.25*300 +
            // 0.75*100 = 150.
            if (mOffset > 0f && next != null) {
                color = ColorUtils.blendARGB(color, indicatorColor(mPosition + 1), mOffset);
                left = (int) (mOffset * next.getLeft() + (1f - mOffset) * left);
                right = (int) (mOffset * next.getRight() + (1f - mOffset) * right);
            }
            mPaint.setColor(color);
            // A bar INDICATOR_HEIGHT_DIPS tall along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dp(INDICATOR_HEIGHT_DIPS), right, getHeight(), mPaint);
        }

        private int indicatorColor(int position) {
            // White when no colorizer is set.
            return mColorizer != null ? mColorizer.getIndicatorColor(position) : Color.WHITE;
        }
    }
}
