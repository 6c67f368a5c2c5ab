/*
 * Exercises the Cache the way screens use it, against a music-service stub: login and sign-up,
 * paged track lists, search, playlist editing, likes, follows, artwork, queued events and repeat
 * requests. Results arrive through callbacks. Most calls hand in an Await.Result and read it with
 * get, while login and sign-up use small arrays as holders and wait with Await.until. After a
 * write, a test often reads back through a second Cache from newCache, which replaces the static
 * InformationPasser.Manager. The test then puts mCache back before its next write.
 */
package com.nornelix.main.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nornelix.main.Await;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.cache.cacheobjects.CacheableBitmap;
import com.nornelix.main.callbacks.LogInRequestListener;
import com.nornelix.main.callbacks.SignUpRequestListener;
import com.nornelix.main.dataobjects.Credentials;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.dataobjects.SearchItem;
import com.nornelix.main.dataobjects.events.PlayTrackEvent;
import com.nornelix.main.exception.APIException;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import musicstub.MusicServiceStub;
import com.nornelix.main.AppHost;

/**
 * The data layer as the screens call it, against the music-service stub.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    private Cache mCache;

    @Before
    public void setUp() {
        AppHost.prepare();
        mCache = newCache();
    }

    private static Cache newCache() {
        Cache cache = new Cache(RuntimeEnvironment.getApplication(), null);
        // Each new Cache becomes the shared static, so the last one built is the one other code
        // reaches through InformationPasser.Manager.
        InformationPasser.Manager = cache;
        return cache;
    }

    /** Logs in and returns null, or returns the failure. */
    private static HDServerRequestException login(Cache cache, String email, String password) {
        // One-element arrays act as mutable locals, which the anonymous listener could not
        // otherwise assign.
        final HDServerRequestException[] failure = new HDServerRequestException[1];
        final boolean[] done = new boolean[1];
        cache.login(new Credentials(email, password), new LogInRequestListener() {
            @Override
            public void loginSuccessful() {
                done[0] = true;
            }

            @Override
            public void loginFailure(HDServerRequestException e) {
                failure[0] = e;
                // done is also set on failure, so the wait ends either way and the caller tells
                // the cases apart by the returned value.
                done[0] = true;
            }
        });
        Await.until("login", () -> done[0]);
        return failure[0];
    }

    private static List<String> ids(Cache cache, String list, Integer page, String metaId) {
        Await.Result<List<String>> ids = new Await.Result<>();
        // Asks for the id list only, on the given page; metaId is the user id for user-specific
        // lists, as with the liked list below.
        cache.requestReducedPlaylist(list, page, metaId, false, ids);
        return ids.get();
    }

    @Test
    public void loginGivesASessionAndAWrongPasswordGives7042() {
        HDServerRequestException wrong = login(mCache, "anna@example.com", "not-her-password");
        // A wrong password fails with APIException code 7042 and leaves the Cache logged out.
        assertTrue(wrong instanceof APIException);
        assertEquals("7042", ((APIException) wrong).getApiErrorCode());
        assertFalse(mCache.isLoggedIn());

        assertEquals(null, login(mCache, "anna@example.com", "secret123"));
        assertTrue(mCache.isLoggedIn());
        // The first account is user "1", and the API key must be non-empty after a successful
        // login.
        assertEquals("1", mCache.getCurrentUserID());
        assertFalse(mCache.getAPIKey().isEmpty());
    }

    @Test
    public void aNewAccountSignsUpAndLogsIn() {
        // nanoTime makes the account name differ between runs.
        String name = "Dana" + System.nanoTime();
        // Index 1 marks that a callback arrived and index 0 that it was the success one; the wait
        // uses 1 and the assertion uses 0.
        final boolean[] signedUp = new boolean[2];
        mCache.signUp(new Credentials(name, name + "@example.com", "password1"), new SignUpRequestListener() {
            @Override
            public void SignUpSuccessful() {
                signedUp[0] = signedUp[1] = true;
            }

            @Override
            public void SignUpFailure(HDServerRequestException e) {
                signedUp[1] = true;
            }
        });
        Await.until("sign up", () -> signedUp[1]);
        assertTrue(signedUp[0]);

        assertEquals(null, login(mCache, name + "@example.com", "password1"));
        Await.Result<com.nornelix.main.dataobjects.User> user = new Await.Result<>();
        mCache.requestCurrentUser(user);
        // The signed-up name comes back as the user's nice name after logging in with the new
        // email.
        assertEquals(name, user.get().getNiceName());
    }

    @Test
    public void newestTracksPageOnThenTwo() {
        List<String> first = ids(mCache, Cache.NEWEST_TRACKS_PL, 1, null);
        List<String> second = ids(mCache, Cache.NEWEST_TRACKS_PL, 2, null);
        assertEquals(20, first.size());
        assertFalse(second.isEmpty());
        // removeAll returns true only if something was removed, so false proves the two pages
        // share no id.
        assertFalse(new ArrayList<>(first).removeAll(second));

        Await.Result<Playlist> tracks = new Await.Result<>();
        mCache.requestPlaylist(Cache.NEWEST_TRACKS_PL, 1, null, tracks);
        // The full playlist for page 1 starts with the same track as the id list, so both calls
        // see the same order.
        assertEquals(first.get(0), tracks.get().get(0).getKey());
    }

    @Test
    public void searchPagesAndAnEmptyResult() {
        Await.Result<List<SearchItem>> first = new Await.Result<>();
        mCache.searchQuery("e", 1, first);
        Await.Result<List<SearchItem>> second = new Await.Result<>();
        mCache.searchQuery("e", 2, second);
        assertEquals(20, first.get().size());
        assertFalse(second.get().isEmpty());
        // Id and type are joined so that items differing only in type still count as different.
        assertNotEquals(first.get().get(0).getId() + first.get().get(0).getType(),
                second.get().get(0).getId() + second.get().get(0).getType());

        Await.Result<List<SearchItem>> none = new Await.Result<>();
        mCache.searchQuery("qqzzxx", 1, none);
        // A query that matches nothing yields an empty list rather than a failure.
        assertTrue(none.get().isEmpty());
    }

    @Test
    public void aPlaylistIsCreatedFilledRenamedReorderedAndDeleted() {
        assertEquals(null, login(mCache, "anna@example.com", "secret123"));
        Await.Result<Playlist> created = new Await.Result<>();
        mCache.createPlaylist("Road Trip", created);
        // The new playlist's key is its id for all later calls.
        String id = created.get().getKey();

        for (String track : Arrays.asList("1001", "1002")) {
            Await.Result<Void> added = new Await.Result<>();
            mCache.addTrackToPlaylist(id, track, mCache.getAPIKey(), added);
            // Each add is waited on before the next, so the tracks go in as 1001 then 1002.
            added.get();
        }
        Await.Result<Void> edited = new Await.Result<>();
        // One edit both renames the playlist and reverses its order.
        mCache.editPlaylist(id, "Road Trip II", new LinkedList<>(Arrays.asList("1002", "1001")), edited);
        edited.get();

        // A new Cache holds no copy of the playlist, so the title and order below are what the
        // service stored.
        Cache fresh = newCache();
        Await.Result<Playlist> info = new Await.Result<>();
        fresh.requestPlaylistInformation(id, info);
        assertEquals("Road Trip II", info.get().getTitle());
        assertEquals(Arrays.asList("1002", "1001"), ids(fresh, id, 1, null));

        // newCache replaced the static, so mCache is put back before it makes the delete call.
        InformationPasser.Manager = mCache;
        Await.Result<Void> deleted = new Await.Result<>();
        mCache.deletePlaylist(id, mCache.getAPIKey(), deleted);
        deleted.get();
        Await.Result<Playlist> gone = new Await.Result<>();
        newCache().requestPlaylistInformation(id, gone);
        // After deletion the lookup fails with code 7058, and failure() reads the error the Result
        // was given.
        assertEquals("7058", ((APIException) gone.failure()).getApiErrorCode());
    }

    @Test
    public void aLikedTrackShowsInTheLikedListUntilUnliked() {
        assertEquals(null, login(mCache, "ben@example.com", "secret456"));
        Await.Result<Void> liked = new Await.Result<>();
        mCache.likeTrack("1010", liked);
        liked.get();
        // "2" is the user id of the liking account here, as in the follow test below.
        assertEquals("1010", ids(newCache(), Cache.LIKED_TRACKS_PL, 1, "2").get(0));

        InformationPasser.Manager = mCache;
        Await.Result<Void> unliked = new Await.Result<>();
        mCache.dislikeTrack("1010", unliked);
        unliked.get();
        // After the unlike, the id is gone from page 1 of the list.
        assertFalse(ids(newCache(), Cache.LIKED_TRACKS_PL, 1, "2").contains("1010"));
    }

    private static boolean follows(List<ReducedUser> users, String id) {
        // Matches on user id alone.
        for (ReducedUser user : users)
            if (user.getUserID().equals(id))
                return true;
        return false;
    }

    @Test
    public void followAndUnfollowChangeTheFollowedList() {
        assertEquals(null, login(mCache, "ben@example.com", "secret456"));
        Await.Result<List<ReducedUser>> before = new Await.Result<>();
        mCache.requestFollowedUsers("2", before);
        assertFalse(follows(before.get(), "3"));

        Await.Result<Void> followed = new Await.Result<>();
        mCache.followUser("3", followed);
        followed.get();
        Await.Result<List<ReducedUser>> after = new Await.Result<>();
        // This reads through a new Cache, so a list that mCache cached before the follow cannot
        // answer.
        newCache().requestFollowedUsers("2", after);
        assertTrue(follows(after.get(), "3"));

        InformationPasser.Manager = mCache;
        Await.Result<Void> unfollowed = new Await.Result<>();
        mCache.unfollowUser("3", unfollowed);
        unfollowed.get();
        Await.Result<List<ReducedUser>> end = new Await.Result<>();
        newCache().requestFollowedUsers("2", end);
        assertFalse(follows(end.get(), "3"));
    }

    @Test
    public void trackArtworkComesAtTheAskedSize() {
        Await.Result<CacheableBitmap> artwork = new Await.Result<>();
        mCache.requestTrackArtwork("1001", 120, artwork);
        assertEquals(120, artwork.get().getData().getWidth());
        assertEquals(120, artwork.get().getData().getHeight());
    }

    @Test
    public void aQueuedPlayEventReachesTheServiceWithTheNextCall() throws Exception {
        String track = "1017";
        // The event is only queued; nothing is sent until another request goes out.
        mCache.addEvent(new PlayTrackEvent("2", track));
        Await.Result<Track> any = new Await.Result<>();
        // Any API call would do; requestTrack is used only to trigger the send.
        mCache.requestTrack("1001", any);
        any.get();
        // Polls the stub's recorded events until one is a play of track 1017 by user 2.
        Await.until("the event", () -> {
            for (JSONObject event : MusicServiceStub.events()) {
                if (event.optString("trackId").equals(track) && event.optString("name").equals("play")
                        && event.optString("userId").equals("2"))
                    return true;
            }
            return false;
        });
    }

    @Test
    public void aSecondRequestIsServedFromTheCacheWithoutATask() {
        Await.Result<Playlist> popular = new Await.Result<>();
        mCache.requestPlaylist(Cache.POPULAR_TRACKS_PL, null, null, popular);
        popular.get();
        Await.Result<Playlist> again = new Await.Result<>();
        // A return of 0 means no task was started, as the test name says; the Result is still
        // filled from the stored playlist.
        assertEquals(0, mCache.requestPlaylist(Cache.POPULAR_TRACKS_PL, null, null, again));
        assertEquals(popular.get().getSize(), again.get().getSize());

        // With a null callback the first call only starts loading. Later calls are polled until
        // one returns 0, meaning the track is now stored.
        mCache.requestTrack("1001", null);
        Await.until("the track from the cache", () -> mCache.requestTrack("1001", null) == 0);
        // The same holds for a batch: once both ids are stored, the call returns 0.
        mCache.requestTracks(Arrays.asList("1002", "1003"), null);
        Await.until("the tracks from the cache", () -> mCache.requestTracks(Arrays.asList("1002", "1003"), null) == 0);
    }

    @Test
    public void followAndUnfollowAreConfirmedBeforeTheFollowedListIsLoaded() {
        // No followed list is requested before following; the test needs only that both results
        // arrive.
        assertEquals(null, login(mCache, "cleo@example.com", "secret789"));
        Await.Result<Void> followed = new Await.Result<>();
        mCache.followUser("1", followed);
        followed.get();
        Await.Result<Void> unfollowed = new Await.Result<>();
        mCache.unfollowUser("1", unfollowed);
        unfollowed.get();
    }

    @Test
    public void deletingTheAccountWithAnotherTokenIsRefused() {
        assertEquals(null, login(mCache, "cleo@example.com", "secret789"));
        final HDServerRequestException[] failure = new HDServerRequestException[1];
        // The listener receives the refusal, since a token that is not the session's is rejected
        // with 7046.
        mCache.delete("not-a-token", e -> failure[0] = e);
        Await.until("the refusal", () -> failure[0] != null);
        assertEquals("7046", ((APIException) failure[0]).getApiErrorCode());
    }
}
