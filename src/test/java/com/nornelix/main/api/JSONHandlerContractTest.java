/*
 * Feeds hand-written JSON objects to JSONHandler's track and playlist builders and checks the
 * fields read back. The default time zone is moved to America/New_York before each test and
 * restored after, so each date assertion also proves the timestamp was parsed as UTC. Counts,
 * nested creator and follower objects, and stream types are checked against the values in each
 * JSON string.
 */
package com.nornelix.main.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

/** Response shapes of api-contract.md §2.2 read by JSONHandler. */
@RunWith(RobolectricTestRunner.class)
public class JSONHandlerContractTest {

    private TimeZone savedZone;

    // A non-UTC device zone, so a date read in the device zone instead of UTC is caught.
    @Before
    public void useNonUtcZone() {
        savedZone = TimeZone.getDefault();
        // America/New_York is five hours behind UTC on both parsed dates, so a zone-dependent
        // parse would be off by exactly 18,000,000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone() {
        // Restored so later tests in the same JVM see the zone they started with.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void fullTrackKeepsCountsAndReadsPostedAtAsUtc() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"1001\",\"postedAt\":\"2015-03-01 18:30:00\","
                + "\"postedIn\":\"/2015/03/song\",\"artist\":\"Artist\",\"title\":\"Song\","
                + "\"streamType\":\"sc\",\"streamUrl\":\"http://x/1001\",\"backlink\":\"http://b\","
                + "\"postUrl\":\"/p/1001\",\"likeCount\":12,\"playCount\":345}");

        Track t = JSONHandler.createTrackFromJSON(json, true);

        assertEquals("1001", t.getTrackID());
        assertEquals("Song", t.getTitle());
        assertEquals("Artist", t.getArtist());
        assertEquals(1425234600000L, t.getPostedAt().getTime()); // 2015-03-01T18:30:00Z
        assertEquals(Track.StreamType.SC, t.getStreamType());    // matched case-insensitively
        assertEquals(12, t.getLikeCount());
        // playCount has no getter; toString is the only view of it.
        assertTrue(t.toString(), t.toString().contains("mPlayCount=345"));
    }

    @Test
    public void playlistDetailReadsCreatorObjectStatsAndFollowers() throws Exception {
        String body = "{\"playlist\":{\"playlistId\":\"77\",\"title\":\"Late\",\"type\":\"staff\","
                + "\"createdAt\":\"2015-03-01 18:30:00\",\"lastUpdated\":\"2015-03-02 09:00:00\","
                + "\"creator\":{\"id\":\"42\",\"nicename\":\"Jane\",\"slug\":\"jane\"},"
                + "\"likeCount\":5,\"stats\":{\"tracksCount\":3},"
                + "\"followers\":[{\"id\":\"43\",\"nicename\":\"Bob\",\"slug\":\"bob\"}]}}";

        // the way APIWrapper.getPlaylistInfo reads it
        Playlist p = JSONHandler.createPlaylistFromJSON(
                JSONHandler.createJSONObjectFromString(body, "playlist"));

        assertEquals("77", p.getPlaylistID());
        // The creator is an object in the JSON, yet getCreator yields just its id.
        assertEquals("42", p.getCreator());
        // The track count comes from the nested stats object, not from a top-level field.
        assertEquals(Integer.valueOf(3), p.getAPITrackCount());
        assertEquals(Integer.valueOf(5), p.getLikeCount());
        // getLastUpdated returns lastUpdated, not createdAt; the two dates differ, so a swap would
        // be caught.
        assertEquals(1425286800000L, p.getLastUpdated().getTime()); // 2015-03-02T09:00:00Z
        List<ReducedUser> followers = p.getFollower();
        assertEquals(1, followers.size());
        assertEquals("43", followers.get(0).getUserID());
        assertEquals("Bob", followers.get(0).getNiceName());
    }

    @Test
    public void aPopularTrackOfAnUnknownStreamTypeHasNone() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"1001\",\"postedAt\":\"2015-03-01 18:30:00\","
                + "\"postedIn\":\"/2015/03/song\",\"artist\":\"Artist\",\"title\":\"Song\","
                + "\"streamType\":\"tape\",\"streamUrl\":\"http://x/1001\",\"backlink\":\"http://b\","
                + "\"postUrl\":\"/p/1001\",\"likeCount\":12,\"playCount\":345,\"trend\":\"up\","
                + "\"playCountHistory\":[3,4]}");

        // The extra fields trend and playCountHistory are present because a popular track carries
        // them.
        Track t = JSONHandler.createPopularTrackFromJSON(json);

        assertEquals("1001", t.getTrackID());
        // "tape" matches no StreamType, and the builder leaves the type null rather than failing
        // the whole track.
        assertEquals(null, t.getStreamType());
    }
}
