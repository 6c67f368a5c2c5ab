package com.nornelix.main.api;

import android.content.ContentValues;
import android.util.Log;

import com.nornelix.main.RequestTimer;
import com.nornelix.main.dataobjects.Genre;
import com.nornelix.main.dataobjects.LoginData;
import com.nornelix.main.dataobjects.Post;
import com.nornelix.main.dataobjects.Recommendation;
import com.nornelix.main.dataobjects.ReducedUser;
import com.nornelix.main.dataobjects.SearchItem;
import com.nornelix.main.dataobjects.Smartlist;
import com.nornelix.main.dataobjects.User;
import com.nornelix.main.exception.APIException;
import com.nornelix.main.exception.OutputHandlingException;
import com.nornelix.main.exception.ResponseHandlingException;
import com.nornelix.main.trackmanagement.Playlist;
import com.nornelix.main.trackmanagement.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods to extract data from the json-formatted strings that
 * come as server output 
 *
 */
public class JSONHandler {

	/*
     * Field names and values used in the JSON exchanged with the server
     */	
	// general
	public static final String SUCCESS_RESPONSE = "success";
	public static final String ERROR_FIELD = "error";
	
	// userhandling
	public static final String USER_FIELD = "user";
	public static final String USER_ID_FIELD = "userId";
	public static final String ID_FIELD = "id";
	public static final String TYPE_FIELD = "type";
	public static final String TITLE_FIELD = "title";
	public static final String PLAYLIST_FIELD = "playlist";
	public static final String TRACK_FIELD = "track";
	public static final String PRIMARY_TITLE_FIELD = "primaryTitle";
	public static final String SECONDARY_TITLE_FIELD = "secondaryTitle";
	public static final String URL_FIELD = "url";
	public static final String FACEBOOK_TOKEN = "facebookAccessToken";
	public static final String FACEBOOK_ID_FIELD = "facebookId";
	public static final String STATUS_FIELD = "status";
	public static final String VALID_FIELD = "valid";
	public static final String PLAYLISTS_FIELD = "playlists";

	// overall data set fields 
	public static final String RESULTS_FIELD = "results";	
	public static final String IMAGE_FIELD = "image";	
	public static final String NAME_FIELD = "name";
	
	// smartlistfield
	public static final String SMARTLISTS_FIELD = "smartlists";
	public static final String GENRE_FIELD = "genres";
	
	// pagination
	public static final String PAGINATION_FIELD = "pagination";
	public static final String TOTAL_PAGES_FIELD = "totalPages";
	public static final String ITEMS_PER_PAGE = "itemsPerPage";
	public static final String PAGE_FIELD = "page";
	
	// recommendation
	public static final String RECOMMENDATION_FIELD= "recommendation";
	
	// playlist
	public static final String TRACKLIST_FIELD = "tracklist";
	
	// track
	public static final String TRACK_ID_FIELD = "trackId";
	
	// event
	public static final String EVENTS_FIELD = "events";
	public static final String PLAYLIST_ID_FIELD = "playlistId";
	public static final String CREATOR_FIELD = "creator";
	
	//users
	public static final String EMAIL_FIELD = "email";
	public static final String FOLLOWERS_FIELD = "followers";
	public static final String FOLLOWING_FIELD = "following";
	public static final String PASSWORD_FIELD = "password";
	public static final String CLIENT_FIELD = "client";
	
	// post
	public static final String POST_FIELD = "post";
	
	// tracks
	public static final String TRACKS_FIELD  = "tracks";
			
	// errors
	public static final String ERROR_CODE_FIELD = "code";
	public static final String ERROR_MESSAGE_FIELD = "message";
	public static final String ERRORS_FIELD = "errors";


	
	// other relevant information
	public static final String TIME_ZONE = "UTC";
	/**
	 * HH is the 24-hour clock, so "2015-03-01 18:30:00" means 6:30 pm. getDate applies this
	 * pattern together with TIME_ZONE.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	// Log-tag to identify log-information associated to this class
	private static final String LOG_TAG = JSONHandler.class.getSimpleName();
	
	
	/*
	 * let's extract data from a JSONObject and put all the information we get into a HashMap
 	 * @param fieldnames A List of the fieldnames that hold the Strings we want to retrieve
	 * @param jsonData A JSONObject created from a String via a call to createJSONObjectFromString
	 * @return data 	 	a HashMap which has a string for each fieldname registered for the 
	 * 				 	object
	 ***********************************************************************************************/
	private static HashMap<String,String> extractData(
			LinkedList<String> fieldnames, 
			JSONObject jsonData) 
					throws ResponseHandlingException
	{
		HashMap<String,String> data = new HashMap<String,String>();
		
		for (String fieldname : fieldnames)
		{
			try
			{
				// getString yields the text form of numbers and booleans, so typed values arrive
				// as strings and are parsed later by getInt or getDate. The first missing field
				// aborts the whole extraction, which makes every listed field mandatory.
				data.put(fieldname, jsonData.getString(fieldname));
			} catch (JSONException e)
			{
				throw new ResponseHandlingException(e, jsonData.toString());
			}
		}
		
		return data;
	}	
	
	
	/*
	 * Parsing function for date fields, that will transform a timestamp which 
	 * is given in the format yyyy-MM-dd HH:mm:ss in the UTC time Zone into 
	 * a Date-Object. 
	 * @param s The string containing the timestamp we want to transform
	 * @return d The timestamp in date-format of the date we parsed from s
	 **********************************************************************************************/
	private static Date getDate(String s)
			throws ResponseHandlingException
	{
			
		// now lets create the simple-dateformat that represents the Strings received from 
		// the server 
		SimpleDateFormat format = 
            new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		// With the zone fixed to UTC, "2015-03-01 12:00:00" is read as noon UTC and shows as 13:00
		// on a device at UTC+1. Without it, the device zone would be used. Locale.ENGLISH keeps
		// parsing independent of the device language. A new format is built per call because
		// SimpleDateFormat instances must not be shared across threads.
		format.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
		try
		{
			// parse only needs a matching prefix, so text after the seconds is ignored. A
			// timestamp missing a part, such as "2015-03-01", throws.
			return format.parse(s);
		} catch (ParseException e)
		{
			throw new ResponseHandlingException(e, s);
		}
	}
	

	
	/*
	 * Function should parse a string to an int value, 
	 * returns an int value, which we do not expect to exceed MaxInt 
	 ***********************************************************************************************/
	private static Integer getInt(String stringPerhapsInt)
					throws ResponseHandlingException
	{
		Integer i;
		try
		{
			// Non-numeric text, decimals such as "12.0", values beyond the int range such as
			// "2147483648", and a null string all throw. The result is therefore never null.
			i = Integer.parseInt(stringPerhapsInt);
		} catch (NumberFormatException e)
		{
			throw new ResponseHandlingException(e, stringPerhapsInt);
		}
		return i;
	}
	

	
	/*
	 * Allows to create the JSONObject we should then pass to all of the extract Methods 
	 * either pass json-section=null, if you need an object that is located in only one JSON 
	 * element (e.g. track or user) or pass the name of the field that allows for retrieval of 
	 * information, e.g. genres if we want to extract the genre-information from the server-response
	 * @param jsonString The string containing the server-output
	 * @param jsonSection The String of the section we can find in the JSON-interface. If null is 
	 * 					  passed the complete jsonString is used for the creation of the JSON
	 * @return jsonObject A JSONObject containing all information needed
	 ***********************************************************************************************/
	public static JSONObject createJSONObjectFromString(
			String jsonString, 
			String jsonSection) 
					throws ResponseHandlingException
	{
		JSONObject jsonObject;
		try
		{
			// With null the whole document is used. Otherwise the named field must hold an object;
			// a missing field, or one holding an array, throws.
			if (jsonSection == null)
			{
				jsonObject = new JSONObject(jsonString);	
			} else
			{
				// get the nested object of the given section
				jsonObject = new JSONObject (jsonString).getJSONObject(jsonSection);		
			}
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, jsonString);
		}
		
		return jsonObject;
	}

	
	/*
	 * Another small function to create a JSON-Array from a list of JSON-Objects 
	 * @param jsonObjects The list of JSONObjects to put into the array
	 * @return jsonArray The Array containing all the JSONObjects we wanted to put into the 
	 * 					 JSONArray
	 ***********************************************************************************************/
	public static JSONArray createJSONArray(List<JSONObject> jsonObjects)
	{
		// The list order becomes the array order.
		return new JSONArray(jsonObjects);
	}
	

	
	/*
	 * Another small function to create a JSON-Array from the section of 
	 * the given server-string
	 * @param jsonString The string containing the server-output
	 * @param jsonSection The name of the field holding the array
	 * @return jsonArray The Array found in the given section
	 ***********************************************************************************************/
	public static JSONArray createJSONArrayFromString (
			String jsonString,
			String jsonSection)
					throws ResponseHandlingException
	{		
		// extract the top-level json-array
		JSONArray allData;
		try
		{
			// The output must be an object whose named field holds an array. A parse failure and a
			// missing field both become a ResponseHandlingException carrying the full output.
			allData = new JSONObject(jsonString).getJSONArray(jsonSection);
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, jsonString);
		}
		
		return allData;		
	}		
	
	
	
	/*
	 * A small helper method we will use to transform a Android ContentValue-Object 
	 * to a JSONObject that we can put into an Array for Requests that require a patch-
	 * like input
	 * @param values The ContentValues object from the Android Framework
	 * @return o The JSONObject will contain all the entries that are accessible through 
	 * 			 the keySet of the ContentValues-Object
	 * @throw OutputHandlingException if the creation of the JSON does not work
	 *********************************************************************************************/
	public static JSONObject createJSONObjectFromContentValues (ContentValues values)
					throws OutputHandlingException
	{
		JSONObject o = new JSONObject();
		
		for (String key : values.keySet())
		{
			try
			{
				// getAsString turns every value into JSON text, so an Integer 5 is sent as "5". An
				// entry whose value is null is dropped, because org.json's put removes the key
				// when given null.
				o.put(key, values.getAsString(key));
			} catch (JSONException e)
			{
				throw new OutputHandlingException (e, values);
			}			
		}

		return o;
	}
		
	
	/*
	 * Another small functionality we want to implement which is creating a JSONArray
	 * from a list of Strings
	 * @param stringList expects a list of Strings. These strings will be put into a JSONArray
	 * @return jsonString the array containing all the strings as method-output
	 ***********************************************************************************************/
	public static JSONArray createJSONArrayFromListData (List<String> stringList)
		throws OutputHandlingException
	{
		JSONArray a = new JSONArray ();
		
		for (String s : stringList)
		{
				a.put(s);
		}
		
		return a;
	}
			
	
	/*
	 * This is an extract-method for boolean expressions;
	 * @param table is a simple table, which is derived from a jsonobject that represents
	 * 		  the entire output of the server
	 * @return jsonBoolean is true/false, or null if the element holds neither "true" 
	 * 					   nor "false"
	 ************************************************************************************************/
	public static Boolean extractBoolean (
			JSONObject table,
			String elementIdentifier)
					throws ResponseHandlingException
	{
		Boolean jsonBoolean;
		
		try
		{
			// getString yields the text of the value, so both JSON booleans and the strings
			// "true"/"false" match. The comparison is case-sensitive: "True" or "1" gives null,
			// while a missing field throws.
			if (table.getString(elementIdentifier).equals("true"))
			{
				jsonBoolean = true;
			} else if (table.getString(elementIdentifier).equals("false"))
			{
				jsonBoolean = false;
			} else
			{
				jsonBoolean = null;
			}
		} catch (JSONException e)
		{
			throw new ResponseHandlingException (e, table.toString());
		}
		
		return jsonBoolean;
	}
	
	
	/*
	 * Builds a User from its JSON representation, including the
	 * values of the nested stats object
	 * @param table the JSONObject describing the user
	 * @return the User built from the table
	 ***********************************************************************************************/
	public static User createUserFromJSON (
			JSONObject table)
					throws ResponseHandlingException 
	{		
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		// All twelve fields are required, links included. joinedAt must follow DATE_FORMAT and
		// playlistLimit must be an integer.
		fieldsToExtract.add(ID_FIELD);
		fieldsToExtract.add("nicename");
		fieldsToExtract.add("joinedAt");
		fieldsToExtract.add("text");
		fieldsToExtract.add("location");
		fieldsToExtract.add("slug");
		fieldsToExtract.add("userRole");
		fieldsToExtract.add("playlistLimit");
		fieldsToExtract.add("linkFacebook");
		fieldsToExtract.add("linkTwitter");
		fieldsToExtract.add("linkSoundCloud");
		fieldsToExtract.add("linkWebsite");
		HashMap<String,String> fields = JSONHandler.extractData(
				fieldsToExtract, table); // read the important information
		
		try
		{
			// some values that are contained in a nested object of the overall object
			JSONObject stats = table.getJSONObject("stats");
			// The three counts must be present and hold integer text, or getInt below throws.
			LinkedList<String> statsToExtract = new LinkedList<String>();
			statsToExtract.add("likeCount");
			statsToExtract.add("playlistCount");
			statsToExtract.add("followingCount");
			HashMap<String,String> statsMap = extractData(statsToExtract, stats);
			
			return new User(fields.get(ID_FIELD), fields.get("nicename"), 
					getDate(fields.get("joinedAt")), fields.get("text"), fields.get("location"), 
					fields.get("slug"), fields.get("userRole"), 
					getInt(fields.get("playlistLimit")), fields.get("linkFacebook"), 
					fields.get("linkTwitter"), fields.get("linkSoundCloud"), 
					fields.get("linkWebsite"),
					getInt(statsMap.get("likeCount")), 
					getInt(statsMap.get("playlistCount")), 
					getInt(statsMap.get("followingCount")));
			
		} catch (JSONException e)
		{
			// Only failures from reading the stats object are logged. Missing top-level fields
			// fail earlier, in extractData, without this log line.
			Log.d(LOG_TAG, table.toString());
			throw new ResponseHandlingException(e, table.toString());
		}
	}

	
	/*
	 * Builds a list of reduced users from a jsonArray 
	 * @param jsonUsers is the array from the server containing users 
	 * @return users is the list of the users to return  
	 * @throw ResponseHandlingException if the creation of the ReducedUser-Objects
	 * 			reports a problem
	 *********************************************************************************************/
	public static List<ReducedUser> createReducedUserListFromJSON (JSONArray jsonUsers)
					throws ResponseHandlingException
	{
		List<ReducedUser> usersToReturn = new ArrayList<ReducedUser>();
		
		try
		{			
			// An element that is not an object aborts the whole list, and the complete array is
			// reported.
			for (int i = 0; i < jsonUsers.length(); i++)
			{
				JSONObject jsonUser = jsonUsers.getJSONObject(i);
				
				usersToReturn.add(createReducedUserFromJSON(jsonUser));
			}
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, jsonUsers.toString());
		}
		
		return usersToReturn;
	}
	
	
	/*
	 * Builds a ReducedUser holding only id, nicename and slug
	 * @param table the JSONObject describing the user
	 * @return the ReducedUser built from the table
	 ***********************************************************************************************/
	public static ReducedUser createReducedUserFromJSON (
			JSONObject table)
					throws ResponseHandlingException 
	{
		
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add("id");
		fieldsToExtract.add("nicename");
		fieldsToExtract.add("slug");
		HashMap<String,String> fields = JSONHandler.extractData(
				fieldsToExtract, table); // read the important information
		
		return new ReducedUser(fields.get("id"), fields.get("nicename") , 
						fields.get("slug"));		 	
			
	}
	
	
	
	/*
	 * Builds a single search item from its JSON representation
	 * @param table the JSONObject describing the search item
	 * @return the SearchItem built from the table
	 ***********************************************************************************************/
	public static SearchItem createSearchElementFromJSON (
			JSONObject table)
					throws ResponseHandlingException 
	{
		SearchItem searchElement;
		
		// All five fields are required, and a missing one reports the whole object.
		try 
		{
			// creating the search element
			searchElement = new SearchItem(table.getString("id"), 
									   table.getString("type"), 
									   table.getString("primaryTitle"), 
									   table.getString("secondaryTitle"),
									   table.getString("url"));
		} catch (JSONException e) 
		{
			throw new ResponseHandlingException(e, table.toString());
		}
		
		return searchElement;
	}
	
	
	/*
	 * Returns a whole list of Search Elements that we will derive from a jsonArray containing
	 * all the elements; returns null if the array is null
	 * @param array from which we should derive the list of the searchitems
	 ***********************************************************************************************/
	public static List<SearchItem> createSearchElementList (JSONArray array)
				throws ResponseHandlingException
	{
		List<SearchItem> elementListToReturn;
			
		// A null array yields null rather than an empty list, so callers must check for null. An
		// empty array yields an empty list.
		if (array==null)
		{
			elementListToReturn = null;
		} else
		{
			elementListToReturn = new ArrayList<SearchItem>();
			
			try
			{
				for (int i = 0; i < array.length(); i++)
				{
					// create a search element for each element of the Array
					JSONObject searchElement = array.getJSONObject(i);
					
					elementListToReturn.add(createSearchElementFromJSON(searchElement));
				}
			} catch (JSONException e)
			{
				 throw new ResponseHandlingException(e, array.toString());
			}			
		}
		
		return elementListToReturn;
	}
		
	
	
	/*
	 * Builds a track-Object from the table given to the 
	 * function
	 * @param table what should we derive the object from
	 * @param includingAdditional whether likeCount and playCount are extracted as well
	 * @return Track object as we expect it to be built in the framework
	 ***********************************************************************************************/
	public static Track createTrackFromJSON (
			JSONObject table,
			boolean includingAdditional)
					throws ResponseHandlingException 
	{
		
		LinkedList<String> fieldsToExtract = new LinkedList<>();
		fieldsToExtract.add("id");		
		fieldsToExtract.add("postedAt");	
		fieldsToExtract.add("postedIn");
		fieldsToExtract.add("artist");
		fieldsToExtract.add("title");
		fieldsToExtract.add("streamType");
		fieldsToExtract.add("streamUrl");
		fieldsToExtract.add("backlink");
		fieldsToExtract.add("postUrl");
		// When true, likeCount and playCount become mandatory integer fields and the longer Track
		// constructor is used. When false they are not read, even if present.
		if (includingAdditional)
		{
			// add two more fields of the table that should be extracted
			fieldsToExtract.add("likeCount");
			fieldsToExtract.add("playCount");
		}		
		HashMap<String,String> fields = extractData(fieldsToExtract, table);
		
		// unknown stream types are left as null
		Track.StreamType type = null;
		try
		{
			// The server value is upper-cased so that lower-case spellings still match the enum
			// constant names. A null streamType cannot reach this line, because extractData has
			// already required the field.
			type =
					Track.StreamType.valueOf(fields.get("streamType").toUpperCase());
		} catch (IllegalArgumentException e) {

		}
		
		// now return the track with all values that could be extracted from the table
		return includingAdditional ? new Track (fields.get("id"), fields.get("title"), 
				fields.get("artist"), getDate(fields.get("postedAt")), fields.get("postedIn"), 
				fields.get("streamUrl"), fields.get("backlink"), 
				type, getInt(fields.get("likeCount")), 
				getInt(fields.get("playCount")), fields.get("postUrl") ) : new Track(fields.get("id"), fields.get("title"), 
						fields.get("artist"), getDate(fields.get("postedAt")), fields.get("postedIn"), 
						fields.get("streamUrl"), fields.get("backlink"), 
						type, fields.get("postUrl") );	 	 	
			
	}
	
	/*
	 * Builds a popular track, including its trend and play count history
	 * @param jsonTrack the JSONObject describing the track
	 * @return the Track built from the object
	 * @throws ResponseHandlingException
	 */
	public static Track createPopularTrackFromJSON (
			JSONObject jsonTrack)
					throws ResponseHandlingException 
	{

	// Every field here is required, including trend and postUrl. likeCount and playCount must hold
	// integer text.
	LinkedList<String> fieldsToExtract = new LinkedList<>();
	fieldsToExtract.add("id");
	fieldsToExtract.add("postedAt");
	fieldsToExtract.add("postedIn");
	fieldsToExtract.add("artist");
	fieldsToExtract.add("title");
	fieldsToExtract.add("streamType");
	fieldsToExtract.add("streamUrl");
	fieldsToExtract.add("backlink");
	fieldsToExtract.add("likeCount");
	fieldsToExtract.add("playCount");
	fieldsToExtract.add("trend");
	fieldsToExtract.add("postUrl");
	LinkedList<Integer> playCountHistory = new LinkedList<>();
		// The history is read before the scalar fields, so a track lacking both is reported for
		// its history, with the extra context message. Every entry must be numeric, and the list
		// keeps the server order.
		try {
			JSONArray playCountHistoryJSON = jsonTrack.getJSONArray("playCountHistory");
			for (int i=0; i < playCountHistoryJSON.length(); i++) {
				playCountHistory.add( playCountHistoryJSON.getInt(i));
			}
		} catch (JSONException e) {
			throw new ResponseHandlingException("Extracting the playCountHistory field", e, jsonTrack.toString());
		}
	HashMap<String,String> fields = extractData(fieldsToExtract, jsonTrack);

	// unknown stream types are left as null, as in createTrackFromJSON
	Track.StreamType type = null;
	try {
		type = Track.StreamType.valueOf(fields.get("streamType").toUpperCase());
	} catch (IllegalArgumentException e) {
	}

	// now return the track with all values that could be extracted from the table
	return new Track(fields.get("id"), fields.get("title"),
			fields.get("artist"), getDate(fields.get("postedAt")), fields.get("postedIn"),
			fields.get("streamUrl"), fields.get("backlink"),
			type,  getInt(fields.get("likeCount")),
			getInt(fields.get("playCount")), playCountHistory, fields.get("trend"), fields.get("postUrl") );
	}


	/*
	 * analogous to creating a list of search-elements, we will need this method
	 * to build track-lists
	 * @param array from which we should derive the list of the tracks 
	 ***********************************************************************************************/
	public static List<Track> createTrackListFromJSON (JSONArray array, boolean includingAdditional)
				throws ResponseHandlingException
	{
		List<Track> trackList = new ArrayList<Track>();
			
		
		try
		{
			// The array must not be null; unlike createSearchElementList there is no null check
			// here. An empty array gives an empty list.
			for (int i = 0; i < array.length(); i++)
			{
				// create a track for each element of the Array
				JSONObject track = array.getJSONObject(i);
				
				trackList.add(createTrackFromJSON(track, includingAdditional));
			}
		} catch (JSONException e)
		{
			 throw new ResponseHandlingException(e, array.toString());
		}			
		
		return trackList;
	}


    public static List<Track> createPopularTrackListFromJSON (JSONArray array)
            throws ResponseHandlingException
    {
        List<Track> trackList = new ArrayList<Track>();


        try
        {
            for (int i = 0; i < array.length(); i++)
            {
                // create a popular track for each element of the Array
                JSONObject track = array.getJSONObject(i);

                trackList.add(createPopularTrackFromJSON(track));
            }
        } catch (JSONException e)
        {
            throw new ResponseHandlingException(e, array.toString());
        }

        return trackList;
    }

	
	/*
	 * Builds a genre-Object from the table given to the 
	 * function
	 * @param table what should we derive the object from
	 * @return Genre object as we expect it to be built in the framework
	 ***********************************************************************************************/
	public static Genre createGenreFromJSON (JSONObject table)
					throws ResponseHandlingException 
	{
		
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add("id");
		fieldsToExtract.add("name");
		fieldsToExtract.add("slug");
		HashMap<String,String> fields = extractData(fieldsToExtract, table);
		
		// now return the genre with all values that could be extracted from the table
		return new Genre (fields.get("id"), fields.get("name"), fields.get("slug"));	 	
	}
	

	
	/*
	 * analogous to creating a list of tracks, we will need this method
	 * to build genre-lists
	 * @param array from which we should derive the list of the genres 
	 ***********************************************************************************************/
	public static List<Genre> createGenreListFromJSON (JSONArray array)
				throws ResponseHandlingException
	{
		List<Genre> genreList = new ArrayList<Genre>();
			
		
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				// create a genre for each element of the Array
				JSONObject genre = array.getJSONObject(i);
				
				genreList.add(createGenreFromJSON(genre));
			}
		} catch (JSONException e)
		{
			 throw new ResponseHandlingException(e, array.toString());
		}			
		
		// This runs only after every genre was built; a failure above skips it.
		RequestTimer.printTimer("Reached createGenreListFromJSON is done");
		return genreList;
	}
	
	
	/*
	 * Method to build a String-List out of a very general JSONArray
	 * @param array from which we should derive the list of the strings 
	 * @param fieldToExtract for an array that is a set of DataSets we
	 * 		  have to access the fields where we find the interesting 
	 * 		  data. In case of our simple string-list we just set it null
	 ***********************************************************************************************/
	public static List<String> extractStringsFromJSONArray(
				JSONArray array,
				String fieldToExtract)
					throws ResponseHandlingException
	{
		List<String> stringsToReturn = new ArrayList<String>();
		// The index is declared outside the loop so the catch block can report which element
		// failed. For example, a failure on the fourth entry is reported as element 3.
		int i = 0;
		
		try
		{
			for (; i < array.length(); i++)
			{
				if (fieldToExtract == null)
				{
					stringsToReturn.add(array.getString(i));
				} else
				{
					stringsToReturn.add(array.getJSONObject(i).getString(fieldToExtract));						
				}
			}
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, "Element "+Integer.toString(i)
					+"in: \n"+array.toString());
		}
		
		return stringsToReturn;
	}
	
	
	/*
	 * Builds a Smartlist from its JSON representation
	 * @param table the JSONObject describing the smartlist
	 * @return the Smartlist built from the table
	 ***********************************************************************************************/
	public static Smartlist createSmartlistFromJSON (
			JSONObject table)
					throws ResponseHandlingException 
	{
		
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		// All seven fields are required and "order" must hold integer text. The constructor below
		// takes handle second, not in extraction order.
		fieldsToExtract.add("term_id");
		fieldsToExtract.add("name");
		fieldsToExtract.add("short");
		fieldsToExtract.add("img");
		fieldsToExtract.add("icon");
		fieldsToExtract.add("order");
		fieldsToExtract.add("handle");
		HashMap<String,String> fields = JSONHandler.extractData(
				fieldsToExtract, table); // read the important information
		
		// finally lets extract all the information of the JSONObject that we are given 
		return new Smartlist(fields.get("term_id"), fields.get("handle"), 
								fields.get("name"), fields.get("short"), 
								fields.get("img"), fields.get("icon"), 
								getInt(fields.get("order")));
	 	 	
			
	}
	

	
	/*
	 * Returns a whole list of Smartlists
	 * @param array from which we should derive the list of the 
	 * 		  smartlists 
	 ***********************************************************************************************/
	public static List<Smartlist> createSmartlistListFromJSON (JSONArray array)
				throws ResponseHandlingException
	{
		List<Smartlist> smartlistList = new ArrayList<Smartlist>();
			
		try
		{
		
			for (int i = 0; i < array.length(); i++)
			{
				// create a smartlist for each element of the Array
				JSONObject smartlist = array.getJSONObject(i);
				
				smartlistList.add(createSmartlistFromJSON(smartlist));
			}
		} catch (JSONException e)
		{
			 throw new ResponseHandlingException(e, array.toString());
		}			
		
		return smartlistList;
	}
	
	
	/*
	 * Builds a Recommendation from its JSON representation
	 * @param table the JSONObject describing the recommendation
	 * @return the Recommendation built from the table
	 ***********************************************************************************************/
	public static Recommendation createRecommendationFromJSON (
			JSONObject table)
					throws ResponseHandlingException 
	{
	
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add("id");
		fieldsToExtract.add("type");
		fieldsToExtract.add("title");
		HashMap<String,String> fields = extractData(
				fieldsToExtract, table); // read the important information
		
		// finally lets create the recommendation
		return new Recommendation (fields.get("id"), fields.get("type"), fields.get("title"));
			
	}
	


	/*
	 * Function that extracts the playlistinformation from the object 
	 * we receive from the server, including creator, track count and followers 
	 * @param table the JSONObject describing the playlist
	 * @return the Playlist built from the table
	 ***********************************************************************************************/
	public static Playlist createPlaylistFromJSON (
			JSONObject table)
					throws ResponseHandlingException 
	{

		// "creator" is required here and is read again below as an object that must contain an id.
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add("playlistId");
		fieldsToExtract.add("title");
		fieldsToExtract.add("type");
		fieldsToExtract.add("createdAt");
		fieldsToExtract.add("lastUpdated");
		fieldsToExtract.add("creator");
		fieldsToExtract.add("likeCount");
		HashMap<String,String> fields = extractData(
				fieldsToExtract, table); // read the important information

		try
		{
			// load Creator 
			JSONObject jsonCreator = table.getJSONObject("creator");
			String creatorID = jsonCreator.getString("id");

			// load the track count
			JSONObject stats = table.getJSONObject("stats");
			// tracksCount must hold integer text. A NumberFormatException from valueOf is not a
			// JSONException, so it passes out of this method unwrapped.
			Integer songCount = Integer.valueOf(stats.getString("tracksCount"));
			
			// lets extract the followers       				
			JSONArray followList = table.getJSONArray("followers");
			List<ReducedUser> followers = new LinkedList<ReducedUser>();

			if (followList.length() != 0)
			{				
				for (int i = 0; i < followList.length(); i++)
				{				
					// first extract the current object 
					JSONObject follower = followList.getJSONObject(i);

					// now lets create the user that is included here
					ReducedUser currentFollower = JSONHandler.createReducedUserFromJSON(follower);

					followers.add(currentFollower);
				}
			}
			
			return new Playlist(fields.get("playlistId"), fields.get("title"),
					fields.get("type"), getDate(fields.get("createdAt")), 
					getDate(fields.get("lastUpdated")), creatorID, followers, 
					songCount,  
					getInt(fields.get("likeCount")));			 		 

		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, table.toString());
		} 	 	 	

	}
	
	
	/*
	 * The Result format for a playlist we created is
	 * 
	 * a) little different from the playlist
	 * b) contains less information than a retrieved playlist
	 * c) has a structure different from the playlist retrieval 
	 * 	  and will therefore be extracted with a slightly different
	 *    procedure
	 * @param table the JSONObject returned for the created playlist
	 * @return the Playlist built from the table
	 ***********************************************************************************************/
	public static Playlist createCreatedPlaylistFromJSON (
			JSONObject table)
					throws ResponseHandlingException 
	{
		
		// A created playlist has only id and date at the top level, with creator and title nested
		// in "data". The Playlist built from it uses date for both timestamps, fixes the type to
		// the value of PLAYLIST_FIELD, leaves followers null and sets both counts to zero. Callers
		// must therefore expect null followers from this builder.
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add("id");
		fieldsToExtract.add("date");
		HashMap<String,String> fields = extractData(
				fieldsToExtract, table); // read the important information
		
		String creatorID;
		String playlistTitle;
		// load the creator and title from the nested data object
		try
		{
			JSONObject playlistContent = table.getJSONObject("data");
			creatorID = playlistContent.getString(CREATOR_FIELD);
			playlistTitle = playlistContent.getString(TITLE_FIELD);
		} catch (JSONException e)
		{
			e.printStackTrace();
			throw new ResponseHandlingException (e, table.toString());
		}
			
		// being informed about all the fields of the table
		// we can now create the Object 
		return new Playlist(fields.get("id"), playlistTitle, 
							PLAYLIST_FIELD, getDate(fields.get("date")),
							getDate(fields.get("date")), creatorID, null, 
							Integer.valueOf(0), Integer.valueOf(0));	
				
	}
	

	
	/*
	 * Builds a playlist from an element of a playlist array
	 * @param table the JSONObject describing the playlist
	 * @return the Playlist built from the table, without followers
	 ***********************************************************************************************/
	public static Playlist createPlaylistFromJSONArray (
			JSONObject table)
					throws ResponseHandlingException 
	{
		
		// This variant reads "id" rather than "playlistId", and "creator" as a plain value. It
		// takes trackCount from the top level instead of the stats object, and leaves followers
		// null.
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add("id");
		fieldsToExtract.add("title");
		fieldsToExtract.add("type");
		fieldsToExtract.add("createdAt");
		fieldsToExtract.add("lastUpdated");
		fieldsToExtract.add("creator");
		fieldsToExtract.add("trackCount");
		fieldsToExtract.add("likeCount");
		HashMap<String,String> fields = extractData(
				fieldsToExtract, table); // read the important information

		Integer trackCount = getInt(fields.get("trackCount"));
		
		return new Playlist(fields.get("id"), fields.get("title"),
				fields.get("type"), getDate(fields.get("createdAt")), 
				getDate(fields.get("lastUpdated")), 
				fields.get("creator"), null, 
				trackCount == null ? 0 : trackCount ,
				getInt(fields.get("likeCount")));
					                	                
	}
	

	
	
	/*
	 * Builds a list of playlists from a jsonArray
	 * @param array from which we should derive the list of the 
	 * 		  playlists 
	 ***********************************************************************************************/
	public static List<Playlist> createPlaylistList (JSONArray array)
				throws ResponseHandlingException
	{
		List<Playlist> playlistList = new ArrayList<>();
			
		
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				// create a playlist for each element of the Array
				JSONObject playlist = array.getJSONObject(i);
				
				playlistList.add(createPlaylistFromJSONArray(playlist));
			}
		} catch (JSONException e)
		{
			 throw new ResponseHandlingException(e, array.toString());
		}			
		
		return playlistList;
	}	
	
	
	
	/*
	 * A small construction function that derives the 
	 * userId and token of a login
	 * @param jsonloginData is the data we create a logindata-object of
	 *********************************************************************************************/
	public static LoginData createLoginDataFromJSON (JSONObject jsonLoginData)
				throws ResponseHandlingException
	{
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add(USER_ID_FIELD);
		fieldsToExtract.add("token");
		HashMap<String, String> fields 
			= JSONHandler.extractData(fieldsToExtract, jsonLoginData);
		
		// LoginData takes the token first and the user id second, the reverse of the extraction
		// order above.
		return new LoginData(fields.get("token"), fields.get(USER_ID_FIELD));
		
	}
	
	
	/*
	 * returns a string that indicates if the latest request has been 
	 * performed with success
	 * @param jsonResetData is the data we extract success/failure from 
	 *********************************************************************************************/
	public static String createStringFromResetRequest (JSONObject jsonResetData)
				throws ResponseHandlingException
	{
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		// SUCCESS_RESPONSE serves here as a field name, whereas checkForSuccess uses it as the
		// expected value of status. The returned string is the field's text, for example "true"
		// for a JSON boolean.
		fieldsToExtract.add(SUCCESS_RESPONSE);
		HashMap<String, String> fields 
			= JSONHandler.extractData(fieldsToExtract, jsonResetData);
		
		return fields.get(SUCCESS_RESPONSE);
		
	}
	
	
	/*
	 * Builds a post, including the ids of its tracks
	 * @param jsonPostData is the data describing the post 
	 *********************************************************************************************/
	public static Post createPostFromJSON (JSONObject jsonPostData)
				throws ResponseHandlingException
	{
		LinkedList<String> fieldsToExtract = new LinkedList<String>();
		fieldsToExtract.add("id");
		fieldsToExtract.add("plainTitle");
		fieldsToExtract.add("artist");
		fieldsToExtract.add("title");
		fieldsToExtract.add("editorial");
		fieldsToExtract.add("postedAt");
		fieldsToExtract.add("artwork");
		fieldsToExtract.add("slug");
		HashMap<String, String> fields 
			= JSONHandler.extractData(fieldsToExtract, jsonPostData);
		
		// A missing tracks array leaves this list empty. The first entry without an object or id
		// stops the loop.
		LinkedList<String> trackIDs = new LinkedList <String> ();
		try
		{
			JSONArray jsonTracks = jsonPostData.getJSONArray(TRACKS_FIELD);
			if (jsonTracks.length() != 0)
			{
				for (int i = 0; i < jsonTracks.length(); i++)
				{
					trackIDs.add(jsonTracks.getJSONObject(i).getString(ID_FIELD));				
				}
			}
		} catch (JSONException e)
		{
			// the track ids are optional, keep the ids collected so far
		}
		
		return new Post(fields.get(ID_FIELD), fields.get("plainTitle"), 
				fields.get("artist"), fields.get(TITLE_FIELD), 
				fields.get("editorial"), fields.get("artwork"), 
				getDate(fields.get("postedAt")), trackIDs, fields.get("slug"));
		
	}
	
	
	/*
	 * Returns the highest page that is available for the 
	 * table we passed into the method. If no pagination 
	 * params are available inside the table we will 
	 * throw an extract exception 
	 ***********************************************************************************************/
	public static int getPaginationLimit (JSONObject pagination)
				throws ResponseHandlingException
	{
		try
		{
			// getInt accepts a JSON number or numeric text. A missing field throws rather than
			// defaulting to a single page.
			return pagination.getInt(TOTAL_PAGES_FIELD);
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, pagination.toString());
		}
	}
	
	
	/*
	 * Returns the number of items that will 
	 * be ordered in a page in the pagination
	 ***********************************************************************************************/
	public static int getItemsPerPage (JSONObject pagination)
				throws ResponseHandlingException
	{
		try
		{
			return pagination.getInt(ITEMS_PER_PAGE);
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, pagination.toString());
		}
	}
	
	
	/*
	 * Returns the current page of the pagination
	 ***********************************************************************************************/
	public static int getPaginationPage (JSONObject pagination)
				throws ResponseHandlingException
	{
		try
		{
			return pagination.getInt(PAGE_FIELD);
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, pagination.toString());
		}
	}

	
	
	/*
	 * Test if a successful feedback has been received from the 
	 * server
	 ***********************************************************************************************/
	public static Boolean checkForSuccess (JSONObject jsonObject)
				throws ResponseHandlingException
	{
		Boolean success;
		try
		{
			// A missing status throws rather than giving false. The comparison against "success"
			// is exact and case-sensitive.
			success = jsonObject.getString(STATUS_FIELD).equals(SUCCESS_RESPONSE);
		} catch (JSONException e)
		{
			throw new ResponseHandlingException(e, jsonObject.toString());
		}
		
		return success;
	}
	
	
	/*
	 * The goal of this method is it to extract the first 
	 * error from the sever output. If there is no error
	 * null will be returned 
	 ***********************************************************************************************/
	public static APIException findAPIError (String serverOutput)
				throws ResponseHandlingException
	{
		// now also check for the error case here
		JSONArray jsonErrors;
		try 
		{
			// A missing "errors" field and output that is not JSON at all both end up in this
			// catch. Both are reported as "no error", so a null return does not prove the output
			// was well-formed.
			jsonErrors = 
					JSONHandler.createJSONArrayFromString(serverOutput, ERRORS_FIELD);
		} catch (ResponseHandlingException innerE)
		{
			// no error here 
			return null;
		}
		
		// we have to retrieve the error from the 
		// array of errors 
		JSONObject jsonError;
		try
		{
			// Only the first error becomes an exception. An "errors" array that is present but
			// empty throws here instead of returning null.
			jsonError = jsonErrors.getJSONObject(0);
		} catch (JSONException apie)
		{
			throw new ResponseHandlingException(apie, jsonErrors.toString());
		}

		// expecting the APIException to represent  
		// the error on the server-side
		return new APIException(null, JSONHandler.getErrorCode(jsonError), 
				JSONHandler.getErrorMessage(jsonError));
		
	}
	
	
	/*
	 * Isolated method to extract the error code string from 
	 * an error object of the server
	 ***********************************************************************************************/
	public static String getErrorCode (JSONObject jsonError)
				throws ResponseHandlingException
	{
		String errorCode;
		try
		{
			// getString gives a numeric code as text, so 404 becomes "404".
			errorCode = jsonError.getString(ERROR_CODE_FIELD);
		} catch (JSONException e)
		{
			throw new ResponseHandlingException (e, jsonError.toString());
		}
		
		return errorCode;
		
	}
	
	
	/*
	 * Isolated method to extract the error message string from 
	 * an error object of the server
	 ***********************************************************************************************/
	public static String getErrorMessage (JSONObject jsonError)
				throws ResponseHandlingException
	{
		String errorMessage;
		try
		{
			errorMessage = jsonError.getString(ERROR_MESSAGE_FIELD);
		} catch (JSONException e)
		{
			throw new ResponseHandlingException (e, jsonError.toString());
		}
		
		return errorMessage;
		
	}
	
	
}
