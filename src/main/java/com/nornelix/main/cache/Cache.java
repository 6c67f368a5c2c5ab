/*
 * Most reads of users, tracks, posts, playlists, genres, search results and images first look in a
 * cache and only then start an asynchronous API request; write operations go to the server first
 * and, on success, are mirrored into the cached copies. Tracked reads run as AsyncTasks on
 * AsyncTask.THREAD_POOL_EXECUTOR and return an integer task ID. That ID stays in mPendingTasks
 * until the task hands it back through consume, so cancelTask and initialize can stop it; 0 means
 * no task was started. Data objects live in two LruCaches keyed by a three-letter prefix plus the
 * object's key. Bitmaps live in a third LruCache backed by a DiskLruCache that opens on a
 * background thread while image lookups wait on mDiskCacheLock. Writes use sendData, which is
 * neither tracked nor cancellable, and most of them need a logged-in state restored from the
 * Bundle or set by login.
 */
package com.nornelix.main.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import com.nornelix.main.R;
import com.nornelix.main.api.APIWrapper;
import com.nornelix.main.cache.cacheobjects.Cachable;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.callbacks.DataSendListener;
import com.nornelix.main.callbacks.LogInRequestListener;
import com.nornelix.main.callbacks.SignUpRequestListener;
import com.nornelix.main.dataobjects.Credentials;
import com.nornelix.main.dataobjects.Genre;
import com.nornelix.main.dataobjects.ImageUtils;
import com.nornelix.main.dataobjects.LoginData;
import com.nornelix.main.dataobjects.PaginationObject;
import com.nornelix.main.dataobjects.Post;
import com.nornelix.main.dataobjects.Recommendation;
import com.nornelix.main.dataobjects.ReducedPlaylist;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.dataobjects.SearchItem;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.dataobjects.events.Event;
import com.nornelix.main.exception.AlreadyLoggedInException;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.exception.NoUserLoggedInException;
import com.nornelix.main.tasks.CachedNetworkAsyncTask;
import com.nornelix.main.tasks.CachedNetworkAsyncTaskMultiple;
import com.nornelix.main.tasks.CachingFunction;
import com.nornelix.main.tasks.Consumer;
import com.nornelix.main.tasks.Function;
import com.nornelix.main.tasks.NetworkAsyncTask;
import com.nornelix.main.tasks.NetworkFunction;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Implements Consumer<Integer> because the tasks started here receive this instance as their last
 * constructor argument and can pass back a task ID, which consume then drops from mPendingTasks.
 */
public class Cache implements Consumer<Integer> {

    /**
     * Reserved playlist IDs accepted by requestReducedPlaylist and requestPlaylist; each one
     * selects a dedicated API call instead of getPlaylistsTracksIDs, and LIKED_TRACKS_PL followed
     * by a user ID also forms the key that likeTrack and dislikeTrack read.
     */
    public static final String LIKED_TRACKS_PL = "RPLP_LIKED_TRACKS";
    public static final String POPULAR_TRACKS_PL = "RPLPOPULAR_TRACKS";
    public static final String NEWEST_TRACKS_PL = "RPLNEWEST_TRACKS";
    public static final String CHARTS_TRACKS_PL = "RPLCHARTS_TRACKS";
    public static final String META_ID_LIST = "RPLMTIDLIST";
    private static final String TAG = "Cache";
    private static final int PAGINATION = 20;
    /**
     * Key prefixes: an entry is stored under prefix plus object key, so different kinds of object
     * with the same ID don't collide inside one LruCache. Example: user 42 is stored as "USR42"
     * and track 42 as "TRA42".
     */
    private static final String IDENT_USER = "USR";
    private static final String IDENT_TRACK = "TRA";
    private static final String IDENT_POST = "POS";
    private static final String IDENT_FOLLOWERS = "FOL";
    private static final String IDENT_FOLLOWED_USERS = "FOU";
    private static final String IDENT_PLAYLIST = "PLA";
    private static final String IDENT_LIKED_PLAYLIST = "LPL";
    private static final String IDENT_READY_PLAYLIST = "RPL";
    private static final String IDENT_CREATED = "CRT";
    private static final String IDENT_STAFF = "STA";
    private static final String IDENT_SEARCH = "SEA";
    private static final String IDENT_PLAYLIST_ARTWORK = "PAR";
    private static final String IDENT_TRACK_ARTWORK = "TAR";
    private static final String IDENT_USER_AVATAR = "UAV";
    private static final String IDENT_USER_BANNER = "UBA";
    private static final String IDENT_GENERAL_BITMAP = "GBM";
    /**
     * Capacities handed to NormalDataLruCache; mLinearCache holds single objects such as users,
     * tracks, posts and playlists, while mQuadraticCache holds ReducedPlaylist list containers.
     */
    private static final int LINEAR_CACHE_SIZE = 300;
    private static final int QUADRATIC_CACHE_SIZE = 100;
    /**
     * Limit handed to ImageLruCache: a third of the maximum heap, clamped because maxMemory
     * returns a long that could exceed the int range.
     */
    private static final int IMAGE_CACHE_SIZE = (int) Math.min(Runtime.getRuntime().maxMemory() / 3, Integer.MAX_VALUE);
    private static final String DISK_CACHE_SUBDIR = "images";
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static int DATA_CORES = Math.min(Runtime.getRuntime().availableProcessors(), 3);
    private static int IMAGE_CORES = Math.min(Runtime.getRuntime().availableProcessors(), 2);
    /**
     * Both refer to the shared AsyncTask.THREAD_POOL_EXECUTOR; the cast to ThreadPoolExecutor is
     * what lets cancelTask reach its queue.
     */
    private final ThreadPoolExecutor mDataExecutor;
    private final ThreadPoolExecutor mImageExecutor;
    private final LruCache<String, Cachable> mLinearCache;
    private final LruCache<String, Cachable> mQuadraticCache;
    private final LruCache<String, Cachable> mImageCache;
    /**
     * Guards mDiskCache, mDiskCacheStarting and mUseDiskCache; disk lookups wait on it until the
     * opening task in the constructor calls notifyAll.
     */
    private final Object mDiskCacheLock = new Object();
    /**
     * Maps a task ID to its running task for requests started through requestData and the
     * abstractRequestWithCache variants; LinkedHashMap keeps insertion order, so cancelAll cancels
     * the oldest first. Tasks from sendData are never entered here.
     */
    private final Map<Integer, NetworkAsyncTask> mPendingTasks;
    /**
     * Set while sendPendingEvents has a batch in flight and cleared by either listener outcome, so
     * at most one batch is sent at a time.
     */
    private boolean mIsSendingEvents = false;
    /**
     * While true, image network fetches poll every 10 ms instead of starting their download.
     */
    private boolean mImageCachingPaused = false;
    /**
     * True until the background open in the constructor finishes, whether it succeeded or not;
     * with no cache directory it stays true, but mUseDiskCache being false stops readers before
     * they would wait on it.
     */
    private boolean mDiskCacheStarting = true;
    private boolean mUseDiskCache = true;
    private boolean mLoggedIn;
    private DiskLruCache mDiskCache;
    private String mCurrentUserID;
    private String mAPIKey;
    /**
     * Incremented before each tracked task is created; it starts at 0, so the first ID is 1 and 0
     * stays free to mean no task.
     */
    private int mTaskIDCounter;
    /**
     * In-memory genre list set by the first successful requestGenres fetch; later calls return it
     * without a request for as long as this Cache lives.
     */
    private List<Genre> mGenreReference;
    /**
     * Events queued by addEvent; they are removed only after the server has accepted the batch
     * that contained them.
     */
    private List<Event> mPendingEvents;

    /**
     * The memory caches are built first, then login state is restored and the disk cache is opened
     * asynchronously, so memory lookups work right away while disk lookups block until the open
     * has finished.
     */
    public Cache(Context context, Bundle savedInstance) {
        mDataExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        mImageExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        mLinearCache = new NormalDataLruCache(LINEAR_CACHE_SIZE);
        mQuadraticCache = new NormalDataLruCache(QUADRATIC_CACHE_SIZE);
        mImageCache = new ImageLruCache(IMAGE_CACHE_SIZE);
        mLoggedIn = false;
        mCurrentUserID = "";
        mTaskIDCounter = 0;
        mPendingTasks = new LinkedHashMap<>();
        mPendingEvents = new ArrayList<>();

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        // Login state is restored only when the Bundle flags it; the API key and user ID are read
        // with resource-string keys, and a missing value becomes null.
        if (savedInstance != null && savedInstance.getBoolean(context.getResources().getString(R.string.sp_logged_in), false)) {
            setLoggedIn(true);
            setAPIKey(savedInstance.getString(context.getResources().getString(R.string.sp_api_key), null));
            setUserID(savedInstance.getString(context.getResources().getString(R.string.sp_user_id), null));
        }

        // getDiskCacheDir returns null when the chosen cache directory is unavailable, and then
        // the disk layer is turned off for this instance.
        File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
        if (cacheDir != null) {
            new AsyncTask<File, Void, Void>() {
                @Override
                protected Void doInBackground(File... params) {
                    synchronized (mDiskCacheLock) {
                        File cacheDir = params[0];
                        try {
                            // Version 1 and one value per entry: each image is a single serialized
                            // CacheableBitmap at index 0. On IOException mDiskCache stays null,
                            // and image lookups then skip the disk.
                            mDiskCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mDiskCacheStarting = false; // Finished initialization
                        mUseDiskCache = true;
                        mDiskCacheLock.notifyAll(); // Wake any waiting threads
                        return null;
                    }
                }
            }.execute(cacheDir);
        } else {
            // mDiskCacheStarting stays true on this path, but readers check mUseDiskCache first
            // and return before waiting, so they never block.
            mUseDiskCache = false;
        }
    }

    public LruCache<String, Cachable> getImageCache() {
        return mImageCache;
    }

    /**
     * Uses the external cache directory when external storage is mounted or cannot be removed,
     * otherwise the internal one, and appends uniqueName; for "images" the result is the cache
     * directory plus "/images". Returns null when the getter for the chosen directory returns
     * null.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null)
                cachePath = context.getExternalCacheDir().getPath();
        } else {
            if (context.getCacheDir() != null)
                cachePath = context.getCacheDir().getPath();
        }
        return cachePath != null ? new File(cachePath + File.separator + uniqueName) : null;
    }

    public String getAPIKey() {
        return mAPIKey;
    }

    private void setAPIKey(String key) {
        mAPIKey = key;
    }

    public String getCurrentUserID() {
        return mCurrentUserID;
    }

    private void setUserID(String id) {
        mCurrentUserID = id;
    }

    /**
     * Requests information about a {@see com.nornelix.main.dataobjects.User} account.
     * The data will be returned as a {@see com.nornelix.main.dataobjects.User} instance wich contains all the necessary information.
     * Thar data can either be loaded from the cache if it was there already, or directly fetched from the (HDServer) API.
     * This is an asynchronous call. The method will return while scheduling the request
     * and when data are available it will call either
     * {@link DataRequestListener#onDataAvailable(Object)}
     * or {@link DataRequestListener#onError(HDServerRequestException)} on the {@param callback} object given as a parameter.
     * The TaskID can be used to cancel the task with {@see Cache#cancelTask(int, boolean)}.
     *
     * @param userID   The ID of the user whose data are requested.
     * @param callback The callback interface that will receive the data when they are available or if an error occurred.
     * @return A TaskID which may be used to cancel the task later on.
     */
    public int requestUser(final String userID, DataRequestListener<? super User> callback) {
        // Only the first level is used: the two nulls leave out a second level, so a miss in
        // mLinearCache under "USR" plus userID goes to APIWrapper.getUser, and the caching
        // function writes the result back under the same key.
        return abstractRequestWithCache(userID, callback, new Function<String, User>() {
            @Override
            public User apply(String data) {
                return requestFromCacheSync(IDENT_USER, data, mLinearCache);
            }
        }, new CachingFunction<User, Void>() {
            @Override
            public Void apply(User data) {
                writeToCacheSync(IDENT_USER, data, mLinearCache);
                return null;
            }
        }, null, null, new NetworkFunction<String, User>() {
            @Override
            public User apply(String key) throws HDServerRequestException {
                return APIWrapper.getUser(key);
            }
        });
    }

    public int requestCurrentUser(DataRequestListener<? super User> callback) {
        // When logged out, returns 0 without starting a task and without calling callback; 0 is
        // the same value that means no task was started.
        return !isLoggedIn() ? 0 : requestUser(getCurrentUserID(), callback);
    }

    /**
     * Same pattern as requestUser with the "TRA" prefix; requestReducedPlaylist and requestTracks
     * fill these same entries, so tracks loaded with a playlist can be served from here.
     */
    public int requestTrack(final String id, DataRequestListener<? super Track> callback) {
        return abstractRequestWithCache(id, callback, new Function<String, Track>() {
            @Override
            public Track apply(String data) {
                return requestFromCacheSync(IDENT_TRACK, data, mLinearCache);
            }
        }, new CachingFunction<Track, Void>() {
            @Override
            public Void apply(Track data) {
                writeToCacheSync(IDENT_TRACK, data, mLinearCache);
                return null;
            }
        }, null, null, new NetworkFunction<String, Track>() {
            @Override
            public Track apply(String key) throws HDServerRequestException {
                return APIWrapper.getTrack(key);
            }
        });
    }

    public boolean addEvent(Event event) {
        // Events are only queued here; nothing goes to the server until sendPendingEvents is
        // called.
        return mPendingEvents.add(event);
    }

    /**
     * Only one send runs at a time. The flag blocks further calls until the send has ended.
     */
    public void sendPendingEvents() {
        // Returns at once on an empty queue or while a batch is in flight, so callers may call it
        // at any time.
        if (mPendingEvents.isEmpty() || mIsSendingEvents)
            return;
        mIsSendingEvents = true;
        // The batch is a copy, so addEvent calls made during the send append behind it, and
        // because addEvent only appends, the first batch.size() entries are exactly the sent ones.
        // Example: 3 events are queued and sent, 2 arrive meanwhile, and success clears indices 0
        // to 2, leaving the 2 new ones.
        final List<Event> batch = new ArrayList<>(mPendingEvents);
        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                // The sent events leave the list only after the server accepted them; events
                // added meanwhile stay for the next send.
                mPendingEvents.subList(0, batch.size()).clear();
                mIsSendingEvents = false;
            }

            @Override
            public void onError(HDServerRequestException exception) {
                // Nothing is removed on failure, so the same events go out again with the next
                // call.
                exception.printStackTrace();
                mIsSendingEvents = false;
            }
        };

        sendData(batch, new NetworkFunction<List<Event>, Void>() {
            @Override
            public Void apply(List<Event> data) throws HDServerRequestException {
                APIWrapper.sendEvents(data);
                return null;
            }
        }, listener);
    }

    public int requestPost(final String id, DataRequestListener<? super Post> callback) {
        // Same pattern as requestUser with the "POS" prefix; the fetch reads the captured id,
        // which holds the same value as key.
        return abstractRequestWithCache(id, callback, new Function<String, Post>() {
            @Override
            public Post apply(String data) {
                return requestFromCacheSync(IDENT_POST, data, mLinearCache);
            }
        }, new CachingFunction<Post, Void>() {
            @Override
            public Void apply(Post data) {
                writeToCacheSync(IDENT_POST, data, mLinearCache);
                return null;
            }
        }, null, null, new NetworkFunction<String, Post>() {
            @Override
            public Post apply(String key) throws HDServerRequestException {
                return APIWrapper.getPost(id);
            }
        });
    }

    public int requestUserAvatar(final String userId, final int size, DataRequestListener<CacheableBitmap> callback) {
        // The cache key is "UAV" plus userId, and size serves as both requested dimensions; the
        // downloaded bitmap is wrapped under the key the fetch receives.
        return requestArtworkWithCache(IDENT_USER_AVATAR + userId, size, size, callback, mImageCache, new NetworkFunction<String, CacheableBitmap>() {
            @Override
            public CacheableBitmap apply(String data) throws HDServerRequestException {
                return new CacheableBitmap(data, APIWrapper.getUserAvatar(userId, size));
            }
        });
    }

    public boolean isUserAvatarInCache(final String userId, final int size) {
        return isArtworkInCache(IDENT_USER_AVATAR + userId, size, size);
    }

    /**
     * Looks only in the in-memory image cache, not on disk. A stored bitmap counts when it is at
     * least as large as asked in both dimensions: a 256x256 avatar satisfies size 128 but not 512,
     * and 0x0 accepts any stored bitmap.
     */
    public boolean isArtworkInCache(final String identifier, final int width, final int height) {
        CacheableBitmap bitmap = requestFromCacheSync("", identifier, mImageCache);
        return bitmap != null && bitmap.getData() != null && bitmap.getData().getWidth() >= width && bitmap.getData().getHeight() >= height;
    }

    public int requestCurrentUserAvatar(int size, DataRequestListener<CacheableBitmap> callback) {
        // When logged out, returns 0 without calling callback.
        return !isLoggedIn() ? 0 : requestUserAvatar(getCurrentUserID(), size, callback);
    }

    public boolean isCurrentUserAvatarInCache(final int size) {
        return isUserAvatarInCache(getCurrentUserID(), size);
    }

    public int requestProfileBanner(final String userId, final int width, final int height, DataRequestListener<CacheableBitmap> callback) {
        return requestArtworkWithCache(IDENT_USER_BANNER + userId, width, height, callback, mImageCache, new NetworkFunction<String, CacheableBitmap>() {
            @Override
            public CacheableBitmap apply(String data) throws HDServerRequestException {
                return new CacheableBitmap(data, APIWrapper.getProfileBanner(userId, width, height));
            }
        });
    }

    public boolean isProfileBannerInCache(final String userId, final int width, final int height) {
        return isArtworkInCache(IDENT_USER_BANNER + userId, width, height);
    }

    /**
     * userId is not read and the current user's ID is used instead; when logged out the call
     * returns 0 without calling callback.
     */
    public int requestCurrentUsersProfileBanner(final String userId, final int width, final int height, DataRequestListener<CacheableBitmap> callback) {
        return !isLoggedIn() ? 0 : requestProfileBanner(getCurrentUserID(), width, height, callback);
    }

    /**
     * userId and callback are not read; the lookup uses the current user's ID.
     */
    public boolean isCurrentUsersProfileBannerInCache(final String userId, final int width, final int height, DataRequestListener<CacheableBitmap> callback) {
        return isProfileBannerInCache(getCurrentUserID(), width, height);
    }

    /**
     * Uses the four-argument abstractRequestWithCache, whose lookup runs on the calling thread, so
     * once mGenreReference is set the callback fires before this method returns. The empty-string
     * key is only passed along.
     */
    public int requestGenres(DataRequestListener<List<Genre>> callback) {
        Function<String, List<Genre>> requestCache = new Function<String, List<Genre>>() {
            @Override
            public List<Genre> apply(String data) {
                return mGenreReference;
            }
        };
        NetworkFunction<String, List<Genre>> fetchFunc = new NetworkFunction<String, List<Genre>>() {
            @Override
            public List<Genre> apply(String data) throws HDServerRequestException {
                List<Genre> genres = APIWrapper.getGenres();
                // Stored before returning, so the next requestGenres is answered from memory
                // without a network task.
                mGenreReference = genres;
                return genres;
            }
        };
        return abstractRequestWithCache("", callback, requestCache, fetchFunc);
    }

    public int requestGenieTrack(final String metaID, DataRequestListener<? super Track> callback) {
        // No cache lookup or write here: each call starts a network task.
        return requestData(metaID, new NetworkFunction<String, Track>() {

            @Override
            public Track apply(String key) throws HDServerRequestException {
                return APIWrapper.getGenieTrack(key);
            }
        }, callback, mDataExecutor);
    }

    /**
     * Only a playlist marked complete counts as a cache hit. requestPlaylistList stores partial
     * playlists with setComplete(false), so those are fetched again here before being returned.
     */
    public int requestPlaylistInformation(final String playlistID, DataRequestListener<Playlist> callback) {
        // Playlist data can be loaded from the cache.

        return abstractRequestWithCache(playlistID, callback,

                new Function<String, Playlist>() {
                    @Override
                    public Playlist apply(String data) {
                        Playlist pl = requestFromCacheSync(IDENT_PLAYLIST, playlistID, mLinearCache);
                        return pl != null && pl.isComplete() ? pl : null;
                    }
                }, new NetworkFunction<String, Playlist>() {
                    @Override
                    public Playlist apply(String data) throws HDServerRequestException {
                        Playlist playlist = APIWrapper.getPlaylistInfo(data);
                        // Writes the full playlist under "PLA" plus its key, replacing any partial
                        // entry left by requestPlaylistList.
                        writeToCacheSync(IDENT_PLAYLIST, playlist, mLinearCache);
                        return playlist;
                    }
                });
    }

    /**
     * identifier is a three-letter prefix plus an argument, as built by the create...Identifier
     * methods. The playlist IDs are kept in mQuadraticCache under the bare identifier, and the
     * playlists themselves in mLinearCache.
     */
    public int requestPlaylistList(final String identifier, DataRequestListener<List<Playlist>> callback) {
        return abstractRequestWithCache(identifier, callback, new Function<String, List<Playlist>>() {
            @Override
            public List<Playlist> apply(String data) {
                // The container holds only IDs; if any of those playlists has been evicted from
                // mLinearCache, null is returned so the whole list is fetched again.
                ReducedPlaylist<String> container = requestFromCacheSync("", identifier, mQuadraticCache);
                if (container != null) {
                    List<String> playListIDs = container.getPage(1);
                    List<Playlist> fetchedLists = new ArrayList<>(playListIDs.size());
                    for (String s : playListIDs) {
                        Playlist pl = requestFromCacheSync(IDENT_PLAYLIST, s, mLinearCache);
                        if (pl == null)
                            return null;
                        fetchedLists.add(pl);
                    }
                    return fetchedLists;
                }
                return null;
            }
        }, new NetworkFunction<String, List<Playlist>>() {
            @Override
            public List<Playlist> apply(String data) throws HDServerRequestException {
                List<Playlist> playlists;
                // Example: "CRT17" loads the playlists created by user 17, "STA2" loads staff page
                // 2 (Integer.valueOf throws NumberFormatException if the rest is not a number),
                // and "LPL17" loads those user 17 liked; any other prefix fails with
                // HDServerRequestException.
                switch (identifier.substring(0, 3)) {
                    case IDENT_CREATED:
                        playlists = APIWrapper.getUsersPlaylists(identifier.substring(3));
                        break;
                    case IDENT_STAFF:
                        playlists = APIWrapper.getStaffPlaylists(Integer.valueOf(identifier.substring(3))).getData();
                        break;
                    case IDENT_LIKED_PLAYLIST:
                        playlists = APIWrapper.getUsersLikedPlaylists(identifier.substring(3));
                        break;
                    default:
                        throw new HDServerRequestException("'" + identifier + "' is no valid identifier for the request.", true, true);
                }
                ReducedPlaylist<String> container = new ReducedPlaylist<>(data);
                List<String> playlistList = new ArrayList<>(playlists.size());
                for (Playlist pl : playlists) {
                    playlistList.add(pl.getKey());
                    // A playlist that is already cached is merged with the fetched one rather than
                    // replaced, then marked incomplete because list results are partial;
                    // requestPlaylistInformation refetches incomplete entries.
                    Playlist cached = requestFromCacheSync(IDENT_PLAYLIST, pl.getKey(), mLinearCache);
                    if (cached == null)
                        cached = pl;
                    else
                        cached.merge(pl);
                    cached.setComplete(false);
                    writeToCacheSync(IDENT_PLAYLIST, cached, mLinearCache);
                }
                // The whole result becomes page 1 of a container keyed by the request key, which
                // is what the lookup above reads with getPage(1).
                container.addPage(new PaginationObject<>(playlistList, 1, 1, 0), true);
                writeToCacheSync("", container, mQuadraticCache);
                return playlists;
            }
        });
    }

    /**
     * Keeps followed users under "FOU" plus userID in mQuadraticCache as page 1 of a
     * ReducedPlaylist; followUser and unfollowUser edit that page after a successful change.
     */
    public int requestFollowedUsers(final String userID, DataRequestListener<List<ReducedUser>> callback) {
        return abstractRequestWithCache(userID, callback, new Function<String, List<ReducedUser>>() {
            @Override
            public List<ReducedUser> apply(String data) {
                ReducedPlaylist<ReducedUser> container = requestFromCacheSync(IDENT_FOLLOWED_USERS, userID, mQuadraticCache);
                return container == null ? null : container.getPage(1);
            }
        }, new NetworkFunction<String, List<ReducedUser>>() {
            @Override
            public List<ReducedUser> apply(String data) throws HDServerRequestException {
                ReducedPlaylist<ReducedUser> container = new ReducedPlaylist<>(data);
                List<ReducedUser> followedUsers = APIWrapper.getFollowedUsers(data);
                container.addPage(new PaginationObject<>(followedUsers, 1, 1, 0), true);
                writeToCacheSync(IDENT_FOLLOWED_USERS, container, mQuadraticCache);
                return followedUsers;
            }
        });
    }

    /**
     * Same scheme as requestFollowedUsers with the "FOL" prefix; followUser and unfollowUser add
     * or remove the current user in this list for the other user.
     */
    public int requestFollowers(final String userID, DataRequestListener<List<ReducedUser>> callback) {
        return abstractRequestWithCache(userID, callback, new Function<String, List<ReducedUser>>() {
            @Override
            public List<ReducedUser> apply(String data) {
                ReducedPlaylist<ReducedUser> container = requestFromCacheSync(IDENT_FOLLOWERS, userID, mQuadraticCache);
                return container == null ? null : container.getPage(1);
            }
        }, new NetworkFunction<String, List<ReducedUser>>() {
            @Override
            public List<ReducedUser> apply(String data) throws HDServerRequestException {
                ReducedPlaylist<ReducedUser> container = new ReducedPlaylist<>(data);
                List<ReducedUser> followers = APIWrapper.getFollowers(data);
                container.addPage(new PaginationObject<>(followers, 1, 1, 0), true);
                writeToCacheSync(IDENT_FOLLOWERS, container, mQuadraticCache);
                return followers;
            }
        });
    }

    public int requestPlaylistArtwork(final String playlistId, final int width, final int height, DataRequestListener<CacheableBitmap> callback) {
        // Cached under "PAR" plus playlistId; uploadPlaylistCover removes this entry after a
        // successful upload.
        return requestArtworkWithCache(IDENT_PLAYLIST_ARTWORK + playlistId, width, height, callback, mImageCache, new NetworkFunction<String, CacheableBitmap>() {
            @Override
            public CacheableBitmap apply(String data) throws HDServerRequestException {
                return new CacheableBitmap(data, APIWrapper.getPlaylistArtwork(playlistId, width, height));
            }
        });
    }

    public boolean isPlaylistArtworkInCache(final String playlistId, final int width, final int height) {
        return isArtworkInCache(IDENT_PLAYLIST_ARTWORK + playlistId, width, height);
    }

    /**
     * Runs a CachedNetworkAsyncTaskMultiple over the ID list. The lookup returns one slot per ID,
     * null for each track that is not cached, and a fetched list is written entry by entry under
     * "TRA" plus each key.
     */
    public int requestTracks(final List<String> trackIDs, DataRequestListener<? super List<Track>> callback) {
        return abstractRequestWithCacheMultiple(trackIDs, callback, new Function<Collection<String>, List<Track>>() {
            @Override
            public List<Track> apply(Collection<String> data) {
                List<Track> output = new ArrayList<>();
                // Loops over the size of data but reads trackIDs by index; both are the list
                // passed to abstractRequestWithCacheMultiple.
                for (int i = 0; i < data.size(); i++) {
                    Track track = requestFromCacheSync(IDENT_TRACK, trackIDs.get(i), mLinearCache);
                    output.add(track);
                }
                return output;
            }
        }, new CachingFunction<List<Track>, Void>() {
            @Override
            public Void apply(List<Track> data) {
                writeToCacheSyncMultiple(IDENT_TRACK, data, mLinearCache);
                return null;
            }
        }, null, null, new NetworkFunction<Collection<String>, List<Track>>() {
            @Override
            public List<Track> apply(Collection<String> key) throws HDServerRequestException {
                return APIWrapper.getTrackList(new ArrayList<>(key));
            }
        });
    }

    /**
     * Not cached: each call starts a fetch, and the null key is only passed through to the task.
     */
    public int requestRecommendation(DataRequestListener<Recommendation> callback) {
        return requestData(null, new NetworkFunction<Void, Recommendation>() {
            @Override
            public Recommendation apply(Void data) throws HDServerRequestException {
                return APIWrapper.getRecommendation();
            }
        }, callback, mDataExecutor);
    }

    public int requestTrackArtwork(final String trackId, final int size, DataRequestListener<CacheableBitmap> callback) {
        // Cached under "TAR" plus trackId, with size used for both dimensions.
        return requestArtworkWithCache(IDENT_TRACK_ARTWORK + trackId, size, size, callback, mImageCache, new NetworkFunction<String, CacheableBitmap>() {
            @Override
            public CacheableBitmap apply(String data) throws HDServerRequestException {
                return new CacheableBitmap(data, APIWrapper.getTrackArtwork(trackId, size));
            }
        });
    }

    public boolean isTrackArtworkInCache(final String trackId, final int size) {
        return isArtworkInCache(IDENT_TRACK_ARTWORK + trackId, size, size);
    }

    /**
     * Requested at 0x0, so neither resize branch fires. The memory level hands a cached bitmap
     * straight to callback and reports a miss, and the disk level always reports a miss. The
     * download asks APIWrapper for 1000 by 800.
     */
    public int requestBitmapWithURL(final String url, DataRequestListener<CacheableBitmap> callback) {
        return requestArtworkWithCache(IDENT_GENERAL_BITMAP + url, 0, 0, callback, mImageCache, new NetworkFunction<String, CacheableBitmap>() {
            @Override
            public CacheableBitmap apply(String data) throws HDServerRequestException {
                return new CacheableBitmap(data, APIWrapper.getBitmapWithURL(url, 1000, 800));
            }
        });
    }

    public boolean isBitmapWithURLInCache(final String url) {
        return isArtworkInCache(IDENT_GENERAL_BITMAP + url, 0, 0);
    }

    /**
     * Two paths. Most playlists resolve a page of track IDs first and then the tracks themselves.
     * The popular playlist caches the Track objects directly in one container.
     */
    public int requestPlaylist(final String playlistID, final Integer page, final String metaID, final DataRequestListener<? super Playlist> callback) {

        // For the general path, loadDataDirectly is true, so when the ID page has to be fetched
        // the tracks are loaded and cached along with it, ready for the requestTracks lookup that
        // follows.
        return !playlistID.equals(POPULAR_TRACKS_PL) ?

                // General use-cases
                requestReducedPlaylist(playlistID, page, metaID, true, new DataRequestListener<List<String>>() {
                    @Override
                    public void onDataAvailable(List<String> data) {
                        requestTracks(data, new DataRequestListener<List<Track>>() {
                            @Override
                            public void onDataAvailable(List<Track> data) {
                                // The assembled Playlist is built fresh for callback and is not
                                // cached.
                                Playlist pl = new Playlist(playlistID, data);
                                callback.onDataAvailable(pl);
                            }

                            @Override
                            public void onError(HDServerRequestException exception) {
                                callback.onError(exception);
                            }
                        });
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        callback.onError(exception);
                    }
                }) :

                // Populartracks playlist use-case
                abstractRequestWithCache(IDENT_PLAYLIST + playlistID, callback, new Function<String, Playlist>() {
                    // The request key is "PLA" plus POPULAR_TRACKS_PL, and the fetch below stores
                    // the container under that same bare key in mQuadraticCache.
                    @Override
                    public Playlist apply(String data) {
                        // This is special, because the TRACKS, not the IDs are cached for this playlist.
                        ReducedPlaylist<Track> container = requestFromCacheSync("", data, mQuadraticCache);
                        return (container == null || container.getPage(1) == null) ? null : new Playlist("", container.getPage(1));
                    }
                }, new NetworkFunction<String, Playlist>() {
                    @Override
                    public Playlist apply(String data) throws HDServerRequestException {
                        List<Track> popularTracks = APIWrapper.getPopularTracks();

                        PaginationObject<Track> tracksPage = new PaginationObject<>(popularTracks, 1, 1, 0);
                        ReducedPlaylist<Track> container = new ReducedPlaylist<>(data, tracksPage);
                        writeToCacheSync("", container, mQuadraticCache);

                        // The returned Playlist has an empty key, like the one built on a cache
                        // hit.
                        return new Playlist("", popularTracks);
                    }
                });
    }

    /**
     * Returns one page of track IDs. The cache key is "PLA" plus playlistID plus metaID, with
     * nulls skipped; for LIKED_TRACKS_PL with metaID "5" it is "PLARPLP_LIKED_TRACKS5", the same
     * key likeTrack builds for user 5.
     */
    public int requestReducedPlaylist(final String playlistID, final Integer page, final String metaID, final boolean loadDataDirectly, DataRequestListener<List<String>> callback) {
        StringBuilder sb = new StringBuilder(IDENT_PLAYLIST);
        if (playlistID != null)
            sb.append(playlistID);
        if (metaID != null)
            sb.append(metaID);
        return requestWithCachePagination(sb.toString(), page, callback, new NetworkFunction<String, PaginationObject<String>>() {
            @Override
            public PaginationObject<String> apply(String data) throws HDServerRequestException {
                PaginationObject<String> trackIDs = null;
                if (playlistID != null && !playlistID.isEmpty()) {
                    // POPULAR_TRACKS_PL and CHARTS_TRACKS_PL leave trackIDs null here and are
                    // filled by the branches below, which ignore page and return the whole list as
                    // page 1.
                    switch (playlistID) {
                        case POPULAR_TRACKS_PL:
                            break;
                        case CHARTS_TRACKS_PL:
                            break;
                        case NEWEST_TRACKS_PL:
                            trackIDs = APIWrapper.getNewestTracksIDs(page);
                            break;
                        case LIKED_TRACKS_PL:
                            trackIDs = APIWrapper.getUsersLikedTrackIDs(metaID, page);
                            break;
                        case META_ID_LIST:
                            trackIDs = APIWrapper.getMetaTracksIDs(metaID, page);
                            break;
                        default:
                            trackIDs = APIWrapper.getPlaylistsTracksIDs(playlistID, page);
                    }
                }

                if (playlistID.equals(POPULAR_TRACKS_PL)) // This distinction here is because we want to cache the actual tracks, not the IDs for this specific playlist.
                {
                    List<Track> popularTracks = APIWrapper.getPopularTracks();
                    // The API returns a plain list, so a page object numbered 1 is built by hand
                    // and filled with the IDs.
                    trackIDs = new PaginationObject<>(new ArrayList<String>(), 1, 1, 0);
                    for (Track t : popularTracks) {
                        trackIDs.getData().add(t.getKey());
                        writeToCacheSync(IDENT_TRACK, t, mLinearCache);
                    }
                } else if (playlistID.equals(CHARTS_TRACKS_PL)) // This distinction here is because we want to cache the actual tracks, not the IDs for this specific playlist.
                {
                    List<Track> chartsTracks = APIWrapper.getChartsTracks();
                    trackIDs = new PaginationObject<>(new ArrayList<String>(), 1, 1, 0);
                    for (Track t : chartsTracks) {
                        trackIDs.getData().add(t.getKey());
                        writeToCacheSync(IDENT_TRACK, t, mLinearCache);
                    }
                } else {
                    // Only general playlists honour loadDataDirectly; a single getTrackList call
                    // loads every ID on the page.
                    if (loadDataDirectly && trackIDs != null && trackIDs.getData() != null) {
                        List<Track> tracks = APIWrapper.getTrackList(trackIDs.getData());
                        // Save the track data in the cache so other components can load the track info without a second request.
                        if (tracks != null) {
                            for (Track t : tracks)
                                writeToCacheSync(IDENT_TRACK, t, mLinearCache);
                        }
                    }
                }
                return trackIDs;
            }
        }, mQuadraticCache);
    }

    /**
     * Results are paged per query under "SEA" plus the query, so asking for page 2 of "rock" after
     * page 1 fetches only page 2 and adds it to the same container.
     */
    public int searchQuery(final String searchQuery, final int page, DataRequestListener<List<SearchItem>> callback) {
        return requestWithCachePagination(IDENT_SEARCH + searchQuery, page, callback, new NetworkFunction<String, PaginationObject<SearchItem>>() {
            @Override
            public PaginationObject<SearchItem> apply(String data) throws HDServerRequestException {
                return APIWrapper.search(searchQuery, page);
            }
        }, mQuadraticCache);
    }

    /**
     * When logged out, returns without calling callback. The like is sent first, and cache entries
     * change only after the server has accepted it.
     */
    public void likeTrack(final String trackID, DataRequestListener<Void> callback) {
        if (!isLoggedIn())
            return;
        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                // Same key that requestReducedPlaylist uses for LIKED_TRACKS_PL with the current
                // user as metaID.
                ReducedPlaylist<String> likedTracks = requestFromCacheSync(IDENT_PLAYLIST, LIKED_TRACKS_PL + getCurrentUserID(), mQuadraticCache);
                if (likedTracks != null) {
                    Set<Integer> keys = likedTracks.getMap().keySet();
                    if (keys.contains(0)) {
                        List<String> page = likedTracks.getPage(0);
                        // The new like goes to the front of page 0; createSubPages then rebuilds
                        // the numbered pages from it, and the result is stored under the
                        // container's own key.
                        page.add(0, trackID);
                        likedTracks = ReducedPlaylist.createSubPages(likedTracks, likedTracks.getItemsPerPage());
                        writeToCacheSync("", likedTracks, mQuadraticCache);
                    } else {
                        // Page 0 isn't cached, so the cached list is dropped.
                        removeFromCacheSync("", likedTracks.getKey(), mQuadraticCache);
                    }
                }
                // The like count is raised whether or not a liked list was cached, and updateUser
                // then calls callback.
                updateUser(new Function<User, User>() {
                    @Override
                    public User apply(User data) {
                        data.setLikeCount(data.getLikeCount() + 1);
                        return data;
                    }
                }, callback);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(trackID, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.likeTrack(getCurrentUserID(), data, getAPIKey());
                return null;
            }
        }, listener);
    }

    /**
     * Applies update to the current user and caches the result. With a cached user the change is
     * made in place, and callback runs before this method returns. Otherwise the user is fetched
     * first, and callback runs later or receives the fetch error.
     */
    private void updateUser(Function<User, User> update, DataRequestListener<Void> callback) {
        // The cached User is the very object stored in mLinearCache, so update changes it in
        // place, and the write puts it back under "USR" plus its key.
        User cachedUser = requestFromCacheSync(IDENT_USER, getCurrentUserID(), mLinearCache);
        if (cachedUser != null) {
            User updatedUser = update.apply(cachedUser);
            writeToCacheSync(IDENT_USER, updatedUser, mLinearCache);
            callback.onDataAvailable(null);
            return;
        }
        requestUser(getCurrentUserID(), new DataRequestListener<User>() {
            @Override
            public void onDataAvailable(User data) {
                User updatedUser = update.apply(data);
                writeToCacheSync(IDENT_USER, updatedUser, mLinearCache);
                callback.onDataAvailable(null);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * When logged out, returns without calling callback. The follow is sent first and the cache is
     * patched in the listener.
     */
    public void followUser(final String followUserID, DataRequestListener<Void> callback) {
        if (!isLoggedIn())
            return;

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                // The following count is raised only when a followed list is cached; otherwise
                // callback is told of success and the cache is left unchanged.
                ReducedPlaylist<ReducedUser> followedUsers = requestFromCacheSync(IDENT_FOLLOWED_USERS, getCurrentUserID(), mQuadraticCache);
                if (followedUsers != null) {
                    updateList(IDENT_FOLLOWED_USERS, followUserID, followedUsers, callback);

                    updateUser(new Function<User, User>() {
                        @Override
                        public User apply(User data) {
                            data.setFollowingCount(data.getFollowingCount() + 1);
                            return data;
                        }
                    }, callback);
                } else
                    callback.onDataAvailable(null);
                // Runs in both cases above: if the followed user's follower list is cached, the
                // current user is added to it too.
                ReducedPlaylist<ReducedUser> followers = requestFromCacheSync(IDENT_FOLLOWERS, followUserID, mQuadraticCache);
                if (followers != null)
                    updateList(IDENT_FOLLOWERS, getCurrentUserID(), followers, callback);
            }

            // Adds a ReducedUser for userID to page 1 when contains reports it absent. Building it
            // needs the full User, so that user is requested first; the page is written back only
            // when the request succeeds, and errors go to callback.
            private void updateList(final String identifier, final String userID, final ReducedPlaylist<ReducedUser> list, final DataRequestListener<Void> callback) {
                if (list == null || list.getPage(1) == null)
                    return;
                final List<ReducedUser> page = list.getPage(1);
                if (!page.contains(userID)) {
                    requestUser(userID, new DataRequestListener<User>() {
                        @Override
                        public void onDataAvailable(User data) {
                            page.add(new ReducedUser(data.getUserID(), data.getNiceName(), data.getUserSlug()));
                            writeToCacheSync(identifier, list, mQuadraticCache);
                        }

                        @Override
                        public void onError(HDServerRequestException exception) {
                            callback.onError(exception);
                        }
                    });
                }

            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(followUserID, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.followUser(getCurrentUserID(), getAPIKey(), data);
                return null;
            }
        }, listener);

    }

    /**
     * Mirrors followUser but removes IDs instead of adding them; the following count drops only
     * when removeUserFromList reports a removal from the cached list.
     */
    public void unfollowUser(final String unfollowUserID, DataRequestListener<Void> callback) {
        if (!isLoggedIn())
            return;

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                ReducedPlaylist<ReducedUser> followedUsers = requestFromCacheSync(IDENT_FOLLOWED_USERS, getCurrentUserID(), mQuadraticCache);
                if (followedUsers != null) {
                    final List<ReducedUser> followedList = followedUsers.getPage(1);
                    if (followedList != null && ReducedUser.removeUserFromList(unfollowUserID, followedList)) {
                        writeToCacheSync(IDENT_FOLLOWED_USERS, followedUsers, mQuadraticCache);

                        updateUser(new Function<User, User>() {
                            @Override
                            public User apply(User data) {
                                data.setFollowingCount(data.getFollowingCount() - 1);
                                return data;
                            }
                        }, callback);
                    } else
                        callback.onDataAvailable(null);
                } else
                    callback.onDataAvailable(null);

                // If the unfollowed user's follower list is cached, the current user is removed
                // from it; callback is not involved in this step.
                ReducedPlaylist<ReducedUser> followers = requestFromCacheSync(IDENT_FOLLOWERS, unfollowUserID, mQuadraticCache);
                if (followers != null) {
                    final List<ReducedUser> followersList = followers.getPage(1);
                    if (followersList != null && ReducedUser.removeUserFromList(getCurrentUserID(), followersList))
                        writeToCacheSync(IDENT_FOLLOWERS, followers, mQuadraticCache);
                }
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(unfollowUserID, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.unfollowUser(getCurrentUserID(), getAPIKey(), data);
                return null;
            }
        }, listener);
    }

    /**
     * When logged out, returns without calling callback. After the server accepts the edit, the
     * current User is loaded and each non-null argument is copied into it, so null means leave
     * unchanged; userID and token go only to the API.
     */
    public void editUser(final String slug, final String nicename, final String text, final String location, final String email, final String password, final String facebook, final String twitter, final String soundcloud, final String website, final String userID, final String token, DataRequestListener<Void> callback) {
        if (!isLoggedIn())
            return;

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                requestCurrentUser(new DataRequestListener<User>() {
                    @Override
                    public void onDataAvailable(User data) {
                        // A null User leaves both the cache and callback untouched.
                        if (data != null) {
                            if (slug != null)
                                data.setUserSlug(slug);
                            if (nicename != null)
                                data.setNiceName(nicename);
                            if (text != null)
                                data.setInformation(text);
                            if (location != null)
                                data.setLocation(location);
                            if (email != null)
                                data.setEmail(email);
                            if (password != null)
                                data.setPassword(password);
                            if (facebook != null)
                                data.setFacebook(facebook);
                            if (twitter != null)
                                data.setTwitter(twitter);
                            if (soundcloud != null)
                                data.setSoundCloud(soundcloud);
                            if (website != null)
                                data.setWebsite(website);
                            writeToCacheSync(IDENT_USER, data, mLinearCache);
                            callback.onDataAvailable(null);
                        }
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        callback.onError(exception);
                    }
                });
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(null, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.editUser(slug, nicename, text, location, email, password, facebook, twitter, soundcloud, website, userID, token);
                return null;
            }
        }, listener);
    }

    /**
     * Needs no login; the string APIWrapper.registerUser returns goes to callback unchanged, and
     * signUp treats the same value as the new user's ID.
     */
    public void registerUser(final String username, final String email, final String password, DataRequestListener<String> callback) {
        sendData(username, new NetworkFunction<String, String>() {
            @Override
            public String apply(String data) throws HDServerRequestException {
                return APIWrapper.registerUser(username, email, password);
            }
        }, callback);
    }

    /**
     * When logged out, returns without calling callback. Success is not reported: the listener
     * only forwards errors to callback, and no cached data is removed.
     */
    public void delete(final String token, final DataSendListener callback) {
        if (!isLoggedIn())
            return;

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(null, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.deleteUser(getCurrentUserID(), token);
                return null;
            }
        }, listener);
    }

    /**
     * When logged out, returns without calling callback. The cache is patched only after the
     * server accepts the dislike.
     */
    public void dislikeTrack(final String trackID, DataRequestListener<Void> callback) {
        if (!isLoggedIn())
            return;
        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                ReducedPlaylist<String> likedTracks = requestFromCacheSync(IDENT_PLAYLIST, LIKED_TRACKS_PL + getCurrentUserID(), mQuadraticCache);
                // Without a cached liked list, the like count is lowered straight away.
                if (likedTracks == null) {
                    updateUser(new Function<User, User>() {
                        @Override
                        public User apply(User data) {
                            data.setLikeCount(data.getLikeCount() - 1);
                            return data;
                        }
                    }, callback);
                    return;
                }
                Set<Integer> keys = likedTracks.getMap().keySet();
                int removals = 0;
                // A track may sit both in page 0 and in a numbered page; after the second removal
                // the pages are rebuilt with createSubPages and the loop stops. Example: pages
                // {0:[a,b,c], 1:[a,b]} with trackID a give two removals.
                for (int i : keys) {
                    boolean changed = likedTracks.getPage(i).remove(trackID);
                    if (changed){
                        removals++;
                    }
                    if (removals == 2) {
                        ReducedPlaylist.createSubPages(likedTracks, likedTracks.getItemsPerPage());
                        break;
                    }
                }
                // With no removal, callback is never called and the like count stays as it is.
                if (removals != 1 && removals != 2) {
                    // The track wasn't found in the cached list, e.g. if it wasn't liked before.
                    return;
                }
                updateUser(new Function<User, User>() {
                    @Override
                    public User apply(User data) {
                        data.setLikeCount(data.getLikeCount() - 1);
                        return data;
                    }
                }, callback);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(trackID, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.dislikeTrack(getCurrentUserID(), data, getAPIKey());
                return null;
            }
        }, listener);
    }

    /**
     * Unlike likeTrack and followUser, a missing login throws NoUserLoggedInException instead of
     * returning quietly.
     */
    public void uploadUserAvatar(final Bitmap image, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                // Drops the avatar from memory and from disk so the next request downloads the new
                // image; all sizes share the single key "UAV" plus the user ID.
                deleteArtwork(IDENT_USER_AVATAR, getCurrentUserID());
                callback.onDataAvailable(null);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };

        sendData(image, new NetworkFunction<Bitmap, Void>() {
            @Override
            public Void apply(Bitmap data) throws HDServerRequestException {
                APIWrapper.uploadUserAvatar(getCurrentUserID(), getAPIKey(), data);
                return null;
            }
        }, listener);
    }

    /**
     * Same flow as uploadUserAvatar; on success the "UBA" banner entries for the current user are
     * deleted.
     */
    public void uploadProfileCover(final Bitmap image, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                deleteArtwork(IDENT_USER_BANNER, getCurrentUserID());
                callback.onDataAvailable(null);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };

        sendData(image, new NetworkFunction<Bitmap, Void>() {
            @Override
            public Void apply(Bitmap data) throws HDServerRequestException {
                APIWrapper.uploadProfileCover(getCurrentUserID(), getAPIKey(), data);
                return null;
            }
        }, listener);
    }

    /**
     * Same flow as uploadUserAvatar; on success the "PAR" artwork entries for playlistID are
     * deleted.
     */
    public void uploadPlaylistCover(final String playlistID, final Bitmap image, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                deleteArtwork(IDENT_PLAYLIST_ARTWORK, playlistID);
                callback.onDataAvailable(null);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };

        sendData(image, new NetworkFunction<Bitmap, Void>() {
            @Override
            public Void apply(Bitmap data) throws HDServerRequestException {
                APIWrapper.uploadPlaylistCover(getCurrentUserID(), playlistID, getAPIKey(), data);
                return null;
            }
        }, listener);
    }

    public void likePlaylist(final String playlistID, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                ReducedPlaylist<String> likedPlaylists = requestFromCacheSync(IDENT_LIKED_PLAYLIST, getCurrentUserID(), mQuadraticCache);
                if (likedPlaylists != null && likedPlaylists.getPage(1) != null) {
                    // The page list is changed inside the cached container object, which LruCache
                    // holds by reference, so no write-back is needed; without a cached page 1 only
                    // the server state changes.
                    likedPlaylists.getPage(1).add(0, playlistID);
                }
                callback.onDataAvailable(null);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };

        sendData(playlistID, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.likePlaylist(getCurrentUserID(), data, getAPIKey());
                return null;
            }
        }, listener);
    }

    public void dislikePlaylist(final String playlistID, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }

        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {

                ReducedPlaylist<String> likedPlaylists = requestFromCacheSync(IDENT_LIKED_PLAYLIST, getCurrentUserID(), mQuadraticCache);
                // Without a cached page 1, callback is not called.
                if (likedPlaylists == null || likedPlaylists.getPage(1) == null)
                    return;
                List<String> playlistIDs = likedPlaylists.getPage(1);
                int offCount = 0;
                // Removes matches from page 1. Example: page [p, x] with playlistID p removes
                // index 0, steps i back to 0 and lowers the bound to 0, leaving [x].
                for (int i = 0; i < playlistIDs.size() - offCount; i++) {
                    if (playlistIDs.get(i).equals(playlistID)) {
                        playlistIDs.remove(i);
                        offCount++;
                        i--;
                    }
                }

                // Stored under the container's own key.
                writeToCacheSync("", likedPlaylists, mQuadraticCache);
                callback.onDataAvailable(null);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };

        sendData(playlistID, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.dislikePlaylist(getCurrentUserID(), data, getAPIKey());
                return null;
            }
        }, listener);
    }

    /**
     * Throws when logged out. The server returns the new Playlist, which is prepended to the
     * cached created list and cached itself before the user's playlist count is raised.
     */
    public void createPlaylist(final String playlistTitle, final DataRequestListener<Playlist> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }

        DataRequestListener<Playlist> listener = new DataRequestListener<Playlist>() {
            @Override
            public void onDataAvailable(final Playlist data) {
                final ReducedPlaylist<String> createdPlaylists = requestFromCacheSync(IDENT_CREATED, getCurrentUserID(), mQuadraticCache);
                if (createdPlaylists != null && createdPlaylists.getPage(1) != null) {
                    createdPlaylists.getPage(1).add(0, data.getKey());
                    writeToCacheSync("", createdPlaylists, mQuadraticCache);
                }
                if (data != null)
                    writeToCacheSync(IDENT_PLAYLIST, data, mLinearCache);
                // callback gets the new Playlist rather than the Void that updateUser reports, and
                // errors from loading the user are forwarded to it instead.
                updateUser(new Function<User, User>() {
                    @Override
                    public User apply(User data) {
                        data.setPlaylistCount(data.getPlaylistCount() + 1);
                        return data;
                    }
                }, new DataRequestListener<Void>() {
                    @Override
                    public void onDataAvailable(Void ignored) {
                        callback.onDataAvailable(data);
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        callback.onError(exception);
                    }
                });
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };

        sendData(playlistTitle, new NetworkFunction<String, Playlist>() {
            @Override
            public Playlist apply(String data) throws HDServerRequestException {
                return APIWrapper.createPlaylist(playlistTitle, getCurrentUserID(), getAPIKey());
            }
        }, listener);

    }

    /**
     * Starts a {@link CachedNetworkAsyncTask} for the given key with the given cache and network functions
     * and delivers the result to the {@param callback}.
     *
     * @param <S>                         The type of the key.
     * @param <T>                         The type of the data delivered to the {@param callback}.
     * @param cacheID                     The key of the requested data.
     * @param callback                    The listener which receives the data or the error.
     * @param requestFromFirstLevelCache  Reads the data from the first level cache.
     * @param writeToFirstLevelCache      Writes the data to the first level cache.
     * @param requestFromSecondLevelCache Reads the data from the second level cache, may be null.
     * @param writeToSecondLevelCache     Writes the data to the second level cache, may be null.
     * @param networkFetch                Fetches the data from the API.
     * @return The ID of the started task, or 0 when the first level cache served the data.
     */
    private <S, T> int abstractRequestWithCache(S cacheID, final DataRequestListener<? super T> callback, Function<S, T> requestFromFirstLevelCache, CachingFunction<T, Void> writeToFirstLevelCache, Function<S, T> requestFromSecondLevelCache, CachingFunction<T, Void> writeToSecondLevelCache, NetworkFunction<S, ? extends T> networkFetch) {
        // The ID is taken before construction; if the new task is already cancelled, it is neither
        // executed nor registered and that ID goes unused. A started task is registered after it
        // has been handed to the executor.
        mTaskIDCounter++;
        CachedNetworkAsyncTask<S, T> task = new CachedNetworkAsyncTask<>(mTaskIDCounter, cacheID, requestFromFirstLevelCache, writeToFirstLevelCache, requestFromSecondLevelCache, writeToSecondLevelCache, networkFetch, callback, this);
        if (!task.isCancelled())
            task.executeOnExecutor(mDataExecutor, cacheID);
        else
            return 0;

        mPendingTasks.put(mTaskIDCounter, task);
        return mTaskIDCounter;
    }

    /**
     * Same flow as abstractRequestWithCache, for a list of keys run by
     * CachedNetworkAsyncTaskMultiple.
     */
    private <S, T extends Cachable> int abstractRequestWithCacheMultiple(List<S> key, DataRequestListener<? super List<T>> callback, Function<Collection<S>, List<T>> requestFromFirstLevelCache, CachingFunction<List<T>, Void> writeToFirstLevelCache, Function<Collection<S>, List<T>> requestFromSecondLevelCache, CachingFunction<List<T>, Void> writeToSecondLevelCache, NetworkFunction<Collection<S>, ? extends List<T>> networkFetch) {
        mTaskIDCounter++;
        CachedNetworkAsyncTaskMultiple<S, T> task = new CachedNetworkAsyncTaskMultiple<>(mTaskIDCounter, key, requestFromFirstLevelCache, writeToFirstLevelCache, requestFromSecondLevelCache, writeToSecondLevelCache, networkFetch, callback, this);
        if (!task.isCancelled())
            task.executeOnExecutor(mDataExecutor, key);
        else
            return 0;
        mPendingTasks.put(mTaskIDCounter, task);
        return mTaskIDCounter;
    }

    private <S, T> int abstractRequestWithCacheCombined(List<S> key, DataRequestListener<? super List<T>> callback, Function<List<S>, List<T>> requestCache, NetworkFunction<List<S>, ? extends List<T>> networkFetch) {
        // Serves the list from the cache only if an entry came back for every key, otherwise fetches the whole list.
        List<T> cached = requestCache.apply(key);
        // Example: 3 keys with 2 cached entries fail the size check, and all 3 keys are requested
        // again.
        if (cached != null && cached.size() == key.size()) {
            if (callback != null)
                callback.onDataAvailable(cached);
            return 0;
        }
        return requestData(key, networkFetch, callback, mDataExecutor);
    }

    /**
     * The lookup runs on the calling thread before any task exists, so a hit calls callback
     * synchronously. A miss starts a tracked network task whose result this method does not cache;
     * fetch functions that need caching write it themselves.
     */
    private <S, T> int abstractRequestWithCache(S cacheID, final DataRequestListener<? super T> callback, Function<S, T> requestCache, NetworkFunction<S, ? extends T> networkFetch) {
        T cached = requestCache.apply(cacheID);
        if (cached != null) {
            if (callback != null) {
                callback.onDataAvailable(cached);
            }
            return 0; // Indicates that no background task has been started.
        }
        return requestData(cacheID, networkFetch, callback, mDataExecutor);
    }

    /**
     * Builds a two-level image lookup: cacheBundle in memory, then DiskLruCache. Disk entries are
     * keyed by String.valueOf(key.hashCode()), which deleteArtwork rebuilds the same way from
     * identifier plus key.
     */
    private <T extends CacheableBitmap> int requestArtworkWithCache(final String key, final int width, final int height, DataRequestListener<CacheableBitmap> callback, final LruCache<String, Cachable> cacheBundle, final NetworkFunction<String, ? extends T> fetch) {
        return abstractRequestWithCache(key, callback, new Function<String, CacheableBitmap>() {
            @Override
            public CacheableBitmap apply(String data) {
                CacheableBitmap bmp;
                T cached = requestFromCacheSync("", key, cacheBundle);
                if (cached == null || cached.getData() == null)
                    return null;
                Bitmap bitmap = cached.getData();
                boolean imageSizedCorrectly = false;
                bmp = cached;
                // Only a bitmap strictly larger than requested in both dimensions is scaled down
                // and returned as a hit. Example: a cached 400x400 with 200x200 requested is
                // resized to 200x200; a cached 200x200, or any request with a 0 dimension, is
                // handed straight to callback and the lookup reports a miss.
                if (width > 0 && cached.getData().getWidth() > width && height > 0 && cached.getData().getHeight() > height) {

                    bitmap = ImageUtils.resizeBitmap(bitmap, width, height);
                    // The resized copy is a new CacheableBitmap under the same key, and the
                    // full-size entry in the cache is left untouched.
                    bmp = new CacheableBitmap(cached.getKey(), bitmap);
                    imageSizedCorrectly = true;

                }
                if (!imageSizedCorrectly) {
                    if (callback != null)
                        callback.onDataAvailable(bmp);
                    bmp = null;
                }
                return bmp;

            }
        }, new CachingFunction<CacheableBitmap, Void>() {
            @Override
            public Void apply(CacheableBitmap data) {
                // Written to memory under the bitmap's own key, with no prefix.
                writeToCacheSync("", data, cacheBundle);
                return null;
            }
        }, new Function<String, CacheableBitmap>() {
            @Override
            public CacheableBitmap apply(String data) {
                // Waits for the constructor's background open; wait releases mDiskCacheLock, and a
                // swallowed InterruptedException keeps the loop waiting.
                synchronized (mDiskCacheLock) {
                    if (!mUseDiskCache)
                        return null;
                    while (mDiskCacheStarting) {
                        try {
                            mDiskCacheLock.wait();
                        } catch (InterruptedException ignore) {
                        }
                    }
                    if (mDiskCache != null) {
                        CacheableBitmap fileObject = null;
                        try {
                            // The disk key is the decimal hash of the full key, matching the
                            // writer below; a read or deserialization error is printed and treated
                            // as a miss.
                            DiskLruCache.Snapshot snapshot = mDiskCache.get(String.valueOf(data.hashCode()));
                            if (snapshot != null) {
                                ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
                                fileObject = (CacheableBitmap) in.readObject();
                                in.close();
                                snapshot.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (fileObject != null && fileObject.getData() != null) {
                            Bitmap bmp;
                            boolean imageSizedCorrectly = false;
                            // Here the bound is >=, so a stored 300x300 serves a 300x300 request,
                            // while a 0 dimension gives a miss. A hit is copied into memory under
                            // key minus as many trailing characters as the bitmap's own key has,
                            // plus that key, which equals key when the bitmap's key ends it.
                            if (width > 0 && fileObject.getData().getWidth() >= width && height > 0 && fileObject.getData().getHeight() >= height) {
                                bmp = ImageUtils.resizeBitmap(fileObject.getData(), width, height);
                                fileObject = new CacheableBitmap(fileObject.getKey(), bmp);
                                imageSizedCorrectly = true;
                            }
                            if (imageSizedCorrectly)
                                writeToCacheSync(key.substring(0, key.length() - fileObject.getKey().length()), fileObject, getImageCache());
                            else fileObject = null;
                        } else fileObject = null;
                        return fileObject;
                    }
                    return null;
                }
            }
        }, new CachingFunction<CacheableBitmap, Void>() {
            @Override
            public Void apply(CacheableBitmap data) {
                // Bitmaps without data are not written to disk.
                if (data == null || data.getData() == null)
                    return null;

                synchronized (mDiskCacheLock) {
                    if (mUseDiskCache && mDiskCache != null) {
                        try {
                            // DiskLruCache.edit returns null while another edit of the same entry
                            // is open, and then nothing is written.
                            DiskLruCache.Editor editor = mDiskCache.edit(String.valueOf(key.hashCode()));
                            if (editor != null) {
                                ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream(0));
                                out.writeObject(data);
                                out.close();
                                editor.commit();
                                // Pairs with registerReferenceUse in the network fetch below, once
                                // the bitmap has been committed to disk.
                                data.removeReferenceUse();
                            }
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
                return null;
            }
        }, new NetworkFunction<String, CacheableBitmap>() {

            @Override
            public CacheableBitmap apply(String key) throws HDServerRequestException {
                T fetched = null;
                try {
                    // While image caching is paused, the fetch polls every 10 ms; an interrupt,
                    // whether found after a sleep or thrown by it, ends the fetch with null.
                    while (isImageCachingPaused()) {
                        Thread.sleep(10);
                        if (Thread.interrupted())
                            return null;
                    }
                    fetched = fetch.apply(key);
                } catch (InterruptedException e) {
                    return fetched;
                }
                // The download goes into memory right away; writing it to disk is the job of the
                // second-level CachingFunction above.
                if (fetched != null)
                    fetched.registerReferenceUse();
                if (fetched.getData() != null)
                    writeToCacheSync("", fetched, cacheBundle); // Fill the image cache with the items
                else Log.e(TAG, "APIWrapper sent null image for id '" + fetched.getKey() + "'");
                return fetched;
            }
        });
    }

    /**
     * Every cache read and write in this class goes through these helpers, which lock on this
     * Cache. The key is identifier plus key, and the unchecked cast means a stored object of
     * another type fails with ClassCastException where the result is assigned.
     */
    private <T extends Cachable> T removeFromCacheSync(final String identifier, final String key, final LruCache<String, Cachable> cache) {
        synchronized (this) {
            return (T) cache.remove(identifier + key);
        }
    }

    /**
     * Returns null on a miss; LruCache.get also marks the entry as most recently used.
     */
    private <T extends Cachable> T requestFromCacheSync(final String identifier, final String key, final LruCache<String, Cachable> cache) {
        synchronized (this) {
            return (T) cache.get(identifier + key);
        }
    }

    /**
     * Stores the object under identifier plus its own key and returns the value it replaced, or
     * null if there was none; a null object is ignored.
     */
    private <T extends Cachable> T writeToCacheSync(final String identifier, final T object, final LruCache<String, Cachable> cache) {
        synchronized (this) {
            return object == null ? null : (T) cache.put(identifier + object.getKey(), object);
        }
    }

    /**
     * Null entries are skipped, so the returned list of replaced values can be shorter than
     * objects, and it holds null for each key that had no earlier value.
     */
    private <T extends Cachable> List<T> writeToCacheSyncMultiple(final String identifier, final List<T> objects, final LruCache<String, Cachable> cache) {
        synchronized (this) {
            List placedObjects;
            if (objects == null)
                placedObjects = null;
            else {
                placedObjects = new ArrayList<>(objects.size());
                for (T object : objects)
                    if (object != null)
                        //noinspection unchecked
                        placedObjects.add((T) cache.put(identifier + object.getKey(), object));
            }
            return placedObjects;
        }
    }

    /**
     * Registers the task before executing it; the task gets this Cache as its Consumer and runs on
     * the given executor with data as its parameter.
     */
    private <K, T> int requestData(K data, final NetworkFunction<? super K, ? extends T> function, DataRequestListener<? super T> callback, Executor executor) {
        mTaskIDCounter++;
        NetworkAsyncTask<K, T> task = new NetworkAsyncTask<>(mTaskIDCounter, function, callback, this);
        mPendingTasks.put(mTaskIDCounter, task);
        task.executeOnExecutor(executor, data);
        return mTaskIDCounter;
    }

    /**
     * After the server accepts the edit, the ID container under "PLA" plus playlistId, the key
     * requestReducedPlaylist uses when metaID is null, gets trackIds as its new page 0 and its
     * numbered pages rebuilt.
     */
    public void editPlaylist(final String playlistId, final String newPlaylistTitle, final LinkedList<String> trackIds, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }
        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                ReducedPlaylist<String> container = requestFromCacheSync(IDENT_PLAYLIST, playlistId, mQuadraticCache);
                if (container != null) {
                    container.addPage(new PaginationObject<>(trackIds, 0, 0, container.getItemsPerPage()), true);
                    container = ReducedPlaylist.createSubPages(container, container.getItemsPerPage());
                    writeToCacheSync("", container, mQuadraticCache);
                }
                requestPlaylistInformation(playlistId, new DataRequestListener<Playlist>() {
                    @Override
                    public void onDataAvailable(Playlist data) {
                        data.setTitle(newPlaylistTitle);
                        data.setAPITrackCount(trackIds.size());
                        // These changes reach the cache because this Playlist is the object held
                        // in mLinearCache, either found there or written by the fetch in
                        // requestPlaylistInformation.
                        callback.onDataAvailable(null);
                    }

                    @Override
                    public void onError(HDServerRequestException exception) {
                        callback.onError(exception);
                    }
                });
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(null, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.editPlaylist(playlistId, newPlaylistTitle, trackIds, getAPIKey());
                return null;
            }
        }, listener);
    }

    /**
     * Removes the ID from the cached created list and lowers the user's playlist count; the
     * playlist's own cache entries are left in place.
     */
    public void deletePlaylist(final String playlistID, final String token, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }
        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                ReducedPlaylist<String> createdPlaylists = requestFromCacheSync(IDENT_CREATED, getCurrentUserID(), mQuadraticCache);
                if (createdPlaylists != null && createdPlaylists.getPage(1) != null) {
                    createdPlaylists.getPage(1).remove(playlistID);
                    writeToCacheSync("", createdPlaylists, mQuadraticCache);
                }
                updateUser(new Function<User, User>() {
                    @Override
                    public User apply(User data) {
                        data.setPlaylistCount(data.getPlaylistCount() - 1);
                        return data;
                    }
                }, callback);
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(null, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.deletePlaylist(playlistID, token);
                return null;
            }
        }, listener);
    }

    public void addTrackToPlaylist(final String playlistId, final String trackId, final String token, DataRequestListener<Void> callback) {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }
        DataRequestListener<Void> listener = new DataRequestListener<Void>() {
            @Override
            public void onDataAvailable(Void data) {
                // Prefers page 0 and rebuilds the numbered pages from it; with only page 1 cached,
                // the track is prepended there. callback runs before the cached Playlist's track
                // count is raised, and the count rises only when a cached page changed.
                ReducedPlaylist<String> container = requestFromCacheSync(IDENT_PLAYLIST, playlistId, mQuadraticCache);
                boolean addedOne = false;
                if (container != null && container.getPage(0) != null) {
                    container.getPage(0).add(0, trackId);
                    addedOne = true;
                    container = ReducedPlaylist.createSubPages(container, container.getItemsPerPage());
                    writeToCacheSync("", container, mQuadraticCache);
                } else if (container != null && container.getPage(1) != null) {
                    container.getPage(1).add(0, trackId);
                    addedOne = true;
                    writeToCacheSync("", container, mQuadraticCache);
                }
                callback.onDataAvailable(null);
                if (addedOne) {
                    Playlist playlist = requestFromCacheSync(IDENT_PLAYLIST, playlistId, mLinearCache);
                    if (playlist != null)
                        playlist.setAPITrackCount(playlist.getAPITrackCount() + 1);
                }
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.onError(exception);
            }
        };
        sendData(null, new NetworkFunction<String, Void>() {
            @Override
            public Void apply(String data) throws HDServerRequestException {
                APIWrapper.addTrackToPlaylist(playlistId, trackId, token);
                return null;
            }
        }, listener);
    }

    /**
     * Starts the task with AsyncTask.execute, which uses the serial executor, so sends run one
     * after another and apart from the request pool. The task gets ID 0 and no Consumer and is
     * never put in mPendingTasks, so cancelTask and initialize cannot stop it.
     */
    private <K, T> void sendData(K data, final NetworkFunction<? super K, T> function, DataRequestListener<T> callback) {
        NetworkAsyncTask<K, T> task = new NetworkAsyncTask<>(0, function, callback, null);
        task.execute(data);
    }

    /**
     * A hit needs the requested page in the container stored under the bare playlistID; in that
     * case callback runs synchronously and 0 is returned.
     */
    private <T> int requestWithCachePagination(final String playlistID, final Integer page, final DataRequestListener<List<T>> callback, final NetworkFunction<String, PaginationObject<T>> fetch, final LruCache<String, Cachable> cache) {
        final ReducedPlaylist<T> cached = requestFromCacheSync("", playlistID, cache);
        if (cached != null && cached.hasPage(page)) {
            if (callback != null)
                callback.onDataAvailable(cached.getPage(page));
            return 0;
        }
        NetworkFunction<String, List<T>> fetchAndCache = new NetworkFunction<String, List<T>>() {
            @Override
            public List<T> apply(String data) throws HDServerRequestException {
                // The fetched page is added to the container read at call time, or to a new one,
                // so earlier pages stay cached. Example: with page 1 cached and page 2 requested,
                // the stored container then holds pages 1 and 2.
                PaginationObject<T> fetchedPage = fetch.apply(data);
                ReducedPlaylist<T> list;
                if (cached == null)
                    list = new ReducedPlaylist<>(playlistID);
                else
                    list = cached;
                list.addPage(fetchedPage, true);
                writeToCacheSync("", list, cache);
                return fetchedPage.getData();

            }
        };
        return requestData(playlistID, fetchAndCache, callback, mDataExecutor);
    }

    /**
     * Throws when already logged in. On success the API key and user ID are stored, the state
     * becomes logged in, and the current user is requested without a listener so it is loaded into
     * the cache before callback is told; a null LoginData counts as failure.
     */
    public void login(Credentials credentials, final LogInRequestListener callback) {
        if (isLoggedIn()) {
            throw new AlreadyLoggedInException();
        }
        requestData(credentials, new NetworkFunction<Credentials, LoginData>() {
            @Override
            public LoginData apply(Credentials data) throws HDServerRequestException {
                return APIWrapper.login(data.getUsername(), data.getPassword());
            }
        }, new DataRequestListener<LoginData>() {
            @Override
            public void onDataAvailable(LoginData data) {
                if (data != null) {
                    Log.d(TAG, "User ID: " + data.getUserID());
                    mAPIKey = data.getAPIKey();
                    mCurrentUserID = data.getUserID();
                    setLoggedIn(true);
                    requestCurrentUser(null);
                    Log.d(TAG, "UserID: " + mCurrentUserID);
                    callback.loginSuccessful();
                } else
                    callback.loginFailure(new HDServerRequestException("LoginData was null", false, true));
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.loginFailure(exception);
            }
        }, mDataExecutor);
    }

    /**
     * Same success and failure handling as login, but the Facebook fields are sent instead of
     * credentials.
     */
    public void facebookLogin(final String id, final String name, final String email, final String token, final LogInRequestListener callback) {
        if (isLoggedIn()) {
            throw new AlreadyLoggedInException();
        }
        requestData(id, new NetworkFunction<String, LoginData>() {
            @Override
            public LoginData apply(String data) throws HDServerRequestException {
                return APIWrapper.facebookLogin(id, name, email, token);
            }
        }, new DataRequestListener<LoginData>() {
            @Override
            public void onDataAvailable(LoginData data) {
                if (data != null) {
                    Log.d(TAG, "User ID: " + data.getUserID());
                    mAPIKey = data.getAPIKey();
                    mCurrentUserID = data.getUserID();
                    setLoggedIn(true);
                    requestCurrentUser(null);
                    Log.d(TAG, "UserID: " + mCurrentUserID);
                    callback.loginSuccessful();
                } else
                    callback.loginFailure(new HDServerRequestException("LoginData was null", false, true));
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.loginFailure(exception);
            }
        }, mDataExecutor);
    }

    /**
     * Allowed only while logged out; the Boolean returned by the API goes to callback.
     */
    public void resetPassword(final String email, DataRequestListener<Boolean> callback) {
        if (isLoggedIn()) {
            throw new AlreadyLoggedInException();
        }

        requestData(email, new NetworkFunction<String, Boolean>() {

            @Override
            public Boolean apply(String data) throws HDServerRequestException {
                return APIWrapper.resetPassword(email);
            }
        }, callback, mDataExecutor);
    }

    /**
     * Does not log in: a non-null ID from registration reports success, and a null ID reports
     * failure.
     */
    public void signUp(Credentials credentials, final SignUpRequestListener callback) {
        requestData(credentials, new NetworkFunction<Credentials, String>() {
            @Override
            public String apply(Credentials data) throws HDServerRequestException {
                return APIWrapper.registerUser(data.getUsername(), data.getEmail(), data.getPassword());
            }
        }, new DataRequestListener<String>() {

            @Override
            public void onDataAvailable(String data) {
                if (data != null) {
                    Log.d(TAG, "User registered with id: " + data);
                    callback.SignUpSuccessful();
                } else
                    callback.SignUpFailure(new HDServerRequestException("Responded user id was null", false, true));
            }

            @Override
            public void onError(HDServerRequestException exception) {
                callback.SignUpFailure(exception);
            }

        }, mDataExecutor);
    }

    /**
     * Only clears the logged-in flag; the API key, user ID, cached data and running tasks all
     * stay.
     */
    public void logout() {
        if (!isLoggedIn()) {
            throw new NoUserLoggedInException();
        }
        setLoggedIn(false);
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    private void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    /**
     * Cancels the tracked tasks and sets the counter to 1, so the next ID handed out is 2.
     */
    public void initialize() {
        cancelAll(true);
        mTaskIDCounter = 1;
    }

    /**
     * Unknown IDs, including 0, return false. The task is dropped from mPendingTasks and removed
     * from the data executor's queue if it is still there; force is passed to AsyncTask.cancel as
     * mayInterruptIfRunning.
     */
    public boolean cancelTask(int id, boolean force) {
        if (!mPendingTasks.containsKey(id))
            return false;

        NetworkAsyncTask task = mPendingTasks.remove(id);
        if (mDataExecutor.getQueue().remove(task))
            Log.d(TAG, "Task: " + id + " was removed from the cache.");
        return task.cancel(force);
    }

    private boolean cancelAll(boolean force) {
        boolean everythingClosed = true;
        // The IDs are copied first because cancelTask removes entries from mPendingTasks, which
        // would break iteration over its key set. The result is true only when each cancel
        // returned true.
        Integer[] ids = mPendingTasks.keySet().toArray(new Integer[mPendingTasks.size()]);
        for (int i = 0; i < ids.length; i++) {
            everythingClosed &= cancelTask(ids[i], force);
        }
        mPendingTasks.clear();
        return everythingClosed;
    }

    /**
     * Called with a task's ID by tasks that were given this Cache; removing an ID that is no
     * longer present does nothing.
     */
    @Override
    public void consume(Integer data) {
        mPendingTasks.remove(data);
    }

    /**
     * Builds an identifier that requestPlaylistList understands: user 17 gives "CRT17".
     */
    public String createUsersCreatedPlaylistIdentifier(String userID) {
        return IDENT_CREATED + userID;
    }

    public String createUsersLikedPlaylistIdentifier(String userID) {
        return IDENT_LIKED_PLAYLIST + userID;
    }

    /**
     * "STA" plus the page number; requestPlaylistList parses the page back with Integer.valueOf,
     * so page 3 gives "STA3".
     */
    public String createStaffPlaylistsIdentifier(int page) {
        return IDENT_STAFF + page;
    }

    /**
     * Evicts "USR" plus the current ID so the next requestUser fetches again; does nothing when
     * logged out.
     */
    public void deleteCurrentUser() {
        if (isLoggedIn())
            removeFromCacheSync(IDENT_USER, getCurrentUserID(), mLinearCache);
    }

    /**
     * Removes a list container stored under the bare identifier, such as one created by
     * requestPlaylistList.
     */
    public void deletePlaylistList(String identifier) {
        removeFromCacheSync("", identifier, mQuadraticCache);
    }

    /**
     * Removes identifier plus key from memory, and from disk the entry hashed from the same
     * string, matching the keys requestArtworkWithCache uses. If the disk cache has not opened,
     * only memory is cleared.
     */
    private void deleteArtwork(String identifier, String key) {
        removeFromCacheSync(identifier, key, mImageCache);
        try {
            String code = String.valueOf((identifier + key).hashCode());
            if (mDiskCache != null)
                mDiskCache.remove(code);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a factory whose threads are created with the given priority.
     */
    private static ThreadFactory createThreadFactory(final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setPriority(priority);
                return thread;
            }
        };
    }

    public boolean isImageCachingPaused() {
        return mImageCachingPaused;
    }

    /**
     * Affects only image downloads that have not yet started their fetch; they wait until this is
     * set back to false or until they are interrupted.
     */
    public void setImageCachingPaused(boolean paused) {
        this.mImageCachingPaused = paused;
    }
}
