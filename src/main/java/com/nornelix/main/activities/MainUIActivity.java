/*
 * Runs the app's main screen: a navigation drawer, a content container whose fragments change
 * through back-stack transactions, and a player area that moves between hidden, mini and
 * fullscreen heights. onCreate binds MusicPlayerControl, creates the shared Cache if it is
 * missing, fills the drawer and routes any incoming view link to a content fragment. The service
 * connection then subscribes to song and state changes, which refresh the mini player and the
 * highlighted track. Every back-stack change re-runs adjustToCurrentFragment, which sets the
 * title, menu items, drawer highlight and bar colour for the visible fragment. Touches on the
 * player container drive changeHeight, and two ValueAnimators finish each snap up or down.
 */
package com.nornelix.main.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.R;
import com.nornelix.main.adapter.ListAdapterNavigationDrawer;
import com.nornelix.main.adapter.ListAdapterSearch;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.callbacks.CurrentSongChangedListener;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.callbacks.PlayerStateChangedListener;
import com.nornelix.main.dataobjects.Genre;
import com.nornelix.main.dataobjects.SearchItem;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.enums.NavigationDrawerStrings;
import com.nornelix.main.enums.PlayerState;
import com.nornelix.main.enums.SearchItemType;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.fragments.DiscoverFragment;
import com.nornelix.main.fragments.FullscreenPlayerFragment;
import com.nornelix.main.fragments.ListFragmentDiscover;
import com.nornelix.main.fragments.ListFragmentGenre;
import com.nornelix.main.fragments.ListFragmentPlaylist;
import com.nornelix.main.fragments.ListFragmentSearch;
import com.nornelix.main.fragments.ListFragmentTitle;
import com.nornelix.main.fragments.ListFragmentUser;
import com.nornelix.main.fragments.MiniPlayerFragment;
import com.nornelix.main.fragments.MusicFragment;
import com.nornelix.main.fragments.PlaylistEditFragment;
import com.nornelix.main.fragments.PlaylistFragment;
import com.nornelix.main.fragments.PlaylistSelectionFragment;
import com.nornelix.main.fragments.PostFragment;
import com.nornelix.main.fragments.UserEditFragment;
import com.nornelix.main.fragments.UserFragment;
import com.nornelix.main.listobjects.RecyclerItemClickListener;
import com.nornelix.main.player.MusicPlayerControl;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the interaction listeners of the list, playlist, user, post, search and player
 * fragments, so those fragments call back here for navigation, playback and sharing. It also
 * serves as the touch listener of the player container.
 */
public class MainUIActivity extends AppCompatActivity implements
										MiniPlayerFragment.OnFragmentInteractionListener,
										ListFragmentTitle.OnFragmentInteractionListener,
										ListFragmentPlaylist.OnFragmentInteractionListener,
										ListFragmentGenre.OnFragmentInteractionListener,
										ListFragmentSearch.OnFragmentInteractionListener,
										ListFragmentDiscover.OnFragmentInteractionListener,
										PlaylistSelectionFragment.OnFragmentInteractionListener,
										PlaylistFragment.OnFragmentInteractionListener,
										ListFragmentUser.OnFragmentInteractionListener,
										UserFragment.OnFragmentInteractionListener,
										PostFragment.OnFragmentInteractionListener,
										View.OnTouchListener{

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Action string checked in onNewIntent. An intent carrying it returns before any link routing,
     * so opening the activity from the notification keeps whatever screen is already shown.
     */
    public static final String INTENT_ACTION_NOTIFICATION = "StartFromNotification";
    private ActionBar mActionBar;
	private FrameLayout mFragmentContainer;
	/**
	 * Read from the static InformationPasser.Manager when the activity is constructed. onCreate
	 * replaces both the field and the static when they are null, so other screens share the same
	 * instance.
	 */
	public Cache Manager = InformationPasser.Manager;
	/**
	 * Set by the song-change listener and by adjustPlayerState. Read when building the fullscreen
	 * share text and when highlighting the playing row.
	 */
	public Track mCurrentTrack;
	/**
	 * Saved to and restored from the instance state together with mCurrentArtist.
	 */
	private String mCurrentTitle;
	private String mCurrentArtist;
	/**
	 * Filled asynchronously by requestCurrentUser in onCreate and null until that answers. The
	 * profile, playlists and favorites screens are built from it.
	 */
	public String mUserId;
	/**
	 * True only in PLAYING or BUFFERING_PLAY. onClickPlayPause reads it to decide whether to pause
	 * or to play.
	 */
	private boolean mPlaying;

	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * True while PlaylistEditFragment or UserEditFragment is visible. The navigation click then
	 * saves the playlist instead of simply popping the back stack.
	 */
	private boolean mEditActive;
	/**
	 * True while the toolbar search view is expanded. Back presses and navigation clicks collapse
	 * the search before doing anything else.
	 */
	private boolean mSearchActive;
	/**
	 * The latest intent built by createShareIntent. The share menu item offers this intent, so
	 * each screen overwrites it with its own content.
	 */
	private Intent mShareIntent;
	private DrawerLayout mDrawerLayout;
	private RecyclerView mDrawerList;
	/**
	 * Armed by the first back press on the last back-stack entry. It is cleared by a 3000 ms timer
	 * or by any back-stack change, and a second press while armed finishes the activity.
	 */
	private boolean mQuitValidation;
	/**
	 * The drawer row currently highlighted, and the screen selectDrawerItem builds. The value -1
	 * stands for the user edit screen.
	 */
	private int mPositionDrawer;
	/**
	 * Set when a drawer row is tapped. The fragment then loads only in onDrawerClosed, after the
	 * drawer has finished closing.
	 */
	private boolean mNavigationItemClicked;

	/**
	 * Starts minimized, so the player container stays off screen until the first track click
	 * slides the mini player in.
	 */
	private UIPlayerState mUIPlayerState = UIPlayerState.PlayerMinimized;
	private MiniPlayerFragment mMiniPlayerFragment;
	private FullscreenPlayerFragment mFullscreenPlayerFragment;
	/**
	 * Back-stack name of the transaction that adds the fullscreen player. replaceFragmentsToMini
	 * pops by this name, inclusive, to remove it.
	 */
	private final String FULLSCREEN_BACKSTACK_NAME = "FullscreenPlayer";
	private View mPlayerContainer;
	/**
	 * Zero until the first animMiniPlayer call measures it. changeHeight divides by it, so the
	 * player must have been shown once before any drag.
	 */
	private int mMiniPlayerHeight;
	/**
	 * The measured height of container_app, which is the top of every drag or snap. It is zero
	 * until measured, together with the mini height.
	 */
	private int mFullscreenPlayerHeight;
	/**
	 * The current action bar colour as four ints from 0 to 255, in the order alpha, red, green,
	 * blue.
	 */
	private int[] mColorActionBar;
	/**
	 * Snapshot of the colour taken when the player settles or a drag begins. changeHeight fades
	 * the alpha from this snapshot while the player grows.
	 */
	private int[] mColorActionBarOld;
	/**
	 * The toolbar's own elevation, read once in onCreate. setActionBarElevated(true) restores this
	 * value after screens that set it to 0.
	 */
	private float mActionBarElevation;
	/**
	 * Starts false. The container's top margin is recomputed only when this value flips.
	 */
	private boolean mContentBehindActionBar;

	private FragmentManager mFragmentManager;

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect. Click handlers catch
	 * the exception that a null service causes.
	 */
	public MusicPlayerControl mPlayerService = null;

    /**
     * Receives the local binder of MusicPlayerControl. On connect it subscribes to song and state
     * changes and syncs the UI with the service's current state.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works because the service runs in the same process and returns its
            // LocalBinder.
            MusicPlayerControl.LocalBinder binder = (MusicPlayerControl.LocalBinder) service;
            mPlayerService = binder.getService();
            if (mPlayerService == null) {
				Log.e(TAG, "mPlayerService is null");
            } else {
				// Each new song updates the labels and moves the highlight in the visible list to
				// the new track id.
				mPlayerService.addCurrentSongChangedListener(new CurrentSongChangedListener() {
					@Override
					public void currentSongChanged(Track newSong) {
						mCurrentTrack = newSong;
						updatePlayerInfo();
						highlightCurrentTrack();
					}
				});
				// Each state change updates mPlaying, may slide the player away on STOPPED, and
				// refreshes the play button and buffering indicator.
				mPlayerService.addPlayerStateChangedListener(new PlayerStateChangedListener() {
					@Override
					public void playerStateChanged(PlayerState state) {
						adjustPlayerState(state);
						updatePlayerInfo();
					}
				});
				// The listeners fire only on later changes, so the current state is applied once
				// here.
				adjustPlayerState(mPlayerService.getCurrentState());
                Log.d(TAG, "OnCreate: PlayerService bound");
                // Hands the service to the Discover fragment and the mini player, neither of which
                // can control playback before this point.
                onPlayerServiceBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears only the reference, so later null checks see the service as gone.
            mPlayerService = null;
        }
    };
	/**
	 * Maps a player state onto mPlaying. On STOPPED it also drops the player back to mini size and
	 * slides it away. A null state changes nothing, not even mCurrentTrack.
	 */
	private void adjustPlayerState(PlayerState state) {
		if (state != null) {
			switch (state) {
				case PLAYING:
				case BUFFERING_PLAY:
					mPlaying = true;
					break;
				// A stop while fullscreen jumps straight to mini size with no animation: the
				// height, container params and translation are reset, and the fullscreen fragment
				// is popped before the mini player slides out.
				case STOPPED:
					if (mUIPlayerState == UIPlayerState.FullScreenPlayerExtended ||
							mUIPlayerState == UIPlayerState.FullScreenPlayerShown) {
						changeHeight(mMiniPlayerHeight);
						ViewGroup.LayoutParams params = mPlayerContainer.getLayoutParams();
						params.height = mMiniPlayerHeight;
						mPlayerContainer.setLayoutParams(params);
						mPlayerContainer.setTranslationY(0);
						replaceFragmentsToMini(null, null);
						mUIPlayerState = UIPlayerState.MiniPlayerShown;
						// The bar colour at this moment becomes the base for the next fade, so a
						// later drag starts from the colour now shown.
						mColorActionBarOld = Arrays.copyOf(mColorActionBar, mColorActionBar.length);
					}
					// There is no break after this case, so STOPPED falls through to the paused
					// cases and also sets mPlaying to false.
					if (mUIPlayerState != UIPlayerState.PlayerMinimized)
						animMiniPlayer(false);
				case PAUSED:
				case BUFFERING_PAUSE:
					mPlaying = false;
					break;
			}
			// Runs for every non-null state. It relies on mPlayerService being set, which holds
			// for both callers because they run only after binding.
			mCurrentTrack = mPlayerService.getCurrentTrack();
		}
	}

	public MainUIActivity() {
		super();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The call carries no thread id, so it raises the priority of the calling main thread to
		// the audio level.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Fragment swaps for the player check this flag, so it is cleared as soon as the activity
		// is created again.
		mInstanceStateSaved = false;

		setContentView(R.layout.activity_main);

		// A fresh start opens Discover. A restore brings back the labels, the player state and the
		// drawer position, while the fragment manager restores the content itself.
		if (savedInstanceState == null) {
			mPositionDrawer = NavigationDrawerStrings.DISCOVER.getPosition();
		} else {
			mCurrentTitle = savedInstanceState.getString("mCurrentTitle");
			mCurrentArtist = savedInstanceState.getString("mCurrentArtist");
			// Decodes the ordinal stored in onSaveInstanceState, so reordering UIPlayerState would
			// restore the wrong state.
			mUIPlayerState = UIPlayerState.values()[savedInstanceState.getInt("mUIPlayerState")];
			updatePlayerInfo();
			mPositionDrawer = savedInstanceState.getInt("mPositionDrawer");
		}

		// The mini player's labels are looked up once here, and updatePlayerInfo writes to them on
		// every song or state change.
		mTrackTitle =  (TextView) findViewById(R.id.txt_title);
		mTrackArtist =  (TextView) findViewById(R.id.txt_artist);

        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously, so mPlayerService stays null for the rest of onCreate.
        Intent playerService = new Intent(getApplicationContext(), MusicPlayerControl.class);
        bindService(playerService, mConnection, Context.BIND_AUTO_CREATE);

		// This creates the shared cache if none exists yet (a start from a link or after the process ended),
		// with the login that LoginActivity saved, before the drawer asks it for the user.
		if (Manager == null) {
			String isLoggedInKey = getResources().getString(R.string.sp_logged_in);
			SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.sp_async_data_manager), MODE_PRIVATE);
			Bundle savedLogin = new Bundle();
			// Only when the saved flag is true are the API key and user id copied. Otherwise the
			// bundle stays empty and the Cache starts logged out.
			if (preferences.getBoolean(isLoggedInKey, false)) {
				savedLogin.putBoolean(isLoggedInKey, true);
				for (int key : new int[]{R.string.sp_api_key, R.string.sp_user_id})
					savedLogin.putString(getResources().getString(key), preferences.getString(getResources().getString(key), null));
			}
			Manager = InformationPasser.Manager = new Cache(this, savedLogin);
			Log.d(TAG, InformationPasser.Manager.toString());
		}
		// The last drawer row shows login and becomes logout when the Cache reports a logged-in
		// user.
		String navigationItemLogin = NavigationDrawerStrings.LOGIN.getText();
		int navigationIconLogin = NavigationDrawerStrings.LOGIN.getIcon();
		if (Manager!=null && Manager.isLoggedIn()) {
			navigationItemLogin = NavigationDrawerStrings.LOGOUT.getText();
			navigationIconLogin = NavigationDrawerStrings.LOGOUT.getIcon();
		}

		// The order of these labels must match drawerIcons and the NavigationDrawerStrings
		// positions that onDrawerItemClick and selectDrawerItem compare against.
		String[] drawerItems = {
				NavigationDrawerStrings.DISCOVER.getText(),
				NavigationDrawerStrings.MUSIC.getText(),
				NavigationDrawerStrings.PLAYLISTS.getText(),
				NavigationDrawerStrings.FAVORITES.getText(),
				NavigationDrawerStrings.SEARCH.getText(),
				navigationItemLogin
		};

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);

			mActionBar = getSupportActionBar();
			// Captured before any screen flattens the bar, so the original value can always be
			// restored.
			mActionBarElevation = mActionBar.getElevation();
		}

		mDrawerList = (RecyclerView) findViewById(R.id.drawerList);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MainUIActivity.this);

		final int[] drawerIcons = {
				NavigationDrawerStrings.DISCOVER.getIcon(),
				NavigationDrawerStrings.MUSIC.getIcon(),
				NavigationDrawerStrings.PLAYLISTS.getIcon(),
				NavigationDrawerStrings.FAVORITES.getIcon(),
				NavigationDrawerStrings.SEARCH.getIcon(),
				navigationIconLogin
		};

		RecyclerView.Adapter<ListAdapterNavigationDrawer.ViewHolder> drawerAdapter = new ListAdapterNavigationDrawer(drawerItems, drawerIcons, MainUIActivity.this);

		mDrawerList.setHasFixedSize(true);
		mDrawerList.setAdapter(drawerAdapter);
		if (Manager != null)
			Manager.requestCurrentUser(new DataRequestListener<User>() {
				@Override
				public void onDataAvailable(User data) {
					if (data != null) {
						mUserId = data.getUserID();
						((ListAdapterNavigationDrawer) mDrawerList.getAdapter()).setName(data.getNiceName());
						mDrawerList.getAdapter().notifyItemChanged(NavigationDrawerStrings.PROFILE.getPosition());
					}
				}

				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();
				}
			});
		else Log.e(TAG, "DataManager is null");

		mDrawerList.setLayoutManager(layoutManager);
		// Taps are routed by adapter position to onDrawerItemClick, which highlights the row and
		// defers loading until the drawer closes.
		mDrawerList.addOnItemTouchListener(
				new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
					@Override public void onItemClick(View view, int position) {
						onDrawerItemClick(position);
					}
				})
		);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.background_dark_red));

		// Ties the hamburger icon to the drawer. Its open and close callbacks keep the highlight
		// in sync and run the deferred navigation.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close) {

			/* Called when drawer open */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				// Passing -1 as the old row skips the clearing step. It re-marks the current row,
				// whose view may have been recycled while the drawer was closed.
				highlightDrawerItem(- 1, mPositionDrawer);
			}

			/* Called when drawer closed */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);

				// The new content loads only after the closing animation ends, and the flag is
				// reset either way so a plain close loads nothing.
				if (mNavigationItemClicked)
					selectDrawerItem();
				mNavigationItemClicked = false;
			}
		};

		mFragmentContainer = (FrameLayout) findViewById(R.id.frgContent);

		// Runs when the drawer indicator is disabled, which is when the back arrow shows. The
		// cases are tried in order: collapse the fullscreen player, close search, save an edited
		// playlist, or hide the keyboard and pop.
		mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUIPlayerState == UIPlayerState.FullScreenPlayerExtended)
					switchToMiniPlayer(null, null);
				else if (mSearchActive) {
					hideSearch();
					// The back stack is popped only when the search results are on top, so closing
					// a search opened from another screen keeps that screen.
					if (mFragmentManager.findFragmentById(R.id.frgContent) instanceof ListFragmentSearch)
						mFragmentManager.popBackStack();
				}
				else {
					if (mEditActive) {
						final Fragment current = mFragmentManager.findFragmentById(R.id.frgContent);
						// saveAndReturn receives the fragment manager and returns by itself, so
						// the method exits here without popping. For UserEditFragment nothing
						// special happens and it falls through to the normal pop.
						if (current instanceof PlaylistEditFragment) {
							((PlaylistEditFragment)current).saveAndReturn(mFragmentManager);
							return;
						} else if (current instanceof UserEditFragment) {
						}
					}
					// The keyboard is hidden before the pop so it does not remain over the
					// previous screen.
					View view = getCurrentFocus();
					if (view != null) {
						view.clearFocus();
						InputMethodManager imm = (InputMethodManager)   getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					mFragmentManager.popBackStack();
				}
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mFragmentManager = getSupportFragmentManager();
		// Every push or pop refreshes the toolbar and drawer highlight for the new top fragment,
		// and disarms the pending quit confirmation.
		mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				adjustToCurrentFragment();
				mQuitValidation = false;
			}
		});

		mPlayerContainer = findViewById(R.id.frg_player_container);
		if (mPlayerContainer != null) {
			// The hardware layer keeps the frequent translation changes during drags and snaps
			// cheap. All touches on the container go to onTouch.
			mPlayerContainer.setOnTouchListener(this);
			mPlayerContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else Log.e(TAG, "PlayerContainer is null");

		// The mini player fragment is declared in the layout, so it is found by id instead of
		// being added by a transaction.
		mMiniPlayerFragment = (MiniPlayerFragment) mFragmentManager.findFragmentById(R.id.frg_player);

		//for Fling event and onTouch Listener
		final ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
		// Minimum and maximum fling speeds and the touch slop are scaled to the screen density.
		// The tap timeout is the longest press that still counts as a tap on the mini player.
		mMinFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
		mTouchSlop = viewConfiguration.getScaledTouchSlop();
		mClickDuration = ViewConfiguration.getTapTimeout();

		final int actionBarBcgColor = getResources().getColor(R.color.nornelix_red);
		// Splits the resource colour into channels with the alpha forced to 0xFF. For example,
		// 0x3366CC gives {255, 51, 102, 204}.
		mColorActionBar = new int[]{0xFF, (actionBarBcgColor >> 16 & 0xFF), (actionBarBcgColor >> 8 & 0xFF), actionBarBcgColor & 0xFF};

		final int statusBarBackFrom = getResources().getColor(R.color.nornelix_dark);
		final int[] colorStatusBarFrom = new int[]{statusBarBackFrom >> 16 & 0xFF, statusBarBackFrom >> 8 & 0xFF, statusBarBackFrom & 0xFF};
		final int statusBarBackTo = getResources().getColor(R.color.player_status_bar);
		final int[] statusBarDelta = new int[]{(statusBarBackTo >> 16 & 0xFF) - colorStatusBarFrom[0],
				(statusBarBackTo >> 8 & 0xFF) - colorStatusBarFrom[1],
				(statusBarBackTo & 0xFF) - colorStatusBarFrom[2]};

		// On Lollipop and later, pads the toolbar and sizes the status bar background to the
		// system status bar height.
		initStatusBar();

		// Only a fresh start loads the first screen. After a restore the fragment manager has
		// already brought the content back.
		if (savedInstanceState == null)
			selectDrawerItem();

		// The launching intent takes the same link routing as intents that arrive later.
		if (getIntent() != null)
			onNewIntent(getIntent());
	}

	/**
	 * Routes ACTION_VIEW links by their encoded path. Each match pushes a fragment with a tag, so
	 * back returns to the previous screen. Other actions, a null action and the notification
	 * action are ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null)
			return;
		String action = intent.getAction();
		if (INTENT_ACTION_NOTIFICATION.equals(action))
			return;
		if (action == null)
			return;
		if (action.equals(Intent.ACTION_VIEW)) {
			final Uri data = intent.getData();
			// A VIEW intent is expected to carry data. The path tests below are substring checks,
			// so their order decides which screen wins.
			final String path = data.getEncodedPath();

			// A path such as /1234/56/some-title matches the four-digit and two-digit prefix and
			// opens the post named by its last segment. The popular check comes before music, so
			// /music/popular opens tab 1 of MusicFragment.
			if (path.matches("/\\d{4}/\\d{2}/.*"))
				replaceFragment(R.id.frgContent, PostFragment.newInstance(data.getLastPathSegment()), "post", -1, -1);

			else if (path.contains("search"))
				onSearch(data.getLastPathSegment());
			else if (path.contains("popular"))
				replaceFragment(R.id.frgContent, MusicFragment.newInstance(1), "music", -1, -1);
			else if (path.contains("music")) {
				// The second path segment is a genre slug, resolved against the genre list
				// asynchronously. A slug that matches no genre opens nothing.
				if (data.getPathSegments().size() > 1) { //check whether genre or music
					final String genreSegment = data.getPathSegments().get(1);
					Manager.requestGenres(new DataRequestListener<List<Genre>>() {
						@Override
						public void onDataAvailable(List<Genre> data) {
							Integer position = null;
							Genre genre = null;
							for (Genre g : data)
								if (g.getSlug().equals(genreSegment)) {
									genre = g;
									// The index serves only as a found marker. A non-null value
									// means a genre with that slug exists.
									position = data.indexOf(genre);
									break;
								}
							if (position != null) {
								ListFragmentTitle fragment = ListFragmentTitle.newInstance(Cache.META_ID_LIST, genre.getId(), ListFragmentTitle.LT_GENRE);
								fragment.setListTitle(genre.getName());
								fragment.setGenreSlug(genre.getSlug());
								replaceFragment(R.id.frgContent, fragment, "genre", -1, -1);
							}
						}

						@Override
						public void onError(HDServerRequestException exception) {
							Crashlytics.logException(exception);
						}
					});
				} else replaceFragment(R.id.frgContent, MusicFragment.newInstance(0), "music", -1, -1);
			} else if (path.contains("user") && data.getPathSegments().size() > 1) {
				List<String> pathSegments = data.getPathSegments();
				Manager.requestUser(pathSegments.get(1), new DataRequestListener<User>() {
					@Override
					public void onDataAvailable(User data) {
						replaceFragment(R.id.frgContent, UserFragment.newInstance(data.getUserID()), "user", -1, -1);
					}

					@Override
					public void onError(HDServerRequestException exception) {
						Crashlytics.logException(exception);
					}
				});
			} else if (path.contains("playlists")) {
				// A playlist link with an id opens that playlist using the type and title from the
				// server. Without an id it opens the staff playlist list.
				if (data.getPathSegments().size() > 1) {
					Manager.requestPlaylistInformation(data.getPathSegments().get(1), new DataRequestListener<Playlist>() {
						@Override
						public void onDataAvailable(Playlist data) {
							replaceFragment(R.id.frgContent, PlaylistFragment.newInstance(data.getType(), data.getPlaylistID()), data.getTitle(), -1, -1);
						}

						@Override
						public void onError(HDServerRequestException exception) {
							Crashlytics.logException(exception);
						}
					});
				} else {
					replaceFragment(R.id.frgContent, ListFragmentPlaylist.newInstance(ListFragmentPlaylist.PL_STAFF, mUserId), "playlists", -1, -1);
				}
			}
		}
	}

	/**
	 * Rebuilds the toolbar for the visible content. It first shows every menu item and sets drawer
	 * mode, then the fullscreen player or the content fragment's type decides what to hide, the
	 * title, the back arrow, the bar colour and the drawer highlight.
	 */
	private void adjustToCurrentFragment() {
		// A pending skip swallows exactly one call and clears itself. It is set when a drawer tap
		// collapses the fullscreen player.
		if (mIgnoreOneBackStack) {
			mIgnoreOneBackStack = false;
		} else {
			showOption(R.id.action_edit);
			showOption(R.id.action_search);
			showOption(R.id.action_share);
			enableHomeAsUp(false);
			// While the player covers the content, editing and search are hidden and the share
			// action points at the playing track.
			if (mUIPlayerState == UIPlayerState.FullScreenPlayerExtended || mUIPlayerState == UIPlayerState.FullScreenPlayerShown) {
				hideOption(R.id.action_edit);
				hideOption(R.id.action_search);
				// The content's share intent is kept (once, as this runs again while fullscreen), so
				// the else branch can restore it once the player leaves fullscreen. This requires
				// mCurrentTrack to be set.
				if (mLastShareIntent == null)
					mLastShareIntent = mShareIntent;
				createShareIntent("Check out \"" + mCurrentTrack.getArtist() + " - " + mCurrentTrack.getTitle() + "\" on Tunebox!",
						"http://www.tunebox.example" + mCurrentTrack.getPostUrl());
				enableHomeAsUp(true);
				// The player provides its own header, so the bar title is cleared.
				setActionbarTitle("");
			} else {
				// The content's share intent comes back once; later screens set their own.
				if (mLastShareIntent != null) {
					mShareIntent = mLastShareIntent;
					mLastShareIntent = null;
				}
				Fragment currentFragment = mFragmentManager.findFragmentById(R.id.frgContent);
				// Defaults for every content screen: an elevated red bar with the content below
				// it. The branches below override these per fragment type.
				setActionBarElevated(true);
				setActionBarColor(getResources().getColor(R.color.nornelix_red));
				setContentBehindActionBar(false);
				mEditActive = false;
				if (currentFragment instanceof UserEditFragment) {
					hideOption(R.id.action_edit);
					hideOption(R.id.action_search);
					hideOption(R.id.action_share);
					enableHomeAsUp(true);
					setActionbarTitle("Edit Profile");

					// Clears the highlight and sets mPositionDrawer to -1, which selectDrawerItem
					// maps back to UserEditFragment.
					highlightDrawerItem(mPositionDrawer, - 1);
					mEditActive = true;
				} else if (currentFragment instanceof UserFragment) {
					UserFragment userFragment = ((UserFragment) currentFragment);
					// The edit action stays visible only on the user's own profile.
					if (!userFragment.isOwnProfile())
						hideOption(R.id.action_edit);
					setActionbarTitle("Profile");

					highlightDrawerItem(mPositionDrawer, NavigationDrawerStrings.PROFILE.getPosition());
				} else if (currentFragment instanceof DiscoverFragment) {
					hideOption(R.id.action_edit);
					hideOption(R.id.action_share);
					setActionbarTitle("");

					highlightDrawerItem(mPositionDrawer, NavigationDrawerStrings.DISCOVER.getPosition());
					setActionBarElevated(false);
					// Discover and Post draw under a fully transparent bar: all four channels are
					// 0, and the top margin is removed.
					setActionBarColor(new int[]{0, 0, 0, 0});
					setContentBehindActionBar(true);
				} else if (currentFragment instanceof MusicFragment) {
					hideOption(R.id.action_edit);
					hideOption(R.id.action_share);
					setActionbarTitle("Music");

					highlightDrawerItem(mPositionDrawer, NavigationDrawerStrings.MUSIC.getPosition());
					setActionBarElevated(false);
				} else if (currentFragment instanceof ListFragmentPlaylist) {
					hideOption(R.id.action_edit);
					hideOption(R.id.action_share);
					setActionbarTitle("Playlists");

					highlightDrawerItem(mPositionDrawer, NavigationDrawerStrings.PLAYLISTS.getPosition());
				} else if (currentFragment instanceof ListFragmentTitle) {
					final ListFragmentTitle listFragment = ((ListFragmentTitle) currentFragment);
					hideOption(R.id.action_edit);
					hideOption(R.id.action_search);
					if (listFragment.getListType() == null) {
						Log.e(TAG, "ListType is null.");
						// Returning here also skips highlightCurrentTrack for a list without a
						// type.
						return;
					}
					setActionbarTitle(listFragment.getListTitle());
					// LT_PL_OWN shows edit and then falls through to LT_GENRE, which gives the
					// back arrow and the Music highlight. Staff playlists get only the back arrow.
					// Every other type, such as favorites, keeps search and highlights Favorites.
					switch (listFragment.getListType()) {
						case ListFragmentTitle.LT_PL_OWN:
							showOption(R.id.action_edit);
						case ListFragmentTitle.LT_GENRE:
							enableHomeAsUp(true);
							highlightDrawerItem(mPositionDrawer, NavigationDrawerStrings.MUSIC.getPosition());
							break;
						case ListFragmentTitle.LT_PL_STAFF:
							enableHomeAsUp(true);
							break;
						default:
							showOption(R.id.action_search);
							highlightDrawerItem(mPositionDrawer, NavigationDrawerStrings.FAVORITES.getPosition());
					}
				} else if (currentFragment instanceof ListFragmentSearch) {
					hideOption(R.id.action_edit);
					setActionbarTitle("Search");
					enableHomeAsUp(true);
					// Only positive positions are selected, so 0 highlights no row but still sets
					// mPositionDrawer to 0.
					highlightDrawerItem(mPositionDrawer, 0);
				} else if (currentFragment instanceof PlaylistSelectionFragment) {
					hideOption(R.id.action_search);
					hideOption(R.id.action_edit);
					hideOption(R.id.action_share);
					setActionbarTitle("Add to Playlist");
					enableHomeAsUp(true);
				} else if (currentFragment instanceof PostFragment) {
					hideOption(R.id.action_search);
					hideOption(R.id.action_edit);
					setActionbarTitle("");
					enableHomeAsUp(true);

					setActionBarElevated(false);
					setActionBarColor(new int[]{0, 0, 0, 0});
					setContentBehindActionBar(true);
				} else if (currentFragment instanceof PlaylistFragment) {
					final PlaylistFragment playlistFragment = ((PlaylistFragment) currentFragment);
					hideOption(R.id.action_edit);
					// Edit becomes visible only after the user's created playlists arrive, and
					// only if this fragment is PL_OWN and its id is in that list. An error leaves
					// edit hidden.
					Manager.requestPlaylistList(Manager.createUsersCreatedPlaylistIdentifier(Manager.getCurrentUserID()), new DataRequestListener<List<Playlist>>() {
						@Override
						public void onDataAvailable(List<Playlist> data) {
							boolean showEdit = false;
							if (playlistFragment.getListType() != null && playlistFragment.getListType().equals(PlaylistFragment.PL_OWN))
								if (data != null) {
									for (Playlist p : data) {
										if (p != null) {
											if (playlistFragment.getPlaylistId().equals(p.getPlaylistID())) {
												showEdit = true;
												break;
											}
										}
									}
								}
							if (showEdit)
								showOption(R.id.action_edit);
						}

						@Override
						public void onError(HDServerRequestException exception) {
							Crashlytics.logException(exception);
							exception.printStackTrace();
						}
					});
					hideOption(R.id.action_search);
					setActionbarTitle("Playlist");
					enableHomeAsUp(true);
					setActionBarElevated(false);
				} else if (currentFragment instanceof PlaylistEditFragment) {
					hideOption(R.id.action_edit);
					hideOption(R.id.action_search);
					hideOption(R.id.action_share);
					enableHomeAsUp(true);
					setActionBarElevated(false);
					mEditActive = true;
				}

				// The new content may list the playing track, so its row is marked again.
				highlightCurrentTrack();
			}
		}
	}

	/**
	 * Holds the content's share intent while the fullscreen player overrides mShareIntent.
	 */
	private Intent mLastShareIntent;
	@Override
	public Intent createShareIntent(final String text, final String url) {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
		intent.setType("text/plain");
		mShareIntent = intent;
		return intent;
	}

	/**
	 * Passes the playing track's id to the visible fragment if it is one of the six list types.
	 * Other fragments, or no current track, change nothing.
	 */
	private void highlightCurrentTrack() {
		if (mCurrentTrack != null) {
			final Fragment currentFragment = mFragmentManager.findFragmentById(R.id.frgContent);
			final String currentTrackId = mCurrentTrack.getTrackID();
			if (currentFragment instanceof DiscoverFragment)
				((DiscoverFragment) currentFragment).highlightCurrentTrack(currentTrackId);
			else if (currentFragment instanceof UserFragment)
				((UserFragment) currentFragment).highlightCurrentTrack(currentTrackId);
			else if (currentFragment instanceof MusicFragment)
				((MusicFragment) currentFragment).highlightCurrentTrack(currentTrackId);
			else if (currentFragment instanceof ListFragmentTitle)
				((ListFragmentTitle) currentFragment).highlightCurrentTrack(currentTrackId);
			else if (currentFragment instanceof PlaylistFragment)
				((PlaylistFragment) currentFragment).highlightCurrentTrack(currentTrackId);
			else if (currentFragment instanceof ListFragmentSearch)
				((ListFragmentSearch) currentFragment).highlightCurrentTrack(currentTrackId);
		}
	}

	private void setActionbarTitle(String title) {
		if (mActionBar != null) {
			mActionBar.setTitle(title);
			Log.d(TAG, "Set ActionBar Title to: " + title);
		}
	}
	/**
	 * Assumes a toolbar was found in onCreate, because mActionBar stays null otherwise.
	 */
	public int getActionBarHeight() {
		return mActionBar.getHeight();
	}
	/**
	 * True swaps the hamburger for the back arrow and locks the drawer closed, so only the
	 * navigation click listener reacts. False restores the hamburger and unlocks the drawer.
	 */
	public void enableHomeAsUp(boolean enabled) {
		mDrawerToggle.setDrawerIndicatorEnabled(!enabled);
		mDrawerLayout.setDrawerLockMode(!enabled?DrawerLayout.LOCK_MODE_UNLOCKED:DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Null until onCreateOptionsMenu runs. hideOption and showOption do nothing silently before
	 * then.
	 */
	private Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// This arrow replaces the hamburger whenever enableHomeAsUp(true) disables the drawer
		// indicator.
		mDrawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);

		final MenuItem searchItem = menu.findItem(R.id.action_search),
						editItem = menu.findItem(R.id.action_edit),
						shareItem = menu.findItem(R.id.action_share);
		editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onEdit();
				return true;
			}
		});
		shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onShare();
				return true;
			}
		});

		SearchView searchView = (SearchView) searchItem.getActionView();
		if (searchView != null) {
			AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			if (searchText != null) {
				searchText.setHint("Search");
				searchText.setHintTextColor(getResources().getColor(R.color.edittext_hint));
			}
			// Opening search switches to the back arrow, and closing it re-runs
			// adjustToCurrentFragment, which restores the arrow or hamburger that the content
			// needs.
			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enableHomeAsUp(true);
					mSearchActive = true;
				}
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					enableHomeAsUp(false);
					mSearchActive = false;
					adjustToCurrentFragment();
					return false;
				}
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					onSearch(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing does nothing. Only a submitted query runs a search.
					return true;
				}
			});
		}

		// Edit and share start hidden whatever the content is, and become visible again on the
		// next adjustToCurrentFragment.
		hideOption(R.id.action_edit);
		hideOption(R.id.action_share);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When the search results are already on top, the query is updated in place, so repeated
	 * searches add no back-stack entries.
	 */
	private void onSearch(final String query) {
		final Fragment currentFragment = mFragmentManager.findFragmentById(R.id.frgContent);
		if (currentFragment instanceof ListFragmentSearch) {
			final ListFragmentSearch frgSearch = (ListFragmentSearch) currentFragment;
			frgSearch.updateQuery(query);
		} else replaceFragment(R.id.frgContent, ListFragmentSearch.newInstance(query), "search", -1, -1);
	}

	/**
	 * Opens the edit screen that matches the visible content: the profile editor, or the playlist
	 * editor for the shown playlist's id. Other content ignores the edit action.
	 */
	private void onEdit() {
		final Fragment currentFragment = mFragmentManager.findFragmentById(R.id.frgContent);
		if (currentFragment instanceof UserFragment)
			replaceFragment(R.id.frgContent, UserEditFragment.newInstance(), "userEdit", -1, -1);
		else if (currentFragment instanceof PlaylistFragment) {
			String id = ((PlaylistFragment)currentFragment).getPlaylistId();
			replaceFragment(R.id.frgContent, PlaylistEditFragment.newInstance(id), "playlistEdit", -1, -1);
		}
	}
	/**
	 * Shows the system chooser for the latest share intent, or only logs when no screen has built
	 * one yet.
	 */
	private void onShare() {
		if (mShareIntent != null)
			startActivity(Intent.createChooser(mShareIntent, "Share via..."));
		else Log.d(TAG, "mShareIntent is null");
	}

	/**
	 * Only the Discover fragment is bound here, because it may already be visible when the
	 * connection arrives.
	 */
	private void onPlayerServiceBound() {
		final Fragment currentFragment = mFragmentManager.findFragmentById(R.id.frgContent);
		if (currentFragment instanceof DiscoverFragment)
			((DiscoverFragment) currentFragment).bindMusicPlayerControl();
		if (mMiniPlayerFragment != null)
			mMiniPlayerFragment.setMusicPlayer(mPlayerService);
	}

	/**
	 * The id must exist in menu_main, because findItem's result is used without a check.
	 */
	public void hideOption(int id) {
		if (menu != null)
			menu.findItem(id).setVisible(false);
	}
	public void showOption(int id) {
		if (menu != null)
			menu.findItem(id).setVisible(true);
	}

	/**
	 * Stores the given array itself as mColorActionBar, which is why the snapshots are taken with
	 * Arrays.copyOf. Any array whose length is not 4 is rejected.
	 */
	public void setActionBarColor (int[] color) {
		if (color == null || color.length != 4){
			throw new IllegalArgumentException("color array must have length 4 (argb)");
		}
		mColorActionBar = color;
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(mColorActionBar[0], mColorActionBar[1], mColorActionBar[2], mColorActionBar[3])));
	}

	/**
	 * Sets the top margin to 0 when content goes behind the bar, or to the bar's height otherwise.
	 * The bottom margin leaves room for the mini player unless it is minimized. For example, with
	 * a 56 px bar and a 64 px mini player the margins are 0, 56, 0, 64.
	 */
	public void setContentBehindActionBar (boolean visible) {
		Log.d(TAG, "contentBehindActionBar: " + visible);
		if (visible != mContentBehindActionBar) {
			mContentBehindActionBar = visible;
			FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) mFragmentContainer.getLayoutParams());
			layoutParams.setMargins(0, visible?0:mActionBar.getHeight(), 0, mUIPlayerState == UIPlayerState.PlayerMinimized ? 0 : mMiniPlayerHeight);
			layoutParams.gravity = Gravity.TOP;
			mFragmentContainer.setLayoutParams(layoutParams);
		}
	}
	/**
	 * Only on Lollipop and later. False pads the content down by the status bar height, and true
	 * removes that padding.
	 */
	public void setContentBehindStatusBar(boolean makeFullscreen) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (makeFullscreen) {
				mFragmentContainer.setPadding(0, 0, 0, 0);
			} else
				mFragmentContainer.setPadding(0, getStatusBarHeight(), 0, 0);
		}
	}
	public void initStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar_wrapper);
			toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
			View v = findViewById(R.id.statusBarBackground);
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = getStatusBarHeight();
			v.setLayoutParams(params);
		}
	}

	/**
	 * Looks up the platform's status_bar_height dimension and returns 0 when the resource id is
	 * not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void setActionBarElevated(boolean elevated) {
		mActionBar.setElevation(elevated?mActionBarElevation:0);
	}
	public void setActionBarColor (int color) {
		// Same as the two-argument form with full alpha.
		setActionBarColor(0xFF,color);
	}

	/**
	 * Packs an RGB int with the given alpha. For example, alpha 128 and 0x3366CC give {128, 51,
	 * 102, 204}. An alpha outside 0 to 255 throws.
	 */
	public void setActionBarColor(int alpha, int color) {
		if (alpha < 0 || alpha > 255) {
			throw new IllegalArgumentException("wrong alpha value: " + alpha + ". allowed: 0x00 (0) - 0xFF (255)");
		}
		int[] colorArray = new int[] {alpha, (color>>16)&0xFF, (color>>8)&0xFF, color&0xFF};
		setActionBarColor(colorArray);
	}


	/**
	 * Replaces the fragment in the given container. Unless both animation ids are set, it uses
	 * fade-in and fade-out. A null tag leaves the change off the back stack, so back cannot undo
	 * it.
	 */
	public void replaceFragment(final int frgOldId, final Fragment frgNew, final String tagNew, final int animNew, final int animOld) {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		if (animNew != -1 && animOld != -1) {
			fragmentTransaction.setCustomAnimations(animNew, animOld);
		} else fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		fragmentTransaction.replace(frgOldId, frgNew);
		if (tagNew != null)
			fragmentTransaction.addToBackStack(tagNew);
		// A plain commit, so this must run before onSaveInstanceState. Otherwise the fragment
		// manager rejects it.
		fragmentTransaction.commit();
	}

	/**
	 * Clears the query, hides the keyboard and collapses the search view. The flag is cleared even
	 * when the view cannot be found.
	 */
	public void hideSearch() {
		if (mSearchActive) {
				SearchView searchView = (SearchView) findViewById(R.id.action_search);
				if (searchView != null) {
					AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
					if (searchText != null) {
						searchText.setText("");
						searchText.clearFocus();
						InputMethodManager imm = (InputMethodManager)   getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
					}
					searchView.onActionViewCollapsed();
					searchView.setIconified(true);
				}
				mSearchActive = false;
			}

	}
	/**
	 * True between onSaveInstanceState and onResume. The player fragment swaps are skipped while
	 * it is set.
	 */
	private boolean mInstanceStateSaved;
	/**
	 * Set by onDrawerItemClick so the next adjustToCurrentFragment call returns at once.
	 */
	private boolean mIgnoreOneBackStack;

	@Override
	public void onResume() {
		super.onResume();
		mInstanceStateSaved=false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the toggle's icon to the restored drawer state after creation.
		mDrawerToggle.syncState();
	}

	/**		life cycle events		**/
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mInstanceStateSaved=true;
		savedInstanceState.putBoolean("mPlaying", mPlaying);
		savedInstanceState.putInt("mPositionDrawer", mPositionDrawer);
		savedInstanceState.putString("mCurrentTitle", mCurrentTitle);
		savedInstanceState.putString("mCurrentArtist", mCurrentArtist);
		// Stored as an ordinal, which onCreate decodes with values().
		savedInstanceState.putInt("mUIPlayerState", mUIPlayerState.ordinal());
	}
	@Override
	protected void onDestroy() {
		// Recycles the velocity tracker, unbinds, and also stops the player service, so playback
		// does not outlive this activity.
		Log.d(TAG, "destroying");
		if (mVelocityTracker != null)
			mVelocityTracker.recycle();
		mVelocityTracker = null;
        unbindService(mConnection);
        Intent playerService = new Intent(getApplicationContext(), MusicPlayerControl.class);
        stopService(playerService);
		super.onDestroy();
	}

	/**		callback listeners		**/
	@Override
	public void onContextMenuItemSelected(final MenuItem item, String id) {
		Manager.requestTrack(id, new DataRequestListener<Track>() {
			@Override
			public void onDataAvailable(Track data) {
				onContextMenuItemSelected(item, data);
			}

			@Override
			public void onError(HDServerRequestException exception) {
				Crashlytics.logException(exception);
				exception.printStackTrace();
			}
		});
	}
	@Override
	public void onContextMenuItemSelected(MenuItem item, Track track) {
		if(item.getTitle()=="Read Post") {
			Log.d(TAG, "Read Post");
			if (track!=null)
				replaceFragment(R.id.frgContent, PostFragment.newInstance(track), "post", -1, -1);
		} else if(item.getTitle()=="Add to Playlist") {
			if (Manager.isLoggedIn()) {
				Log.d(TAG, "Add to Playlist");
				if (track != null)
					replaceFragment(R.id.frgContent, PlaylistSelectionFragment.newInstance(track), "playlistSelection", -1, -1);
			} else {
				Toast.makeText(this, "Please log in to create and manage playlists.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**		DRAWER LIST						**/
	private void onDrawerItemClick(int position) {
		if (!Manager.isLoggedIn()) {
			if (position == NavigationDrawerStrings.PROFILE.getPosition())
				return;
			else if (position == NavigationDrawerStrings.FAVORITES.getPosition()) {
				Toast.makeText(this, "Please log in, so that we can manage your favorite tracks.", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		boolean isOwnProfile = false;
		final Fragment current = mFragmentManager.findFragmentById(R.id.frgContent);
		if (current instanceof UserFragment)
			isOwnProfile = ((UserFragment)current).isOwnProfile();

		if (position != mPositionDrawer || !isOwnProfile) {
			highlightDrawerItem(mPositionDrawer, position);
			mNavigationItemClicked = true;
		}

		// The fullscreen player collapses first, and the skip flag swallows the back-stack change
		// caused by removing it.
		if (mUIPlayerState == UIPlayerState.FullScreenPlayerExtended) {
			mIgnoreOneBackStack = true;
			switchToMiniPlayer(null, null);
		}

		// close navigation drawer
		View drawer = findViewById(R.id.scrimInsetsFrameLayout);
		// Closing the drawer runs onDrawerClosed, which loads the newly marked row.
		if (drawer != null && mDrawerLayout.isDrawerOpen(drawer)) {
			mDrawerLayout.closeDrawer(drawer);
		}
	}

	/**
	 * Removes the selection from the old row and selects the new one. getChildAt indexes attached
	 * row views, and positions of 0 or below are never selected. mPositionDrawer is updated even
	 * when no row view exists.
	 */
	private void highlightDrawerItem(int oldHighlight, int newHighlight) {
		if (mDrawerList != null) {
			if (oldHighlight > 0 && mDrawerList.getChildAt(oldHighlight) != null)
				mDrawerList.getChildAt(oldHighlight).setSelected(false);
			if (newHighlight > 0)
				if (mDrawerList.getChildAt(newHighlight) != null)
					mDrawerList.getChildAt(newHighlight).setSelected(true);
				else
					Log.e(TAG, "child at " + newHighlight + " is null.");
		} else Log.e(TAG, "drawerList is null");
		mPositionDrawer = newHighlight;
	}

	/**
	 * Builds the screen for mPositionDrawer and pushes it with its tag. Search only expands the
	 * toolbar search view, logout leaves this activity, and Favorites without a user id does
	 * nothing. Nothing happens when there is no action bar.
	 */
	private void selectDrawerItem(){
		if (mActionBar!=null) {
			Fragment fragment;
			String tag;

			if (mPositionDrawer == NavigationDrawerStrings.PROFILE.getPosition()) {
				fragment = UserFragment.newInstance(mUserId);
				tag = "user";
			}
			else if (mPositionDrawer == NavigationDrawerStrings.DISCOVER.getPosition()) {
				fragment = DiscoverFragment.newInstance();
				tag = "discover";
			}
			else if (mPositionDrawer == NavigationDrawerStrings.MUSIC.getPosition()) {
				fragment = MusicFragment.newInstance();
				tag = "music";
			}
			else if (mPositionDrawer == NavigationDrawerStrings.PLAYLISTS.getPosition()) {
				fragment = ListFragmentPlaylist.newInstance(ListFragmentPlaylist.PL_STAFF, mUserId);
				tag = "playlists";
			}
			else if (mPositionDrawer == NavigationDrawerStrings.FAVORITES.getPosition()) {
				if (mUserId != null && !mUserId.isEmpty()) {
					fragment = ListFragmentTitle.newInstance(Cache.LIKED_TRACKS_PL, mUserId, ListFragmentTitle.LT_FAVORITES);
					tag = "favorites";
				} else return;
			}
			else if (mPositionDrawer == NavigationDrawerStrings.LOGOUT.getPosition()){
				logout();
				return;
			}
			else if (mPositionDrawer == NavigationDrawerStrings.SEARCH.getPosition()) {
				Log.d(TAG, "reached2dafea");
				mSearchActive = true;
				SearchView searchView = (SearchView) findViewById(R.id.action_search);
				if (searchView!=null) {
					Log.d(TAG, "should expand");
					searchView.onActionViewExpanded();
				}
				return;
			}
			else if (mPositionDrawer == -1) {
				fragment = UserEditFragment.newInstance();
				tag = "userEdit";
			} else {
				Log.e(TAG, "Invalid position for Navigation Items.");
				return;
			}

			replaceFragment(R.id.frgContent, fragment, tag, -1, -1);
		}

	}
	/**		PLAYER CONTROL			**/
	public void onClickFullscreenAdd(View view) {
		// Collapses the fullscreen player, and the selection screen for the playing track is
		// pushed once the collapse animation ends.
		if (Manager.isLoggedIn())
			switchToMiniPlayer(PlaylistSelectionFragment.newInstance(mPlayerService.getCurrentTrack()), "playlistSelection");
		else Toast.makeText(this, "Please log in to create and manage playlists.", Toast.LENGTH_SHORT).show();
	}

	public void onClickFullscreenLike(View view) {
		if (mFullscreenPlayerFragment == null)
			Log.e(TAG, "where does this FullscreenLike come from? fragment is null");
		else mFullscreenPlayerFragment.onClickLike();
	}
	/**
	 * Opens the playing track's backlink through a PendingIntent sent at once. A cancelled intent
	 * is only printed.
	 */
	public void onClickSoundcloudLink(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPlayerService.getCurrentTrack().getBacklink()));
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClickPlayPause(View view) {
		// mPlaying follows the service's state callbacks. Any exception, including one from a
		// service that is not yet bound, is reported to Crashlytics instead of being thrown.
		try {
			if (mPlaying)
				mPlayerService.pauseClicked();
			else mPlayerService.playClicked();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	@Override public void onClickSkip(View view) {
		try {
			mPlayerService.nextTrack();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	/**		on Click callbacks (e. g. fragment interaction listeners)	**/
	@Override
	public void onClickPrevious(View view) {
		try {
			mPlayerService.previousTrack();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	/**		INTERACTION LISTENER				**/
	@Override public void onClickTrackItem(View view, Playlist playlist, int position) {
		if (mUIPlayerState == UIPlayerState.PlayerMinimized)
			animMiniPlayer(true);
		if (playlist == null) {
			Toast.makeText(this, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
		} else {
			try {
				Log.d(TAG, playlist.toString());
				if (playlist.get(position) != null &&
						playlist.get(position).getStreamURL() != null &&
						!playlist.get(position).getStreamURL().isEmpty())
					mPlayerService.play(playlist, position, null);
				else {
					Toast.makeText(this, "This Song is currently not available. We're working on it!", Toast.LENGTH_SHORT).show();
					if (position + 1 < playlist.getSize())
						onClickTrackItem(view, playlist, position + 1);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}
	@Override public void onClickSearchItem(View view, ArrayList<SearchItem> searchList, int position, int type) {
		if (searchList == null) {
			Toast.makeText(this, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
		} else {
			switch (type) {
				case ListAdapterSearch.TYPE_TRACK:
					// Collects only the track-type results from the clicked position onward, so
					// the clicked track becomes index 0. For example, types T, U, T, P, T with
					// position 2 give a two-track playlist of items 2 and 4.
					Playlist searchPlaylist = new Playlist("searchPlaylist");
					for (int i = position; i < searchList.size(); i++) {
						SearchItem item = searchList.get(i);
						if (item.getType() == SearchItemType.TRACK) {
							// Results carry only an id, titles and a url, so the other Track
							// fields get the current date, empty strings and the SC stream type.
							Track track = new Track(item.getId(), item.getPrimaryTitle(), item.getSecondaryTitle(), new Date(), "", item.getUrl(), "", Track.StreamType.SC, "");
							searchPlaylist.add(track);
						}
					}
					onClickTrackItem(view, searchPlaylist, 0);
					break;
				case ListAdapterSearch.TYPE_PLAYLIST:
					Log.d(TAG, "Clicked SearchItem of type Playlist");
					break;
				case ListAdapterSearch.TYPE_USER:
					Log.d(TAG, "Clicked SearchItem of type User");
					break;
				default:
					Log.e(TAG, "Wrong search item type.");
			}
		}
	}
	/**
	 * Opens the genre's title list with its name and slug. A null genre at that position opens
	 * nothing.
	 */
	@Override public void onClickGenreItem(View view, List<Genre> genres, int position) {
		final Genre genre = genres.get(position);
		if (genre != null) {
			final ListFragmentTitle fragment = ListFragmentTitle.newInstance(Cache.META_ID_LIST, genre.getId(), ListFragmentTitle.LT_GENRE);
			fragment.setListTitle(genre.getName());
			fragment.setGenreSlug(genre.getSlug());
			replaceFragment(R.id.frgContent, fragment, "genre", -1, -1);
		}
	}
	@Override
	public void onClickPlaylistSelectionItem(View view, final Playlist playlist, final Track trackToAdd) {
		if (trackToAdd != null && playlist.getPlaylistID() != null && trackToAdd.getTrackID() != null) {
			Manager.addTrackToPlaylist(playlist.getPlaylistID(), trackToAdd.getTrackID(), Manager.getAPIKey(), new DataRequestListener<Void>() {
				@Override
				public void onDataAvailable(Void data) {
					Toast.makeText(getApplicationContext(), "Added " + trackToAdd.getTitle() + " to " + playlist.getTitle() + ".", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError(HDServerRequestException exception) {
					Crashlytics.logException(exception);
					exception.printStackTrace();
					Toast.makeText(getApplicationContext(), "An error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
				}
			});
			mFragmentManager.popBackStack();
		} else {
			Log.e(TAG, "Playlist or Track is null");
			Toast.makeText(getApplicationContext(), "An error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
			mFragmentManager.popBackStack();
		}
	}
	@Override
	public void onClickUserItem(View view, String userId) {
		replaceFragment(R.id.frgContent, UserFragment.newInstance(userId), "user", -1, -1);
	}
	/**		UI				**/
	private TextView mTrackTitle;
	private TextView mTrackArtist;
    /**
     * Sets the play button to a play icon unless the service is PLAYING or BUFFERING_PLAY. It
     * copies the current track's labels and shows the buffering indicator in either buffering
     * state. Before binding it does nothing.
     */
    private void updatePlayerInfo() {
		if (mPlayerService != null) {
			if (!mPlayerService.getCurrentState().equals(PlayerState.PLAYING) &&
					!mPlayerService.getCurrentState().equals(PlayerState.BUFFERING_PLAY))
				findViewById(R.id.imgbtnPlay).setBackgroundResource(R.drawable.miniplayer_play);
			else
				findViewById(R.id.imgbtnPlay).setBackgroundResource(R.drawable.miniplayer_pause);

			if (mPlayerService.getCurrentTrack() != null) {
				mTrackTitle.setText(mPlayerService.getCurrentTrack().getTitle());
				mTrackArtist.setText(mPlayerService.getCurrentTrack().getArtist());
			}

			if (!mPlayerService.getCurrentState().equals(PlayerState.BUFFERING_PAUSE) &&
					!mPlayerService.getCurrentState().equals(PlayerState.BUFFERING_PLAY))
				mMiniPlayerFragment.showBuffering(false);
			else mMiniPlayerFragment.showBuffering(true);
		}
    }
	/**
	 * A playlist with an empty id is rejected with a toast, and the others open with the type the
	 * list supplied.
	 */
	@Override public void onClickPlaylistItem(View view, Playlist playlist, String type) {
		if (playlist == null || playlist.getPlaylistID().isEmpty()) {
			Toast.makeText(this, "An error occurred, please try again later.", Toast.LENGTH_SHORT).show();
		} else {
			replaceFragment(R.id.frgContent, PlaylistFragment.newInstance(type, playlist.getPlaylistID()), "playlist", -1, -1);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSearchActive) {
				SearchView searchView = (SearchView) findViewById(R.id.action_search);
				if (searchView != null) {
					searchView.onActionViewCollapsed();
					searchView.setIconified(true);
				}
				return handled;
			} else if (mUIPlayerState == UIPlayerState.FullScreenPlayerExtended || mUIPlayerState == UIPlayerState.FullScreenPlayerShown) {
				switchToMiniPlayer(null, null);
				return handled;
			} else if (mFragmentManager.getBackStackEntryCount() == 1) {
				if (!mQuitValidation) {
					Toast.makeText(this, "Press back again to quit application", Toast.LENGTH_LONG).show();
					mQuitValidation = true;
					Timer quitTimer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							// Runs on the timer's own thread and only clears the flag.
							mQuitValidation=false;
						}
					};
					quitTimer.schedule(task, 3000);
					return handled;
				} else {
					// After finishing, the press still reaches the default handling below.
					finish();
					moveTaskToBack(true);
				}
			}
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	/**
	 * Starts the login chooser in a cleared task. It then marks the saved login as false, removes
	 * the stored key by putting null, and writes 0 under the user id key.
	 */
	public void logout() {
		if (Manager.isLoggedIn())
			Manager.logout();
		Intent intent = new Intent(this, ChooseLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_right);

		String apiKeyKey = this.getResources().getString(R.string.sp_api_key),
				currentUIDkey = this.getResources().getString(R.string.sp_user_id),
				isLoggedInKey = this.getResources().getString(R.string.sp_logged_in);
		SharedPreferences preferences =this.getSharedPreferences(getResources().getString(R.string.sp_async_data_manager), MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(isLoggedInKey, false);
		editor.putString(apiKeyKey, null);
		editor.putInt(currentUIDkey, 0);
		editor.apply();
	}

// ------------------------------------ fullscreen player part ---------------------------------------------------

	private enum UIPlayerState {
		/**
		 * PlayerMinimized hides the player, and MiniPlayerShown is the resting bar.
		 * FullScreenPlayerShown is set as soon as the fullscreen fragment is added for a drag, and
		 * FullScreenPlayerExtended only after the expand animation ends. Restore relies on this
		 * order.
		 */
		PlayerMinimized, MiniPlayerShown, FullScreenPlayerShown, FullScreenPlayerExtended
	}

	/* Flings */
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	/* Player Puller */
	private float mTouchStartY = 0;
	/**
	 * The player height when the finger went down. Each move adds the finger's upward travel to
	 * it.
	 */
	private int mOnTouchPlayerHeight;
	/**
	 * Records only FullScreenPlayerExtended or MiniPlayerShown, so a touch in another state keeps
	 * the value from the previous gesture.
	 */
	private UIPlayerState mOnTouchPlayerState;
	/**
	 * The visible player height, kept current by changeHeight and animMiniPlayer. Snaps start from
	 * it.
	 */
	private int mCurrentPlayerHeight;
	/* controlling onTouchEvents */
	private int mTouchSlop;
	private int mClickDuration;
	/* velocity tracker for flings */
	private VelocityTracker mVelocityTracker = null;

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// While the player is minimized every touch passes through unconsumed.
		boolean consumed = false;
		if (mUIPlayerState != UIPlayerState.PlayerMinimized)
			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A down that starts on the top, bottom or left edge is left unconsumed.
					if ((motionEvent.getEdgeFlags() & (MotionEvent.EDGE_TOP | MotionEvent.EDGE_BOTTOM | MotionEvent.EDGE_LEFT)) != 0) {
						Log.d(TAG, "actiondown edge flag");
						break;
					}
					// A new touch stops any running snap, so the drag continues from the frame
					// where the animation stopped.
					if (mValueAnimatorUp != null && mValueAnimatorUp.isRunning())
						mValueAnimatorUp.cancel();
					if (mValueAnimatorDown != null && mValueAnimatorDown.isRunning())
						mValueAnimatorDown.cancel();

					mTouchStartY = motionEvent.getRawY();
					mOnTouchPlayerHeight = mCurrentPlayerHeight;
					if (mUIPlayerState == UIPlayerState.FullScreenPlayerExtended || mUIPlayerState == UIPlayerState.MiniPlayerShown) //no dragging on fullscreenPlayer from height "0"
						mOnTouchPlayerState = mUIPlayerState;
					// Touching the mini player lays the fullscreen fragment over it right away,
					// sized to mini height, so that dragging reveals it. The current colour is
					// snapshotted as the starting point of the fade.
					if (mUIPlayerState == UIPlayerState.MiniPlayerShown) {
						replaceFragmentsToFullscreen();
						mColorActionBarOld = Arrays.copyOf(mColorActionBar, mColorActionBar.length);
					}
					if (mVelocityTracker == null)
						mVelocityTracker = VelocityTracker.obtain();
					else mVelocityTracker.clear();
					mVelocityTracker.addMovement(motionEvent);
					consumed = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					final int pointerId = motionEvent.getPointerId(0);
					final long clickDuration = (motionEvent.getEventTime() - motionEvent.getDownTime());
					// Velocity is in pixels per second and capped at the maximum fling speed. A
					// positive Y velocity means the finger moved down.
					mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
					// The first match wins: a tap on the mini player, a fling down, a fling up,
					// the distance thresholds, and then a snap back. For example, with a 1800 px
					// full height, dragging from mini to 700 passes 600 and expands, and dragging
					// from extended to 1100 falls below 1200 and collapses.
					if (clickDuration < mClickDuration && //if it was a click,
							Math.abs(mTouchStartY - motionEvent.getRawY()) < mTouchSlop //movement below threshold
							&& mOnTouchPlayerState == UIPlayerState.MiniPlayerShown) {
						switchToFullscreenPlayer();
						Log.d(TAG, "tap");
					} else if (mVelocityTracker.getYVelocity(pointerId) > mMinFlingVelocity) {
						//if fling downwards
						switchToMiniPlayer(null, null);
						Log.d(TAG, "fling downwards");
					} else if (-mVelocityTracker.getYVelocity(pointerId) > mMinFlingVelocity) {
						//if fling upwards
						switchToFullscreenPlayer();
						Log.d(TAG, "fling upwards");
					} else if (mOnTouchPlayerState == UIPlayerState.FullScreenPlayerExtended && mCurrentPlayerHeight < mFullscreenPlayerHeight * 2 / 3) {
						switchToMiniPlayer(null, null);
						Log.d(TAG, "distance downwards");
					} else if (mOnTouchPlayerState == UIPlayerState.MiniPlayerShown && mCurrentPlayerHeight > mFullscreenPlayerHeight / 3) {
						switchToFullscreenPlayer();
						Log.d(TAG, "distance upwards");
					} else if (mOnTouchPlayerState == UIPlayerState.MiniPlayerShown) { //snap back
						switchToMiniPlayer(null, null);
						Log.d(TAG, "back to miniPlayer");
					} else if (mOnTouchPlayerState == UIPlayerState.FullScreenPlayerExtended) {
						switchToFullscreenPlayer();
						Log.d(TAG, "back to fullscreenPlayer");
					}
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					consumed = true;
					break;
				case MotionEvent.ACTION_MOVE:
					mVelocityTracker.addMovement(motionEvent);
					// The new height is the start height plus the upward travel. For example, a
					// start of 150 with the finger 300 px higher gives 450.
					int newHeight = (int) (mOnTouchPlayerHeight + mTouchStartY - motionEvent.getRawY());
					// Moves within the touch slop do not change the height.
					if (Math.abs(mTouchStartY - motionEvent.getRawY()) >= mTouchSlop) {
						// Clamps the height between the mini and full heights. On a clamp the
						// anchor moves to the finger, so reversing direction responds at once.
						if (newHeight < mMiniPlayerHeight) {
							newHeight = mMiniPlayerHeight;
							mTouchStartY = motionEvent.getRawY();
							mOnTouchPlayerHeight= mMiniPlayerHeight;
						}
						if (newHeight > mFullscreenPlayerHeight) {
							newHeight = mFullscreenPlayerHeight;
							mTouchStartY = motionEvent.getRawY();
							mOnTouchPlayerHeight = mFullscreenPlayerHeight;
						}

						changeHeight(newHeight);
					}
					consumed = true;
					break;
			}
		return consumed;
	}

	private boolean mValueAnimatorDownCanceled;
	private boolean mValueAnimatorUpCanceled;
	/**
	 * Adds a new fullscreen fragment over the mini player under the fullscreen back-stack name.
	 * The container is stretched to full height, while changeHeight keeps only the mini height
	 * visible. Nothing happens after the state has been saved.
	 */
	private void replaceFragmentsToFullscreen() {
		Log.d(TAG, "replace to fullscreen");
		if (!mInstanceStateSaved) {
			mFullscreenPlayerFragment = FullscreenPlayerFragment.newInstance(mPlayerService);
			mUIPlayerState = UIPlayerState.FullScreenPlayerShown;
			mFragmentManager.beginTransaction()
					.add(R.id.frg_player_container, mFullscreenPlayerFragment)
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
					.addToBackStack(FULLSCREEN_BACKSTACK_NAME).commit();
			ViewGroup.LayoutParams params = mPlayerContainer.getLayoutParams();
			params.height = mFullscreenPlayerHeight;
			mPlayerContainer.setLayoutParams(params);
			changeHeight(mMiniPlayerHeight);
		}
	}
	/**
	 * do the opposite of {@link #replaceFragmentsToFullscreen()}
	 * remove {@code mFullscreenPlayerFragment}, set UIPlayerState to {@code MiniPlayerShown}
	 * @param	newMainFragment null or fragment that should be replaced into {@code fragmentContainer}
	 */
	private void replaceFragmentsToMini(Fragment newMainFragment, String fragmentTag) {
		// The pop is immediate, so the back stack is already updated before the new main fragment
		// is checked against the top entry.
		if (!mInstanceStateSaved) {
			mUIPlayerState = UIPlayerState.MiniPlayerShown;
			mFragmentManager.popBackStackImmediate(FULLSCREEN_BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mColorActionBarOld = Arrays.copyOf(mColorActionBar, mColorActionBar.length);
			if (newMainFragment != null) {
				// If the entry on top already has the same tag, for example a selection screen, it
				// is popped first so the new fragment replaces it instead of stacking. This needs
				// a non-empty back stack.
				if (mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount()-1).getName().equals(fragmentTag))
					mFragmentManager.popBackStackImmediate();
				replaceFragment(R.id.frgContent, newMainFragment, fragmentTag, -1, -1);
			}
			mFullscreenPlayerFragment=null;
		}
	}
	/**
	 * Slides the whole player container by the mini height, upward when in is true and downward
	 * otherwise, and sets the resulting state when the animation ends. Calls in a fullscreen state
	 * only log.
	 */
	private void animMiniPlayer(boolean in) {
		if (mUIPlayerState != UIPlayerState.MiniPlayerShown && mUIPlayerState != UIPlayerState.PlayerMinimized){
			Log.d(TAG, "animMiniPlayer in wrong PlayerState: " + mUIPlayerState); //for debugging
		} else {
			// Measured once, on the first slide, from the laid-out views. Later calls reuse these
			// heights.
			if (mMiniPlayerHeight == 0) {
				mMiniPlayerHeight = mPlayerContainer.getMeasuredHeight();
				mFullscreenPlayerHeight = findViewById(R.id.container_app).getMeasuredHeight();
			}
			final int
				  from = in ? mMiniPlayerHeight : 0,
				    to = in ? 0 : mMiniPlayerHeight;
			Log.d(TAG, "animating MiniPlayer from " + from + " to " + to);

			TranslateAnimation anim = new TranslateAnimation(0, 0, from, to);
			anim.setRepeatMode(0);
			anim.setDuration(200);
			// Keeps the final translation after the animation ends, so the container stays where
			// it slid.
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Shows the container before sliding in, and releases the content's bottom
					// margin before sliding out.
					if (in)
						mPlayerContainer.setVisibility(View.VISIBLE);
					if (!in) {
						if (mFragmentContainer == null)
							Log.e(TAG, "mFragmentContainer is null");
						else {
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFragmentContainer.getLayoutParams();
							lp.bottomMargin = 0;
							mFragmentContainer.setLayoutParams(lp);
							mCurrentPlayerHeight = 0;
						}
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// After sliding in, the content's bottom margin makes room for the mini
					// player, and a snapshot of the bar colour becomes the base for the next fade.
					if (in) {
						if (mFragmentContainer == null) {
							Log.e(TAG, "mFragmentContainer is null");
							return;
						}
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFragmentContainer.getLayoutParams();
						lp.bottomMargin = mMiniPlayerHeight;
						mFragmentContainer.setLayoutParams(lp);
						mCurrentPlayerHeight = mMiniPlayerHeight;
					}
					if (!in)
						mPlayerContainer.setVisibility(View.INVISIBLE);

					mUIPlayerState = in ? UIPlayerState.MiniPlayerShown : UIPlayerState.PlayerMinimized;
					if (in)
						mColorActionBarOld = Arrays.copyOf(mColorActionBar, mColorActionBar.length);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			mPlayerContainer.startAnimation(anim);
		}
	}
	/**
	 * Shows height pixels of the full-size container by translating it down by the rest. For
	 * example, with a 1800 px full height, a 150 px mini height and a height of 600, the
	 * translation is 1200, the fade position is 450/1650 ≈ 0.27, and the bar alpha becomes about
	 * 73 % of the snapshot.
	 */
	private void changeHeight(int height) {
		//get relative values for color
		mCurrentPlayerHeight = height;
		mPlayerContainer.setTranslationY(mFullscreenPlayerHeight - height);
		final float
				diff = height - mMiniPlayerHeight,
				relVal = diff/(mFullscreenPlayerHeight - mMiniPlayerHeight), //relative to range between miniplayer and maxplayer. only valid for main UI
				relValSmall = diff/mMiniPlayerHeight; //relative to position between 0 and miniplayer
		// The player's alpha grows from 0 at mini height to 1 one mini height above it, and is
		// clamped between those values.
		float playerAlpha = relValSmall;
		if (playerAlpha < 0) playerAlpha = 0; else if (playerAlpha > 1) playerAlpha = 1;
		if (mFullscreenPlayerFragment != null && mFullscreenPlayerFragment.getView() != null)
			mFullscreenPlayerFragment.getView().setAlpha(playerAlpha);
		if (mColorActionBarOld != null) {
			// Only the alpha channel fades, and red, green and blue stay at the snapshot's values.
			// At full height the bar becomes fully transparent.
			int[] color = new int[]{(int) ((1 - relVal) * mColorActionBarOld[0]),
					mColorActionBarOld[1], mColorActionBarOld[2], mColorActionBarOld[3]};
			setActionBarColor(color);
		}
	}
	private ValueAnimator mValueAnimatorUp;
	private ValueAnimator mValueAnimatorDown;
	/**
	 * Animates from the current height to full height and cancels a running collapse. Once the
	 * animation ends without being cancelled, the translation is reset, the state becomes
	 * extended, and the toolbar switches to player mode.
	 */
	private void switchToFullscreenPlayer() {
		final int toH = mFullscreenPlayerHeight;
		final int fromH = mCurrentPlayerHeight;

		// A height above full needs no animation, so only the state and height are corrected.
		if (fromH > mFullscreenPlayerHeight) {
			mUIPlayerState = UIPlayerState.FullScreenPlayerExtended;
			mCurrentPlayerHeight = mFullscreenPlayerHeight;
			Log.d(TAG, "player might have been too high");
		} else {
			if (mValueAnimatorDown != null && mValueAnimatorDown.isRunning())
				mValueAnimatorDown.cancel();
			mValueAnimatorUp = ValueAnimator.ofInt(fromH, toH);
			mValueAnimatorUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					final int value = (int) valueAnimator.getAnimatedValue();
					changeHeight(value);
				}
			});
			mValueAnimatorUp.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// Cancelling an animator also ends it, so this flag keeps a cancelled expand
					// from finishing its end work.
					if (mValueAnimatorUpCanceled)
						mValueAnimatorUpCanceled=false;
					else {
						mPlayerContainer.setTranslationY(0);
						mUIPlayerState = UIPlayerState.FullScreenPlayerExtended;
						adjustToCurrentFragment();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {
					mValueAnimatorUpCanceled=true;
				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			mValueAnimatorUp.setInterpolator(new DecelerateInterpolator());
			mValueAnimatorUp.start();
		}
	}
	/**
	 * Animates from the currently visible height down to mini height and cancels a running expand.
	 * Once the animation ends without being cancelled, the fullscreen fragment is removed, an
	 * optional new main fragment is pushed, the container shrinks and the toolbar refreshes.
	 */
	private void switchToMiniPlayer(final Fragment newMainFragment, final String fragmentTag) {
		// The visible height is derived from the translation. For example, with no translation it
		// equals the full height.
		int fromH = mFullscreenPlayerHeight - (int)mPlayerContainer.getTranslationY();
		int toH = mMiniPlayerHeight;

		if (mValueAnimatorUp != null && mValueAnimatorUp.isRunning())
			mValueAnimatorUp.cancel();

		mValueAnimatorDown = ValueAnimator.ofInt(fromH, toH);
		mValueAnimatorDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final int value = (int)valueAnimator.getAnimatedValue();
				changeHeight(value);
			}
		});
		mValueAnimatorDown.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Same cancel-then-end guard as the expand animation, so an interrupted collapse
				// leaves the fullscreen fragment in place.
				if (mValueAnimatorDownCanceled)
					mValueAnimatorDownCanceled=false;
				else {
					replaceFragmentsToMini(newMainFragment, fragmentTag);
					ViewGroup.LayoutParams params = mPlayerContainer.getLayoutParams();
					params.height = mMiniPlayerHeight;
					mPlayerContainer.setLayoutParams(params);
					mPlayerContainer.setTranslationY(0);
					mUIPlayerState = UIPlayerState.MiniPlayerShown;
					// The snapshot is taken after the collapse, so the next drag fades from the
					// colour set by the collapse.
					mColorActionBarOld = Arrays.copyOf(mColorActionBar, mColorActionBar.length);
					adjustToCurrentFragment();
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				mValueAnimatorDownCanceled = true;
			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		mValueAnimatorDown.setInterpolator(new DecelerateInterpolator());
		mValueAnimatorDown.start();
	}
}
