/*
 * Static gateway that turns app operations into HTTP requests through ConnectionHandler and turns
 * the JSON replies into app objects through JSONHandler. Most methods follow the same path: build
 * a list of path segments, an optional query map, an optional token header from makeHeader and an
 * optional JSON body. They then call ConnectionHandler.makeRequest, pass the raw reply to
 * checkForApiErrors, which throws when the reply carries an API error, and parse the named part of
 * the reply. Paged readers also compare the page they asked for with the page the reply reports.
 * Image reads go to a CDN host by file name, and image uploads are shrunk to at most
 * MAX_RESOLUTION pixels, JPEG-encoded and sent as Base64. The class keeps no mutable state, so
 * calls need no particular order.
 */
package com.nornelix.main.api;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.nornelix.main.RequestTimer;
import com.nornelix.main.dataobjects.Genre;
import com.nornelix.main.dataobjects.ImageUtils;
import com.nornelix.main.dataobjects.LoginData;
import com.nornelix.main.dataobjects.PaginationObject;
import com.nornelix.main.dataobjects.Post;
import com.nornelix.main.dataobjects.Recommendation;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.dataobjects.SearchItem;
import com.nornelix.main.dataobjects.Smartlist;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.dataobjects.events.Event;
import com.nornelix.main.enums.RequestMethod;
import com.nornelix.main.exception.APIException;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.exception.OutputHandlingException;
import com.nornelix.main.exception.PageNotFoundException;
import com.nornelix.main.exception.RecycledImageException;
import com.nornelix.main.exception.ResponseHandlingException;
import com.nornelix.main.exception_handling.APIExceptionHandler;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members: every field is a static final constant and every method is static.
 */
public class APIWrapper {

    /**
     * Key under which makeHeader stores the user token for calls that need an authenticated user.
     */
    private static final String TOKEN_HEADER = "X-HD-Token";

    private static final String LOG_TAG = APIWrapper.class.getSimpleName();
    /**
     * Short aliases for the request methods, so call sites read like GET or DELETE.
     */
    private static final RequestMethod GET = RequestMethod.GET;
    private static final RequestMethod POST = RequestMethod.POST;
    private static final RequestMethod DELETE = RequestMethod.DELETE;
    private static final RequestMethod PATCH = RequestMethod.PATCH;
    /**
     * Route segments are passed in order to makeRequest as the request path, e.g. USERS_ROUTE, id
     * and FOLLOWING_ROUTE for a user's followed accounts. Several of them also serve as the JSON
     * key that the reply is read from.
     */
    private static final String APP_ROUTE = "app";
    private static final String LIKES_ROUTE = "likes";
    private static final String PLAYLISTS_ROUTE = "playlists";
    private static final String TRACKS_ROUTE = "tracks";
    private static final String EVENT_ROUTE = "events";
    private static final String META_ROUTE = "meta";
    private static final String GENRE_ROUTE = "genres";
    private static final String GENIE_ROUTE = "genie";
    private static final String USERS_ROUTE = "users";
    private static final String FOLLOWING_ROUTE = "following";
    private static final String ARTWORK_ROUTE = "artworks";
    private static final String UPLOADS_ROUTE = "uploads";
    private static final String POSTS_ROUTE = "posts";
    private static final String AUTHENTICATION_ROUTE = "auth";
    private static final String DYNAMIC_ROUTE = "dynamic";
    private static final String LOGIN_ROUTE = "login";
    private static final String REGISTER_ROUTE = "register";
    private static final String RESET_ROUTE = "request-password-reset";
    private static final String VALIDATE_ROUTE = "validate";
    private static final String FACEBOOK_ROUTE = "facebook";
    private static final String AVATARS_ROUTE = "avatars";
    private static final String SETS_ROUTE = "sets";
    private static final String SMARTLISTS_ROUTE = "smartlists";
    private static final String RECOMMENDATION_ROUTE = "recommendation";
    private static final String SEARCH_ROUTE = "search";
    private static final String AVATAR_ROUTE = "avatar";
    private static final String PROFILE_COVER_ROUTE = "profile-cover";
    private static final String PROFILE_COVERS_ROUTE = "profile-covers";
    private static final String PLAYLIST_COVER_ROUTE = "playlist-cover";
    private static final String FOLLOWERS_ROUTE = "followers";
    /**
     * Sent as ids_only=1 on list requests whose tracks arrays are then read as plain strings by
     * extractStringsFromJSONArray.
     */
    private static final String IDS_ONLY_QUERY = "ids_only";
    private static final String IDS_ONLY_QUERY_VALUE = "1";
    private static final String META_ID_QUERY = "meta_id";
    private static final String TIMESTAMP_QUERY = "timestamp";
    private static final String ORDER_QUERY = "order";
    private static final String CHARTS_QUERY_VALUE = "charts";
    private static final String POPULAR_QUERY_VALUE = "popular";
    private static final String PAGE_QUERY = "page";

    /**
     * Suffix of CDN image file names built in getBitmap, e.g. "t1-300x300.jpg".
     */
    private static final String JPG_FILE_ENDING = ".jpg";
    public static final String API_TIMEZONE = "UTC";

    /**
     * Client identifier written into the "client" field of each events payload.
     */
    private static final String APP_CLIENT = "hd.app.and";

    /**
     * The A3 host serves image files in getBitmap; DOMAIN_API receives every other request in this
     * class.
     */
    private static final String DOMAIN_CDN_A3 = "a3.media-cdn.example";
    private static final String DOMAIN_CDN_A7 = "a7.media-cdn.example";
    private static final String DOMAIN_API = "api.music-service.example";

    public static final int MAX_ASPECT_SIZE = 1000; //px
    /**
     * Math.pow(10, 6) cast to int gives 1,000,000 pixels; uploadImageBase64 scales any image whose
     * width times height exceeds this.
     */
    public static final int MAX_RESOLUTION = (int)Math.pow(10d, 6d) * 1; //megapixel


    /**
     * Reads users/{id} without a token and builds a User from the reply's "user" object; the reply
     * goes to the parser without passing through checkForApiErrors first.
     */
    public static User getUser(String userID) throws HDServerRequestException {
        List<String> paths = Arrays.asList(USERS_ROUTE, userID);

        String response = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
        JSONObject jUserData = JSONHandler.createJSONObjectFromString(response, "user");
        return JSONHandler.createUserFromJSON(jUserData);
    }

    /**
     * The first makeRequest flag is the one uploadImageBase64 names useSSL; here it is true
     * because the body carries a password. Returns the new account's "id" from the top-level reply
     * object.
     */
    public static String registerUser (String username, String email, String password) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(USERS_ROUTE);
        paths.add(REGISTER_ROUTE);

        ContentValues output = new ContentValues(3);
        output.put("name", username);
        output.put("email", email);
        output.put("password", password);


        String outputString = JSONHandler.createJSONObjectFromContentValues(output).toString();
        String sResponse = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, null, outputString);
        // Runs before parsing, so an API error reply becomes an APIException rather than a
        // missing-"id" failure.
        checkForApiErrors(sResponse);
        JSONObject jResponse = JSONHandler.createJSONObjectFromString(sResponse, null);
        try {
            return jResponse.getString("id");
        } catch (JSONException e) {
            // A reply without a string "id" is wrapped together with the raw reply, so the
            // exception carries the text that failed to parse.
            throw new ResponseHandlingException(e, sResponse);
        }
    }

    /**
     * Sends only the fields that are non-null, so a caller can change one field and leave the
     * others untouched. An empty string is still sent and is not treated as absent.
     */
    public static void editUser (@Nullable String slug, @Nullable String nicename,
                                 @Nullable String text, @Nullable String location, @Nullable String email, @Nullable String password,
                                 @Nullable String link_facebook, @Nullable String link_twitter, @Nullable String link_soundcloud,
                                 @Nullable String link_website, String userId, String userToken) throws HDServerRequestException {
        // InvalidParameterException is unchecked, so a missing ID or token fails before any
        // request is built, whatever the caller declares it catches.
        if (userId == null || userId.equals("") || userToken == null || userToken.equals("")) {
            throw new InvalidParameterException("You must set the parameter userID and token!");
        }

        List<String> paths = Arrays.asList(USERS_ROUTE, userId);
        ContentValues header = makeHeader(userToken);


        // The capacity of 10 matches the ten optional fields.
        ContentValues output = new ContentValues(10);
        if (slug != null)
            output.put("user_slug", slug);

        if (nicename != null)
            output.put("nicename", nicename);

        if (text != null)
            output.put("text", text);

        if (location != null)
            output.put("location", location);

        if (email != null)
            output.put("email", email);

        if (password != null)
            output.put("password", password);

        if (link_facebook != null)
            output.put("link_facebook", link_facebook);

        if (link_twitter != null)
            output.put("link_twitter", link_twitter);

        if (link_soundcloud != null)
            output.put("link_soundcloud", link_soundcloud);

        if (link_website != null)
            output.put("link_website", link_website);

        // When every optional field is null, no request is made and the method returns quietly.
        if (!output.keySet().isEmpty()) {
            String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, header, JSONHandler.createJSONObjectFromContentValues(output).toString());
            checkForApiErrors(response);
        }
    }

    /**
     * Sends DELETE users/{id} with the token header; there is no body and the reply is only
     * checked for an API error.
     */
    public static void deleteUser(String userId, String userToken) throws HDServerRequestException {
        List<String> paths = Arrays.asList(USERS_ROUTE, userId);
        ContentValues header = makeHeader(userToken);

        checkForApiErrors(ConnectionHandler.makeRequest(true, DELETE, DOMAIN_API, paths, null, header, null));
    }

    /**
     * Requests a square avatar and caps the edge at 500 px, so a size of 800 asks for
     * "{id}-500x500.jpg". Sizes of 500 or less, including zero or negative values, are passed
     * through unchanged.
     */
    public static Bitmap getUserAvatar(String userID, int size) throws HDServerRequestException {
        if (size > 500)
            size = 500;

        return getBitmap(AVATARS_ROUTE, userID, size, size);
    }

    /**
     * Reads the playlists owned by a user through the shared getPlaylists reader.
     */
    public static List<Playlist> getUsersPlaylists(String userId) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(USERS_ROUTE);
        paths.add(userId);
        paths.add(PLAYLISTS_ROUTE);

        return getPlaylists(paths);
    }

    /**
     * A null page sends no page query and skips the page check. The returned object then reports
     * page 0 and limit 0, and its items-per-page is always 0 here.
     */
    public static PaginationObject<String> getUsersLikedTrackIDs (String userId, Integer page) throws HDServerRequestException{
        ContentValues queries = new ContentValues(2);
        queries.put(IDS_ONLY_QUERY, IDS_ONLY_QUERY_VALUE);
        if (page != null)
            queries.put(PAGE_QUERY, Integer.toString(page));

        List<String> paths = Arrays.asList(USERS_ROUTE, userId, LIKES_ROUTE, TRACKS_ROUTE);
        String sTrackData = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, queries, null, null);
        checkForApiErrors(sTrackData);

        // The pagination object is taken from the reply even when page is null, but its values are
        // read only when a page was requested.
        JSONObject jPagination = JSONHandler.createJSONObjectFromString(sTrackData, "pagination");
        int limit = (page != null) ? JSONHandler.getPaginationLimit(jPagination) : 0;
        int respondedPage = (page != null) ? JSONHandler.getPaginationPage(jPagination) : 0;
        if (page != null) {
            checkForPaginationError(page, limit, respondedPage);
        }

        // Track IDs come from the reply's "tracks" array, read as plain strings.
        return new PaginationObject<>(JSONHandler.extractStringsFromJSONArray(
                JSONHandler.createJSONArrayFromString(sTrackData, TRACKS_ROUTE), null),
                respondedPage, limit, 0);
    }

    /**
     * Lists the accounts this user follows; the reply's array sits under the same "following" key
     * as the route segment.
     */
    public static List<ReducedUser> getFollowedUsers(String userID) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(USERS_ROUTE);
        paths.add(userID);
        paths.add(FOLLOWING_ROUTE);

        String sFollowing = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
        checkForApiErrors(sFollowing);
        return JSONHandler.createReducedUserListFromJSON(JSONHandler.createJSONArrayFromString(sFollowing, FOLLOWING_ROUTE));
    }

    /**
     * Lists the accounts following this user, read from the "followers" array of the reply.
     */
    public static List<ReducedUser> getFollowers(String userID) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(USERS_ROUTE);
        paths.add(userID);
        paths.add(FOLLOWERS_ROUTE);

        String sFollowers = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
        checkForApiErrors(sFollowers);
        return JSONHandler.createReducedUserListFromJSON(JSONHandler.createJSONArrayFromString(sFollowers, FOLLOWERS_ROUTE));
    }

    /**
     * Follows by POSTing {"userId": followUserId} to the current user's following collection,
     * authorized with the current user's token.
     */
    public static void followUser(String currentUserId, String currentUserToken, String followUserId) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(USERS_ROUTE);
        paths.add(currentUserId);
        paths.add(FOLLOWING_ROUTE);

        ContentValues output = new ContentValues(1);
        output.put("userId", followUserId);
        ContentValues header = makeHeader(currentUserToken);

        String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, header, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(response);
    }

    /**
     * Unfollows by appending the target ID to the following path and sending DELETE with no body.
     */
    public static void unfollowUser(String currentUserId, String currentUserToken, String followUserId) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(USERS_ROUTE);
        paths.add(currentUserId);
        paths.add(FOLLOWING_ROUTE);
        paths.add(followUserId);

        ContentValues header = makeHeader(currentUserToken);

        String response = ConnectionHandler.makeRequest(true, DELETE, DOMAIN_API, paths, null, header, null);
        checkForApiErrors(response);
    }

    /**
     * Reads the playlists a user has liked, under users/{id}/likes/playlists.
     */
    public static List<Playlist> getUsersLikedPlaylists(String userId)throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(USERS_ROUTE);
        paths.add(userId);
        paths.add(LIKES_ROUTE);
        paths.add(PLAYLISTS_ROUTE);

        return getPlaylists(paths);
    }

    /**
     * Shared unauthenticated GET for the playlist collections; it expects a "playlists" array in
     * the reply.
     */
    private static List<Playlist> getPlaylists (List<String> paths) throws HDServerRequestException {
        String sPlaylistsData = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
        checkForApiErrors(sPlaylistsData);
        return JSONHandler.createPlaylistList(JSONHandler.createJSONArrayFromString(sPlaylistsData, PLAYLISTS_ROUTE));
    }

    /**
     * Reads one track from the reply's "track" object. It passes false to createTrackFromJSON,
     * while the list readers below pass true.
     */
    public static Track getTrack(String trackId) throws HDServerRequestException {
        List<String> paths = Arrays.asList(TRACKS_ROUTE, trackId);
        String sTrackData = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
        checkForApiErrors(sTrackData);
        return JSONHandler.createTrackFromJSON(JSONHandler.createJSONObjectFromString(sTrackData, "track"), false);
    }

    /**
     * Fetches several tracks in one request by packing their IDs into a single path segment under
     * sets/dynamic.
     */
    public static List<Track> getTrackList(List<String> trackIds) throws HDServerRequestException {

        List<Track> tracks;
        // An empty input returns an empty list without any request.
        if (trackIds.isEmpty()) {
            tracks = new LinkedList<>();
        }else {
            // space-separated id list
            StringBuilder idsLine = new StringBuilder();
            for (String item : trackIds) {
                idsLine.append(item);
                // A separator is added after each item except the last, so [12, 34, 56] becomes
                // "12 34 56".
                if (trackIds.indexOf(item) + 1 != trackIds.size()) {
                    idsLine.append(" ");
                }
            }

            // The whole space-separated string is one path segment; the tracks are read from the
            // reply's "tracklist" array.
            List<String> paths = Arrays.asList(SETS_ROUTE, DYNAMIC_ROUTE, idsLine.toString());
            String sTrackList = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
            checkForApiErrors(sTrackList);

            JSONArray jTrackList = JSONHandler.createJSONArrayFromString(sTrackList, "tracklist");
            tracks = JSONHandler.createTrackListFromJSON(jTrackList, true);
        }
        return tracks;
    }

    /**
     * Asks for tracks ordered as popular and parses them with the dedicated
     * createPopularTrackListFromJSON, unlike the charts variant.
     */
    public static List<Track> getPopularTracks() throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(TRACKS_ROUTE);
        ContentValues queries = new ContentValues(1);
        queries.put(ORDER_QUERY, POPULAR_QUERY_VALUE);

        String sTrackList = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, queries, null, null);
        checkForApiErrors(sTrackList);

        JSONArray jTrackList = JSONHandler.createJSONArrayFromString(sTrackList, TRACKS_ROUTE);
        return JSONHandler.createPopularTrackListFromJSON(jTrackList);
    }

    /**
     * Same request as getPopularTracks except the order value is charts, and it is parsed with the
     * general track list parser.
     */
    public static List<Track> getChartsTracks() throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(TRACKS_ROUTE);
        ContentValues queries = new ContentValues(1);
        queries.put(ORDER_QUERY, CHARTS_QUERY_VALUE);

        String sTrackList = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, queries, null, null);
        checkForApiErrors(sTrackList);

        JSONArray jTrackList = JSONHandler.createJSONArrayFromString(sTrackList, TRACKS_ROUTE);
        return JSONHandler.createTrackListFromJSON(jTrackList, true);
    }

    /**
     * Pagination values are always read from the reply. The requested page is compared only when
     * one was given, so a null page accepts whatever page the server reports.
     */
    public static PaginationObject<String> getNewestTracksIDs(@Nullable Integer page) throws HDServerRequestException {
        ContentValues queries = new ContentValues(2);
        queries.put(IDS_ONLY_QUERY, IDS_ONLY_QUERY_VALUE);
        if (page != null)
            queries.put(PAGE_QUERY, Integer.toString(page));

        String sTrackIDs = ConnectionHandler.makeRequest(false, GET, DOMAIN_API,
                Collections.singletonList(TRACKS_ROUTE), queries, null, null);
        checkForApiErrors(sTrackIDs);

        JSONArray jTrackIDs = JSONHandler.createJSONArrayFromString(sTrackIDs, TRACKS_ROUTE);
        List<String> trackIDs = JSONHandler.extractStringsFromJSONArray(jTrackIDs, null);

        JSONObject jPagination = JSONHandler.createJSONObjectFromString(sTrackIDs, "pagination");
        int limit = JSONHandler.getPaginationLimit(jPagination);
        int respondedPage = JSONHandler.getPaginationPage(jPagination);
        int itemsPerPage = JSONHandler.getItemsPerPage(jPagination);
        if (page != null)
            checkForPaginationError(page, limit, respondedPage);

        return new PaginationObject<>(trackIDs, respondedPage, limit, itemsPerPage);
    }

    /**
     * Same paging contract as getNewestTracksIDs, with the result narrowed by the meta_id query.
     */
    public static PaginationObject<String> getMetaTracksIDs(String metaID, @Nullable Integer page) throws HDServerRequestException{
        List<String> paths = new LinkedList<>();
        paths.add(TRACKS_ROUTE);

        ContentValues queries = new ContentValues(3);
        queries.put(META_ID_QUERY, metaID);
        queries.put(IDS_ONLY_QUERY, IDS_ONLY_QUERY_VALUE);
        if (page != null)
            queries.put(PAGE_QUERY, Integer.toString(page));

        String sTrackIDs = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, queries, null, null);
        checkForApiErrors(sTrackIDs);

        JSONArray jTrackIDs = JSONHandler.createJSONArrayFromString(sTrackIDs, TRACKS_ROUTE);
        List<String> trackIDs = JSONHandler.extractStringsFromJSONArray(jTrackIDs, null);


        JSONObject jPagination = JSONHandler.createJSONObjectFromString(sTrackIDs, "pagination");
        int limit = JSONHandler.getPaginationLimit(jPagination);
        int respondedPage = JSONHandler.getPaginationPage(jPagination);
        int itemsPerPage = JSONHandler.getItemsPerPage(jPagination);
        if (page != null)
            checkForPaginationError(page, limit, respondedPage);

        return new PaginationObject<>(trackIDs, respondedPage, limit, itemsPerPage);
    }

    /**
     * Reads a single playlist from the reply's "playlist" object.
     */
    public static Playlist getPlaylistInfo(String playlistID) throws HDServerRequestException {
        List<String> paths = Arrays.asList(PLAYLISTS_ROUTE, playlistID);
        String sPlaylistData = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
        checkForApiErrors(sPlaylistData);
        return JSONHandler.createPlaylistFromJSON(JSONHandler.createJSONObjectFromString(sPlaylistData, "playlist"));
    }

    /**
     * The page is mandatory here and always checked. A reply whose page differs from the requested
     * one throws PageNotFoundException carrying the reported page limit.
     */
    public static PaginationObject<Playlist> getStaffPlaylists(int page) throws HDServerRequestException {
        ContentValues queries = new ContentValues(2);
        queries.put("type", "staff");
        queries.put(PAGE_QUERY, Integer.toString(page));

        String sPlaylistData = ConnectionHandler.makeRequest(false, GET, DOMAIN_API,
                Collections.singletonList(PLAYLISTS_ROUTE), queries, null, null);
        checkForApiErrors(sPlaylistData);

        JSONArray jPlaylists = JSONHandler.createJSONArrayFromString(sPlaylistData, PLAYLISTS_ROUTE);
        JSONObject jPagination = JSONHandler.createJSONObjectFromString(sPlaylistData, "pagination");
        int maxPages = JSONHandler.getPaginationLimit(jPagination);
        int respondedPage = JSONHandler.getPaginationPage(jPagination);
        int itemsPerPage = JSONHandler.getItemsPerPage(jPagination);
        checkForPaginationError(page, maxPages, respondedPage);

        List<Playlist> playlists = JSONHandler.createPlaylistList(jPlaylists);

        return new PaginationObject<>(playlists, respondedPage, maxPages, itemsPerPage);
    }

    /**
     * The pagination block of the reply is not read. The result always reports page 1, limit 1 and
     * 20 items per page, whatever page was requested.
     */
    public static PaginationObject<String> getPlaylistsTracksIDs(String playlistID, Integer page) throws HDServerRequestException {
        List<String> paths = Arrays.asList(PLAYLISTS_ROUTE, playlistID, TRACKS_ROUTE);
        ContentValues queries = new ContentValues(2);
        queries.put(IDS_ONLY_QUERY, IDS_ONLY_QUERY_VALUE);
        if (page != null)
            queries.put(PAGE_QUERY, Integer.toString(page));

        String sTrackData = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, queries, null, null);
        checkForApiErrors(sTrackData);

        return new PaginationObject<>(JSONHandler.extractStringsFromJSONArray(
                JSONHandler.createJSONArrayFromString(sTrackData, TRACKS_ROUTE), null),
                1, 1, 20);
    }

    /**
     * Creates a playlist owned by userID and builds the returned Playlist from the whole reply
     * object, not from a nested key.
     */
    public static Playlist createPlaylist(String playlistTitle, String userID, String userToken) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(PLAYLISTS_ROUTE);

        ContentValues output = new ContentValues(2);
        output.put("title", playlistTitle);
        output.put("creator", userID);
        ContentValues header = makeHeader(userToken);

        String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, header, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(response);
        JSONObject jResponse = JSONHandler.createJSONObjectFromString(response, null);
        return JSONHandler.createCreatedPlaylistFromJSON(jResponse);
    }

    /**
     * Adds one track by POSTing {"trackId": trackID} to the playlist's tracks collection.
     */
    public static void addTrackToPlaylist(String playlistID, String trackID, String userToken) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(PLAYLISTS_ROUTE);
        paths.add(playlistID);
        paths.add(TRACKS_ROUTE);

        ContentValues output = new ContentValues(1);
        output.put("trackId", trackID);
        ContentValues header = makeHeader(userToken);

        String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, header, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(response);
    }

    /**
     * Deletes the playlist with the caller's token; no body is sent.
     */
    public static void deletePlaylist(String playlistID, String userToken) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(PLAYLISTS_ROUTE);
        paths.add(playlistID);

        ContentValues header = makeHeader(userToken);

        String response = ConnectionHandler.makeRequest(true, DELETE, DOMAIN_API, paths, null, header, null);
        checkForApiErrors(response);
    }

    /**
     * A JSONObject is built directly so that "tracks" goes out as a real JSON array. A null title
     * or null tracks is left out, and when both are null the body is "{}".
     */
    public static void editPlaylist (String playlistID, @Nullable String title, @Nullable LinkedList<String> tracks, String userToken) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(PLAYLISTS_ROUTE);
        paths.add(playlistID);

        JSONObject output = new JSONObject();
        try {
            if (title != null)
                output.put("title", title);
            if (tracks != null) {
                JSONArray jTracks = new JSONArray();
                for (String track : tracks) {
                    jTracks.put(track);
                }
                output.put("tracks", jTracks);
            }
        }catch (JSONException e) {
            // Mirrors the inputs into a flat map for the OutputHandlingException: the tracks are
            // keyed track0, track1 and so on, in list order.
            ContentValues errorData = new ContentValues();
            if (title != null) {
                errorData.put("title", title);
            }
            for (int i = 0; i < tracks.size(); i++) {
                errorData.put("track"+Integer.toString(i), tracks.get(i));
            }
            throw new OutputHandlingException(e, errorData);
        }

        ContentValues header = makeHeader(userToken);

        // The body is sent with POST, as in editUser, not with the PATCH alias.
        String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, header, output.toString());
        checkForApiErrors(response);
    }

    /**
     * Reads all smartlists from the "smartlists" array of an unauthenticated GET.
     */
    public static List<Smartlist> getSmartlists() throws HDServerRequestException {
        String sSmartlists = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, Collections.singletonList(SMARTLISTS_ROUTE),
                null, null, null);
        checkForApiErrors(sSmartlists);
        return JSONHandler.createSmartlistListFromJSON(JSONHandler.createJSONArrayFromString(sSmartlists, SMARTLISTS_ROUTE));
    }

    /**
     * Reads one post from the reply's "post" object.
     */
    public static Post getPost (String postID) throws HDServerRequestException {
        String sPostData = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, Arrays.asList(POSTS_ROUTE, postID), null, null, null);
        checkForApiErrors(sPostData);
        return JSONHandler.createPostFromJSON(JSONHandler.createJSONObjectFromString(sPostData, "post"));
    }

    /**
     * Sends the email under the key "user". No token header is sent, since the LoginData parsed
     * from the whole reply is what supplies one.
     */
    public static LoginData login(String email, String password) throws HDServerRequestException {
        List<String> paths = Arrays.asList(AUTHENTICATION_ROUTE, LOGIN_ROUTE, APP_ROUTE);

        ContentValues output = new ContentValues(2);
        output.put("user", email);
        output.put("password", password);

        String sLoginData = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, null, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(sLoginData);
        return JSONHandler.createLoginDataFromJSON(JSONHandler.createJSONObjectFromString(sLoginData, null));
    }

    /**
     * Returns true whenever checkForApiErrors lets the reply through; an error reply throws
     * instead, so false is never returned.
     */
    public static boolean resetPassword(String email) throws HDServerRequestException {
        List<String> paths = Arrays.asList(AUTHENTICATION_ROUTE, RESET_ROUTE);

        ContentValues output = new ContentValues(2);
        output.put("email", email);

        String sResponse = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, null, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(sResponse);
        return true;
    }

    /**
     * Sends GET with the token header over the secure flag and returns the "valid" boolean of the
     * reply object.
     */
    public static Boolean validateUser(String userId, String userToken) throws HDServerRequestException {
        List<String> paths = Arrays.asList(AUTHENTICATION_ROUTE, VALIDATE_ROUTE, userId);

        String sValidateData = ConnectionHandler.makeRequest(true, GET, DOMAIN_API, paths, null, makeHeader(userToken), null);
        checkForApiErrors(sValidateData);
        return JSONHandler.extractBoolean(JSONHandler.createJSONObjectFromString(sValidateData, null), "valid");
    }

    /**
     * Posts the Facebook ID, access token, name and email to auth/login/app/facebook and parses
     * the LoginData from the whole reply.
     */
    public static LoginData facebookLogin(String facebookId, String name, String email, String token) throws HDServerRequestException {
        LinkedList<String> path = new LinkedList<>();
        path.add(AUTHENTICATION_ROUTE);
        path.add(LOGIN_ROUTE);
        path.add(APP_ROUTE);
        path.add(FACEBOOK_ROUTE);

        ContentValues output = new ContentValues(3);
        output.put("facebookId", facebookId);
        output.put("facebookAccessToken", token);
        output.put("name", name);
        output.put("email", email);

        String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, path, null, null, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(response);
        return JSONHandler.createLoginDataFromJSON(JSONHandler.createJSONObjectFromString(response, null));
    }

    /**
     * Like getUserAvatar, it caps the square edge at 500 px before building the CDN file name.
     */
    public static Bitmap getTrackArtwork(String trackID, int size) throws HDServerRequestException {
        if (size > 500)
            size = 500;
        return getBitmap(ARTWORK_ROUTE, trackID, size, size);
    }

    /**
     * Width and height are passed through uncapped, so the caller decides the banner size in the
     * file name.
     */
    public static Bitmap getProfileBanner(String userId, int width, int height) throws HDServerRequestException {
        return getBitmap(PROFILE_COVERS_ROUTE, userId, width, height);
    }

    /**
     * Playlist artwork is read from the CDN path named by the playlists route segment.
     */
    public static Bitmap getPlaylistArtwork(String playlistId, int width, int height) throws HDServerRequestException {
        return getBitmap(PLAYLISTS_ROUTE, playlistId, width, height);
    }

    /**
     * Builds the CDN file name as "{id}-{width}x{height}.jpg" under the given image type path,
     * e.g. ("artworks", "t1", 300, 300) gives artworks/t1-300x300.jpg on the A3 host.
     */
    public static Bitmap getBitmap(String imageTypeRoute, String id, int width, int height) throws HDServerRequestException {
        List<String> file = new LinkedList<>();
        file.add(id + "-" + Integer.toString(width) + "x" + Integer.toString(height) + JPG_FILE_ENDING);
        Uri uri = ConnectionHandler.buildUri(false, DOMAIN_CDN_A3 + "/" + imageTypeRoute, file, null);
        // ConnectionHandler.getBitmap takes height before width, so the argument order is swapped
        // on purpose here.
        return ConnectionHandler.getBitmap(uri, height, width);
    }

    /**
     * Loads an image from a full URL as given, with the same height-before-width order as
     * getBitmap.
     */
    public static Bitmap getBitmapWithURL(String url, int width, int height) throws HDServerRequestException {
        Uri uri = Uri.parse(url);
        return ConnectionHandler.getBitmap(uri, height, width);
    }

    /**
     * Likes a track by POSTing its ID to the user's liked tracks collection.
     */
    public static void likeTrack(String userId, String trackId, String userToken) throws HDServerRequestException {
        List<String> paths = Arrays.asList(USERS_ROUTE, userId, LIKES_ROUTE, TRACKS_ROUTE);

        ContentValues output = new ContentValues(1);
        output.put("trackId", trackId);
        ContentValues header = makeHeader(userToken);

        String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, header, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(response);
    }

    /**
     * Removes a like by naming the track in the path and sending DELETE with no body.
     */
    public static void dislikeTrack(String userId, String trackId, String userToken) throws HDServerRequestException {
        List<String> paths = Arrays.asList(USERS_ROUTE, userId, LIKES_ROUTE, TRACKS_ROUTE, trackId);

        ContentValues header = makeHeader(userToken);

        String response = ConnectionHandler.makeRequest(true, DELETE, DOMAIN_API, paths, null, header, null);
        checkForApiErrors(response);
    }

    /**
     * Likes a playlist with a {"playlistId": ...} body, parallel to likeTrack.
     */
    public static void likePlaylist(String userId, String playlistId, String userToken) throws HDServerRequestException {
        List<String> paths = Arrays.asList(USERS_ROUTE, userId, LIKES_ROUTE, PLAYLISTS_ROUTE);

        ContentValues output = new ContentValues(1);
        output.put("playlistId", playlistId);
        ContentValues header = makeHeader(userToken);

        String response = ConnectionHandler.makeRequest(true, POST, DOMAIN_API, paths, null, header, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(response);
    }

    /**
     * Removes a playlist like with DELETE on .../likes/playlists/{id}.
     */
    public static void dislikePlaylist(String userId, String playlistId, String userToken) throws HDServerRequestException {
        List<String> paths = Arrays.asList(USERS_ROUTE, userId, LIKES_ROUTE, PLAYLISTS_ROUTE, playlistId);

        ContentValues header = makeHeader(userToken);

        String response = ConnectionHandler.makeRequest(true, DELETE, DOMAIN_API, paths, null, header, null);
        checkForApiErrors(response);
    }

    /**
     * The search term is sent as a path segment, not as a query, and the page is always sent and
     * checked.
     */
    public static PaginationObject<SearchItem> search (String searchTerm, int page) throws HDServerRequestException {
        ContentValues queries = new ContentValues(1);
        queries.put(PAGE_QUERY, Integer.toString(page));

        String sResults = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, Arrays.asList(SEARCH_ROUTE, searchTerm), queries, null, null);
        checkForApiErrors(sResults);

        JSONArray jResults;
        try {
            // The "results" array holds the result list as its first element. When that element is
            // missing or not an array, the JSONException is wrapped with the raw reply.
            jResults = JSONHandler.createJSONArrayFromString(sResults, "results").getJSONArray(0);
        } catch (JSONException e) {
            throw new ResponseHandlingException(e, sResults);
        }

        JSONObject jPagination = JSONHandler.createJSONObjectFromString(sResults, "pagination");
        int limit = JSONHandler.getPaginationLimit(jPagination);
        int respondedPage = JSONHandler.getPaginationPage(jPagination);
        int itemsPerPage = JSONHandler.getItemsPerPage(jPagination);
        checkForPaginationError(page, limit, respondedPage);

        return new PaginationObject<>(JSONHandler.createSearchElementList(jResults), respondedPage, limit, itemsPerPage);
    }

    /**
     * Reads the genre list from the "genres" array; the RequestTimer calls sit between the steps
     * and do not change the result.
     */
    public static List<Genre> getGenres() throws HDServerRequestException {
        String sGenres = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, Arrays.asList(META_ROUTE, GENRE_ROUTE), null, null, null);
        RequestTimer.printTimer("Reached checkForApiErrors");
        checkForApiErrors(sGenres);
        RequestTimer.printTimer("Reached createJSONArrayFromString");
        JSONArray jArrayGenres = JSONHandler.createJSONArrayFromString(sGenres, GENRE_ROUTE);
        RequestTimer.printTimer("Reached createGenreListFromJSON");
        return JSONHandler.createGenreListFromJSON(jArrayGenres);
    }

    /**
     * With a meta ID the path is genie/{metaId}; with null it is the bare genie route. Either way
     * a single track is read from the "track" object.
     */
    public static Track getGenieTrack (@Nullable String metaId) throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(GENIE_ROUTE);
        if (metaId != null) {
            paths.add(metaId);
        }

        String sTrack = ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, null, null, null);
        checkForApiErrors(sTrack);
        JSONObject jTrack = JSONHandler.createJSONObjectFromString(sTrack, "track");

        return JSONHandler.createTrackFromJSON(jTrack, false);
    }

    /**
     * Sends the current time, from makeTimestamp(null), as the timestamp query. The reply goes
     * straight to the "recommendation" object without passing through checkForApiErrors.
     */
    public static Recommendation getRecommendation() throws HDServerRequestException {
        List<String> paths = new LinkedList<>();
        paths.add(GENIE_ROUTE);
        paths.add(RECOMMENDATION_ROUTE);

        ContentValues query = new ContentValues(1);
        query.put(TIMESTAMP_QUERY, makeTimestamp(null));
        JSONObject jRecommendation = JSONHandler.createJSONObjectFromString(
                ConnectionHandler.makeRequest(false, GET, DOMAIN_API, paths, query, null, null), RECOMMENDATION_ROUTE);
        return JSONHandler.createRecommendationFromJSON(jRecommendation);
    }

    /**
     * Posts a batch of events in one request. An empty list returns before any request, and the
     * reply is neither read nor checked for API errors.
     */
    public static void sendEvents(List<Event> events) throws HDServerRequestException {
        if (events.isEmpty()) {
            return;
        }

        List<String> paths = new LinkedList<>();
        paths.add(EVENT_ROUTE);

        int eventCount = events.size();
        List<JSONObject> jsonEvents = new ArrayList<>(eventCount);
        for(Event e: events){
            ContentValues currentOutput = new ContentValues(4);
            currentOutput.put("name", e.getType());
            // The key of the second field comes from the event itself, so different event types
            // carry differently named ID fields in the same array.
            currentOutput.put(e.getSecondaryFieldName(), e.getSecondaryID());
            currentOutput.put("userId", e.getUserID());
            currentOutput.put("timestamp", e.getTimestamp());
            jsonEvents.add(JSONHandler.createJSONObjectFromContentValues(currentOutput));
        }

        JSONArray eventsArray = JSONHandler.createJSONArray(jsonEvents);
        // This map only holds the client value that is read back below; the events entry it stores
        // is not used in the body.
        ContentValues output = new ContentValues(eventCount);
        output.put("client", APP_CLIENT);
        output.put("events", eventsArray.toString());

        // the events array is embedded raw so it isn't serialized as a quoted string
        String outputString = "{"
                + "\"client\":" + "\"" + output.getAsString("client") + "\","
                + "\"events\":" + eventsArray.toString() + "}";

        // Sent with the secure flag off and without a token header, since each event carries its
        // own userId.
        ConnectionHandler.makeRequest(false, POST, DOMAIN_API, paths, null, null, outputString);
    }

    /**
     * Uploads an avatar for userId. On success the passed bitmap is recycled, so the caller must
     * not draw or reuse it afterwards.
     */
    public static void uploadUserAvatar(String userId, String userToken, Bitmap image) throws HDServerRequestException{
        List<String> paths = new LinkedList<>();
        paths.add(UPLOADS_ROUTE);
        paths.add(AVATAR_ROUTE);
        ContentValues output = new ContentValues(2);
        output.put("userId", userId);
        ContentValues header = makeHeader(userToken);
        // uploadImageBase64 adds the "image" entry to this output map before sending it.
        uploadImageBase64(true, paths, header, output, image);
        image.recycle();
    }

    /**
     * Same flow as uploadUserAvatar but posted to uploads/profile-cover.
     */
    public static void uploadProfileCover(String userId, String userToken, Bitmap image) throws HDServerRequestException{
        List<String> paths = new LinkedList<>();
        paths.add(UPLOADS_ROUTE);
        paths.add(PROFILE_COVER_ROUTE);
        ContentValues output = new ContentValues(2);
        output.put("userId", userId);
        ContentValues header = makeHeader(userToken);
        uploadImageBase64(true, paths, header, output, image);
        image.recycle();
    }

    /**
     * Sends both the user and playlist IDs with the image. The recycle call is guarded because
     * uploadImageBase64 may already have recycled this same bitmap.
     */
    public static void uploadPlaylistCover(String userId, String playlistId, String userToken, Bitmap image) throws HDServerRequestException{
        List<String> paths = new LinkedList<>();
        paths.add(UPLOADS_ROUTE);
        paths.add(PLAYLIST_COVER_ROUTE);
        Log.d(LOG_TAG, "upload playlist cover");
        ContentValues output = new ContentValues(3);
        output.put("userId", userId);
        output.put("playlistId", playlistId);
        ContentValues header = makeHeader(userToken);
        uploadImageBase64(true, paths, header, output, image);
        if (!image.isRecycled()) {
            image.recycle();
        }
    }

    /**
     * Rejects a recycled bitmap before touching its pixels, because its size and pixel data can no
     * longer be read.
     */
    private static void uploadImageBase64(Boolean useSSL, List<String> paths, ContentValues header, ContentValues output, Bitmap image) throws HDServerRequestException {
        if (image.isRecycled()) {
            Log.e(LOG_TAG, "got recycled image for upload");
            throw new RecycledImageException();
        }
        Log.d(LOG_TAG, "width: " + image.getWidth() + ", height: " + image.getHeight());
        // Scales to fit MAX_RESOLUTION while keeping the aspect ratio: for 2000x1500, the ratio is
        // 1.333, newHeight = (int)sqrt(1,000,000 / 1.333) = 866 and newWidth = (int)(866 * 1.333)
        // = 1154, giving 999,364 pixels.
        if ((image.getWidth() * image.getHeight()) > MAX_RESOLUTION) {
            float aspectRatio = (float)image.getWidth() / (float)image.getHeight();
            int newHeight = (int)Math.sqrt(MAX_RESOLUTION / aspectRatio);
            int newWidth  = (int)(newHeight * aspectRatio);
            Log.d(LOG_TAG, "width: " + newWidth + ", height: " + newHeight);
            // image now refers to the resized copy, so the later recycle frees that copy and the
            // caller's original is left for the public upload method to recycle.
            image = resizeBitmap(image, newWidth, newHeight);
            Log.d(LOG_TAG, "width: " + image.getWidth() + ", height: " + image.getHeight());
        }
        String base64 = encodeBitmapToBase64(image);
        Log.d(LOG_TAG, "string has " + base64.getBytes().length + " bytes");
        // Mutates the caller's output map, which then becomes the JSON body with the Base64 text
        // under "image".
        output.put("image", base64);
        // The bitmap is released before the request, once its bytes already live in the Base64
        // string.
        if (!image.isRecycled()) {
            image.recycle();
        }

        String response = ConnectionHandler.makeRequest(useSSL, POST, DOMAIN_API, paths, null, header, JSONHandler.createJSONObjectFromContentValues(output).toString());
        checkForApiErrors(response);
    }

    /**
     * Delegates exact-size scaling to ImageUtils; uploadImageBase64 uses this overload.
     */
    private static Bitmap resizeBitmap (Bitmap image, int newWidth, int newHeight) {
        return ImageUtils.resizeBitmap(image, newWidth, newHeight);
    }

    /**
     * Scales by factors through a Matrix. When both factors are 1 the same instance is returned
     * with no copy, otherwise a new bitmap is created with filtering off. For example, 0.5 on
     * 2000x1000 gives 1000x500.
     */
    private static Bitmap resizeBitmap (Bitmap image, float scaleWidth, float scaleHeight) {
        if (scaleWidth != 1f || scaleHeight != 1f) {
            int width = image.getWidth();
            int height = image.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Log.d(LOG_TAG, "new width: " + (width * scaleWidth) + ", new height: " + (height * scaleHeight));
            return Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
        } else {
            return image;
        }
    }

    /**
     * Uniform scaling that applies one factor to both axes.
     */
    private static Bitmap resizeBitmap (Bitmap image, float scale) {
        return resizeBitmap(image, scale, scale);
    }

    /**
     * Compresses at JPEG quality 100 into memory and Base64-encodes the bytes; Base64.DEFAULT
     * wraps the output into lines.
     */
    private static String encodeBitmapToBase64 (Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * JSONHandler.findAPIError returns null for a reply without an error. Otherwise the exception
     * is completed by APIExceptionHandler, its message is logged and it is thrown, so callers
     * parse only replies without an error.
     */
    private static void checkForApiErrors(String response) throws APIException, ResponseHandlingException {
        APIException exception = JSONHandler.findAPIError(response);
        if(exception != null) {
            exception = APIExceptionHandler.completeApiException(exception);
            Log.d(LOG_TAG, exception.getApiErrorMessage());
            throw exception;
        }
    }

    /**
     * Only the page numbers are compared; the available-page count just goes into the exception.
     * For example, asking for page 5 and getting back page 3 throws PageNotFoundException(5,
     * limit).
     */
    private static void checkForPaginationError(int requestedPage, int numberOfAvailablePages, int respondedPage) throws PageNotFoundException, ResponseHandlingException {
        if (requestedPage != respondedPage) {
            throw new PageNotFoundException(requestedPage, numberOfAvailablePages);
        }
    }

    /**
     * Builds a one-entry header map holding the token under TOKEN_HEADER, passed to makeRequest
     * for authenticated calls.
     */
    private static ContentValues makeHeader(String userToken) {
        ContentValues header = new ContentValues(1);
        header.put(TOKEN_HEADER, userToken);
        return header;
    }

    /**
     * Formats as yyyy-MM-dd'T'HH:mm:ss with no milliseconds and no zone suffix, and uses the
     * current time when date is null. No time zone is set on the formatter, so SimpleDateFormat
     * uses the device default; a new formatter per call means none is shared between threads.
     */
    public static String makeTimestamp(Date date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        return (date == null) ? df.format(new Date()) : df.format(date);
    }
}
