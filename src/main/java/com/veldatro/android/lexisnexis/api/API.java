/*
 * Wraps the app's JSON web service: each public static method builds a path under BASEURL, fetches
 * bytes with HTTP.getByteArray, unwraps the reply with parseJSON and turns the maps into pojos
 * with parseUser or parseContentList. State is shared through static fields here and in App. That
 * state covers the fields-of-law and topic lookup maps that content ids are resolved against, and
 * the current user whose topic and field lists the subscription methods edit. It also covers
 * SharedPreferences entries that act as an offline cache for bookmarks and fields of law.
 * App.topicsList must be filled before content is parsed, because getTopicsByIDs reads it without
 * loading it. Bookmarked HTML pages are saved to disk by the DownloadHTML task that
 * checkOfflineBookmarks starts.
 */
package com.veldatro.android.lexisnexis.api;

import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.HTTP;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.FieldOfLaw;
import com.veldatro.android.lexisnexis.pojos.GeneralSuccess;
import com.veldatro.android.lexisnexis.pojos.Topic;
import com.veldatro.android.lexisnexis.pojos.User;
import com.veldatro.android.lexisnexis.pojos.UserFieldOfLaw;
import com.veldatro.android.lexisnexis.pojos.UserTopic;

import hirondelle.date4j.DateTime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class API {
	/**
	 * Paths such as "user/" are appended with no separator, so a value given through the system
	 * property must end with "/" like the default does.
	 */
	public static final String BASEURL = System.getProperty("lexisnexis.api.baseurl", "https://ws.app.example/");
	/**
	 * date4j format patterns: WWWW is the weekday name, MMMM the month name, and DD, MM and YYYY
	 * are zero-padded numbers. Names are rendered in the locale passed to format.
	 */
	public static final String displayDateFormat = "WWWW, DD.MM.YYYY";
	public static final String displayFullDateFormat = "WWWW, DD. MMMM YYYY";
	public static final String displayMonthFormat = "MMMM";
	/**
	 * Used for the von and bis query values in getEventsOfDateRange; it contains no names, so the
	 * locale does not change its output.
	 */
	public static final String displayDataBaseFormat = "YYYY-MM-DD";
	public static final String displayDateMonthFormat = "MMMM, YYYY";
	/**
	 * Plain int codes of the same kind as the errorCode that parseJSON puts into an
	 * APICallErrorException; 999 stands apart from the consecutive 1 to 19.
	 */
	public static final int E_INVALID_TOKEN = 1;
	public static final int E_AUTHENTICATION_FAILED_ERROR = 2;
	public static final int E_INTERNAL_DATABASE_ERROR = 3;
	public static final int E_OBJECT_NOT_FOUND_ERROR = 4;
	public static final int E_OBJECT_ALREADY_EXISTS_ERROR = 5;
	public static final int E_USER_NOT_VERIFIED_ERROR = 6;
	public static final int E_USER_ALREADY_EXISTS_ERROR = 7;
	public static final int E_EMAIL_ALREADY_USED_ERROR = 8;
	public static final int E_FAILED_VALIDATION_USER_ERROR = 9;
	public static final int E_RG_NOT_FOUND = 10;
	public static final int E_TOPICS_NOT_FOUND = 11;
	public static final int E_PURCHASE_COULD_NOT_BE_ADDED = 12;
	public static final int E_MAX_NUMBER_USAGE_REACHED = 13;
	public static final int E_EXPIRED_TOKEN = 14;
	public static final int E_PASSWORDCHANGE_DID_FAIL = 15;
	public static final int E_TRIAL_PERIOD_FINISHED = 16;
	public static final int E_HW_WAS_ALREADY_USED_FOR_TRIAL = 17;
	public static final int E_EXPIRED_GLP_USER = 18;
	public static final int E_INVALID_GLP_USER = 19;
	public static final int E_UNSPECIFIED_SERVER_ERROR = 999;
	
	/**
	 * German locale passed to DateTime.format, which affects weekday and month names in the
	 * display patterns.
	 */
	public static final Locale locale = new Locale("de");
	
	/**
	 * Cache of top-level fields of law only (no subfields), filled once by getFieldsOfLaw and
	 * reset to null by logoutUser so the next call fetches again.
	 */
	public static ArrayList<FieldOfLaw> fieldsOfLawKeys = null;
	/**
	 * Emptied by logoutUser; it is not read anywhere in this class.
	 */
	public static ArrayList<Integer> searchFilterFieldOfLawIDs = new ArrayList<Integer>();
	
	private static API instance;
	private static JsonFactory factory;
	private static ObjectMapper mapper;
	/**
	 * Reused for every readValue call so that untyped JSON objects come back as String-keyed maps.
	 */
	private static TypeReference<HashMap<String, Object>> typeRef;
	
	/**
	 * While instance is null, every call builds a new API, and the constructor re-creates the
	 * static factory, mapper and typeRef. mapper stays null until this has run at least once, so
	 * getAllTopics, which reads mapper directly, depends on an earlier getInstance call.
	 */
	public static API getInstance() {
		if (instance == null) {
			return new API();
		} else 
		return instance;
	}

	private API() {
		factory = new JsonFactory();
		mapper = new ObjectMapper(factory);
		typeRef = new TypeReference<HashMap<String, Object>>() {};
	}
	
	/**
	 * Example: superID 5 and contentID 42 give BASEURL + "text/5/42.html". checkOfflineBookmarks
	 * and DownloadHTML derive local file names from the last segment of this URL, so changing the
	 * format changes which cached files are found.
	 */
	public static String getContent(int superID, int contentID) {
		return BASEURL + "text/" + superID +"/" + contentID + ".html";
	}
	
	/**
	 * POSTs the device id and reads superid, hwid and execution_date from the map that parseJSON
	 * leaves after unwrapping general_success. A missing key fails on toString, which is why the
	 * method declares plain Exception.
	 */
	public static GeneralSuccess createDefaultLexisNexisAppUser()
			throws Exception {
		
		String path = "user/";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		
		nameValuePairs.add(new BasicNameValuePair("hwid", getHardwareId()));
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.POST,
				nameValuePairs);
		
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));

		GeneralSuccess generalSuccess = new GeneralSuccess();
		// toString before parseInt accepts superid whether the JSON holds it as a number or as a
		// string.
		generalSuccess.superID = Integer.parseInt(resultMap.get("superid").toString());
		generalSuccess.hwID = resultMap.get("hwid").toString();
		generalSuccess.executionDate = new DateTime(resultMap.get("execution_date").toString());

		return generalSuccess;
	}
	
	/**
	 * The server reply must hold its list under "content" once parseJSON has peeled off any
	 * "contents" wrapper.
	 */
	public static ArrayList<Content> getContentOfRG(int fieldOfLawID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		String path = "content/rg/" + fieldOfLawID + ".json";

		return getContentList(new URL(BASEURL + path));
	}

	public static ArrayList<Content> getNewsMonitorContent(int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		String path = "content/all/" + superID + ".json";
		
		// The general feed keeps every item, while getUserNewsMonitorContent reads "user_content"
		// and drops types the user switched off in preferences.
		return getMonitorContentList(new URL(BASEURL + path), "content", false);
	}
	
	public static ArrayList<Content> getUserNewsMonitorContent(int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		String path = "content/user/" + superID + ".json";
		
		return getMonitorContentList(new URL(BASEURL + path), "user_content", true);
	}
	
	/**
	 * Looks ids up in the flat map that holds both top-level fields and subfields, so either kind
	 * resolves. The result follows the order of IDs, repeats duplicates and skips unknown ids. If
	 * the map is still null, it is downloaded first on the calling thread, and download failures
	 * are only printed.
	 */
	public static ArrayList<FieldOfLaw> getFieldsOfLawsByIDs(ArrayList<Integer> IDs) {
		if (App.fieldsOfLawList == null) {
			try {
				downloadTopicsAndFieldsOfLaw();
			} catch (DownloadException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (APICallErrorException e) {
				e.printStackTrace();
			}
		}
		ArrayList<FieldOfLaw> resultList = new ArrayList<FieldOfLaw>();
		for (Integer id : IDs) {
			if (App.fieldsOfLawList.containsKey(id)) {
				resultList.add(App.fieldsOfLawList.get(id));
			}
		}
		return resultList;
	}
	
	/**
	 * Relies on App.topicsList already being set; unlike getFieldsOfLawsByIDs, it never triggers a
	 * download. Unknown ids are dropped.
	 */
	public static ArrayList<Topic> getTopicsByIDs(ArrayList<Integer> IDs) {
		ArrayList<Topic> resultList = new ArrayList<Topic>();
		for (Integer id : IDs) {
			if (App.topicsList.containsKey(id)) {
				resultList.add(App.topicsList.get(id));
			}
		}
		return resultList;
	}
	
	/**
	 * Returns a new list holding the parent's subfields, so the caller can modify it without
	 * touching the cached FieldOfLaw. An id not in the map gives an empty list.
	 */
	public static ArrayList<FieldOfLaw> getSubFieldsOfLawsByID(int id) {
		ArrayList<FieldOfLaw> resultList = new ArrayList<FieldOfLaw>();
		if (App.fieldsOfLawList.containsKey(id)) {
			resultList.addAll(App.fieldsOfLawList.get(Integer.valueOf(id)).subfields);
		}
		return resultList;
	}
	
	/**
	 * Makes two requests in sequence. The first rebuilds App.fieldsOfLawList and persists it as
	 * Gson JSON under "fieldsOfLawList", and the second does the same for topics under
	 * "topicsList". If the topics request fails, the new fields of law are already stored, while
	 * App.topicsList keeps its previous value. commit writes the preferences synchronously before
	 * the method goes on.
	 */
	public static void downloadTopicsAndFieldsOfLaw() throws MalformedURLException, DownloadException,
			APICallErrorException {
		
		HashMap<String, Object> resultMap = null;
		ArrayList<HashMap<String, Object>> content = null;
		
		String path = "rechtsgebiete/all.json";
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		resultMap = API.getInstance().parseJSON(new String(data));
		 
		// The rechtsgebiete array arrives as a list of maps because the JSON is read untyped.
		content = (ArrayList<HashMap<String, Object>>) resultMap.get("rechtsgebiete");
		
		App.fieldsOfLawList = new HashMap<Integer, FieldOfLaw>();
		
		for (HashMap<String, Object> contentItem : content) {
			FieldOfLaw item = new FieldOfLaw();
			item.id = (Integer) contentItem.get("id");
			item.name = (String) contentItem.get("name");
			
			ArrayList<FieldOfLaw> subfields = new ArrayList<FieldOfLaw>();
			ArrayList<HashMap<String, Object>> tmpSubfields = (ArrayList<HashMap<String, Object>>) contentItem.get("subfields");
			// Each subfield is stored twice: inside its parent's subfields list and as its own
			// entry in the flat map. That is why getFieldsOfLawsByIDs can resolve subfield ids
			// directly. An id seen twice keeps the last put.
			for (HashMap<String, Object> hashMap : tmpSubfields) {
				FieldOfLaw subitem = new FieldOfLaw();
				subitem.id = (Integer) hashMap.get("id");
				subitem.name = (String) hashMap.get("name");
				subfields.add(subitem);
				App.fieldsOfLawList.put(subitem.id, subitem);
			}
			
			item.subfields = subfields;
			App.fieldsOfLawList.put(item.id, item);
		}
		
		if (App.fieldsOfLawList != null) {
			Gson gson = new Gson();
			
			String json = gson.toJson(App.fieldsOfLawList);
			App.preferences.edit().putString("fieldsOfLawList", json).commit();
		}
		
		path = "topics/all.json";
		
		data = HTTP.getByteArray(new URL(BASEURL + path));
		resultMap = API.getInstance().parseJSON(new String(data));
		 
		content = (ArrayList<HashMap<String, Object>>) resultMap.get("themen");
		
		App.topicsList = new HashMap<Integer, Topic>();
		
		for (HashMap<String, Object> contentItem : content) {
			Topic item = new Topic();
			item.id = (Integer) contentItem.get("id");
			item.name = (String) contentItem.get("name");
			// The hot value must be a JSON integer; Jackson reads small integers as Integer, so
			// the cast holds.
			item.hot_count = (Integer) contentItem.get("hot");
			App.topicsList.put(item.id, item);
		}
		
		if (App.topicsList != null) {
			Gson gson = new Gson();
			
			String json = gson.toJson(App.topicsList);
			App.preferences.edit().putString("topicsList", json).commit();
		}
	}
	
	public static ArrayList<FieldOfLaw> getFieldsOfLaw()
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		// Only the first call goes to the network or the cache; later calls return the same list
		// object until logoutUser nulls it.
		if (fieldsOfLawKeys == null) {
			HashMap<String, Object> resultMap = null;
			ArrayList<HashMap<String, Object>> content = null;
			
			try {
				String path = "rechtsgebiete/all.json";
				
				byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
				// The raw reply is stored before parsing, so the offline branch below always
				// reparses the last downloaded text.
				App.preferences.edit().putString("fieldsoflaw", new String(data)).commit();
				resultMap = API.getInstance().parseJSON(new String(data));
			} catch (DownloadException e) {
				// offline: fall back to the last cached response
				resultMap = API.getInstance().parseJSON(App.preferences.getString("fieldsoflaw", ""));
			}
			content = (ArrayList<HashMap<String, Object>>) resultMap.get("rechtsgebiete");
			
			// Only id and name are copied here, so these entries carry no subfields, unlike those
			// in App.fieldsOfLawList.
			fieldsOfLawKeys = new ArrayList<FieldOfLaw>();
			
			for (HashMap<String, Object> contentItem : content) {
				FieldOfLaw item = new FieldOfLaw();
				item.id = (Integer) contentItem.get("id");
				item.name = (String) contentItem.get("name");
				fieldsOfLawKeys.add(item);
			}
		}
		
		return fieldsOfLawKeys;
	}
	
	/**
	 * The output stays index-aligned with the input. For example, ids [3, 99] where only 3 is
	 * known give [name of 3, "Unknown"]. App.fieldsOfLawList must be non-null.
	 */
	public static ArrayList<String> getRechtsGebieteNames(ArrayList<Integer> fieldsOfLawIDsList)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		ArrayList<String> stringList = new ArrayList<String>();
		
		for (Integer fieldOfLawID : fieldsOfLawIDsList) {
			if (App.fieldsOfLawList.containsKey(fieldOfLawID)) {
				stringList.add(App.fieldsOfLawList.get(fieldOfLawID).name);
			} else {
				stringList.add("Unknown");
			}
		}
		
		return stringList;
	}
	
	/**
	 * Unwraps the response in a fixed order. An "error" object becomes an APICallErrorException,
	 * with its errorCode string parsed to an int. Otherwise "general_success" is unwrapped, then
	 * contents, user_contents, events, user_events, user and user_topic in turn. Callers get the
	 * innermost map and look up list keys such as "content" or "month" in it. Text that cannot be
	 * read as JSON, an empty cache included, gives a DownloadException, as a failed download does.
	 */
	public HashMap<String, Object> parseJSON(String json) throws APICallErrorException, DownloadException {
		HashMap<String, Object> resultMap = null;
		
		try {
			// Jackson returns JSON objects as LinkedHashMap, a HashMap subclass, and arrays as
			// ArrayList, which is why the casts below and in callers hold.
			resultMap = mapper.readValue(json, typeRef);
			if (resultMap.containsKey("error")) {
			    HashMap<String, Object> errorMap = (HashMap<String, Object>) resultMap.get("error");
			    // errorCode must be a JSON string for this cast; for example "14" becomes 14,
			    // which is E_EXPIRED_TOKEN. The message is passed on through toString.
			    throw new APICallErrorException(Integer.parseInt((String) errorMap.get("errorCode")), errorMap.get("message").toString());
			} else if (resultMap.containsKey("general_success")) {
				resultMap = (HashMap<String, Object>) resultMap.get("general_success");
			}
			
			// Each check below replaces resultMap with its inner map, so nested wrappers are peeled
			// off level by level. Reordering these checks changes which map callers receive.
			if (resultMap.containsKey("contents")) {
				resultMap = (HashMap<String, Object>) resultMap.get("contents");
			}
			
			if (resultMap.containsKey("user_contents")) {
				resultMap = (HashMap<String, Object>) resultMap.get("user_contents");
			}
			
			if (resultMap.containsKey("events")) {
				resultMap = (HashMap<String, Object>) resultMap.get("events");
			}
			
			if (resultMap.containsKey("user_events")) {
				resultMap = (HashMap<String, Object>) resultMap.get("user_events");
			}
			
			if (resultMap.containsKey("user")) {
				resultMap = (HashMap<String, Object>) resultMap.get("user");
			}
			
			// The key is matched exactly, so replies wrapped in "user_topics" or
			// "user_rechtsgebiete" are left as they are, and the subscription methods unwrap those
			// themselves.
			if (resultMap.containsKey("user_topic")) {
				resultMap = (HashMap<String, Object>) resultMap.get("user_topic");
			}
			
		} catch (JsonParseException e) {
			throw new DownloadException(e.toString(), e.getStackTrace());
		} catch (JsonMappingException e) {
			throw new DownloadException(e.toString(), e.getStackTrace());
		} catch (IOException e) {
			throw new DownloadException(e.toString(), e.getStackTrace());
		}
		return resultMap;
	}
	
	///Events
	
	public static ArrayList<Content> getEvents(int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		HashMap<String, Object> resultMap = null;
		
		String path = "events/all/" + superID + ".json";
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseContentList(resultMap, "month", false);
	}
	
	public static ArrayList<Content> getEventsOfDateRange(DateTime from, DateTime to)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		HashMap<String, Object> resultMap = null;
		
		// Both ends are formatted as year-month-day digits with hyphens, which need no URL
		// encoding in the von and bis parameters.
		String fromDate = from.format(displayDataBaseFormat, locale);
		String toDate = to.format(displayDataBaseFormat, locale);
		
		String path = "events/vonbis/all.json?von=" + fromDate + "&bis=" + toDate;
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseContentList(resultMap, "month", false);
	}

	public static ArrayList<Content> getUserEvents(int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		HashMap<String, Object> resultMap = null;
		
		String path = "events/user/" + superID + ".json";
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseContentList(resultMap, "month", false);
	}
	
	/**
	 * The list for events linked to a news item sits under "newsnr" in the unwrapped map.
	 */
	public static ArrayList<Content> getEventsforNews(int newsID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		HashMap<String, Object> resultMap = null;
		
		String path = "events/newsid/" + newsID + ".json";
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseContentList(resultMap, "newsnr", false);
	}
	
	//search
	
	public static ArrayList<Content> getContentFromFullTextSearch(String searchTerm, int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		// The term is URL-encoded, so for example "Miete & Kauf" becomes "Miete+%26+Kauf" and its
		// "&" cannot split the query.
		String path = "search/" + superID + ".json?searchTerm=" + encodeQueryValue(searchTerm);
		
		return getContentList(new URL(BASEURL + path));
	}
	
	public static ArrayList<Content> getContentFromFullTextSearchWithRG(String searchTerm, int superID,
			ArrayList<Integer> fieldOfLawIDs)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		String path = "search/" + superID + ".json?searchTerm=" + encodeQueryValue(searchTerm);
		
		// Each id adds its own rg parameter: ids [2, 7] append "&rg=2&rg=7", and an empty list
		// adds none.
		for (Integer integer : fieldOfLawIDs) {
			path += "&rg=" + integer;
		}
		
		// Writes the full request path, search term included, to the log.
		Log.i("ln", path);
		
		return getContentList(new URL(BASEURL + path));
	}
	
	// URL-encodes a query parameter value; null is passed through unchanged
	private static String encodeQueryValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	private static ArrayList<Content> getContentList(URL url) throws MalformedURLException, DownloadException, APICallErrorException {
		byte[] data = HTTP.getByteArray(url);
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseContentList(resultMap, "content", false);
	}
	
	/**
	 * tag selects which key in the unwrapped map holds the list, and filterEnabled switches on the
	 * per-type preference filter in parseContentList.
	 */
	private static ArrayList<Content> getMonitorContentList(URL url, String tag, boolean filterEnabled) throws MalformedURLException, DownloadException, APICallErrorException {
		byte[] data = HTTP.getByteArray(url);
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseContentList(resultMap, tag, filterEnabled);
	}
	
	//user stuff
	
	public static User loginGLPUser(String username, String password, int superID) throws MalformedURLException,
			DownloadException, APICallErrorException {
		HashMap<String, Object> resultMap = null;
		
		String path = "user/" + superID + "/glplogin.json";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("pwd", password));
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.POST,
				nameValuePairs);
		resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseUser(resultMap);
	}

	public static User loginNewsMonitorUser(String email, String pwd, int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		HashMap<String, Object> resultMap = null;

		String path = "/user/" + superID + "/nmlogin.json";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("pwd", pwd));

		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.POST,
				nameValuePairs);
		resultMap = API.getInstance().parseJSON(new String(data));

		return parseUser(resultMap);
	}
	
	/**
	 * Delegates with null names, so only email and pwd are posted.
	 */
	@Deprecated
	public static User createLexisAppUser(String email, String pwd, int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		return createLexisAppUser(email, pwd, null, null, superID);
	}

	public static User createLexisAppUser(String email, String pwd, String vorname, String nachname, int superID)
			throws MalformedURLException, DownloadException,
			APICallErrorException {
		HashMap<String, Object> resultMap = null;

		String path = "user/" + superID + "/register.json";

		// Names are sent only if at least one is non-null; with one name set and the other null,
		// both pairs are added and the null one carries a null value. paramCount also serves as
		// the list's capacity.
		int paramCount = 4;
		if (vorname == null && nachname == null) {
			paramCount = 2;
		} 
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramCount);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("pwd", pwd));
		if (paramCount == 4) {
			nameValuePairs.add(new BasicNameValuePair("vorname", vorname));
			nameValuePairs.add(new BasicNameValuePair("nachname", nachname));
		}

		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.POST,
				nameValuePairs);
		resultMap = API.getInstance().parseJSON(new String(data));

		return parseUser(resultMap);
	}
	
	/**
	 * superID -1 skips the network and parses the cached reply. A live reply is cached raw under
	 * "bookmarks" before parsing. A DownloadException, whether from the transfer or from
	 * unreadable JSON, falls back to the cache; after logoutUser has blanked it, that fallback
	 * throws DownloadException to the caller.
	 */
	public static ArrayList<Content> getBookmarks(int superID) throws MalformedURLException, DownloadException, APICallErrorException {
		ArrayList<Content> list;
		try {
			if (superID != -1) {
				String path = "/user/" + superID + "/bookmarks.json"; 
				byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
				App.preferences.edit().putString("bookmarks", new String(data)).commit();
				
				list = parseContentList(API.getInstance().parseJSON(new String(data)), "user_content", false);
			} else {
				list = parseContentList(API.getInstance().parseJSON(App.preferences.getString("bookmarks", "")), "user_content", false);
			}
		} 
		catch (DownloadException e) {
			list = parseContentList(API.getInstance().parseJSON(App.preferences.getString("bookmarks", "")), "user_content", false);
		}
		return list;
	}
	
	/**
	 * The list returned comes from the DELETE reply, while the following getBookmarks call is made
	 * only so that the cached bookmarks reflect the removal for later offline reads.
	 */
	public static ArrayList<Content> removeBookmark(int superID, int contentID) throws MalformedURLException, DownloadException, APICallErrorException {
		String path = "/user/" + superID + "/bookmarks/" + contentID + "/"; 
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.DELETE, null);
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));
		
		getBookmarks(superID);
		return parseContentList(resultMap, "user_content", false);
	}
	
	public static ArrayList<Content> addContentToBookmarks(int superID, int contentID) throws MalformedURLException, DownloadException, APICallErrorException {
		String path = "/user/" + superID + "/bookmarks/" + contentID + "/"; 
		// Same order as removeBookmark: PUT, then refresh the bookmark cache, then return the list
		// from the PUT reply.
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.PUT, null);
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));
		
		getBookmarks(superID);
		
		return parseContentList(resultMap, "user_content", false);
	}
	
	public static User getUser(int superID) throws MalformedURLException, DownloadException, APICallErrorException {
		String path = "user/" + superID + ".json";
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseUser(resultMap);
	}
	
	/**
	 * Requires App.user with non-null fieldsOfLaw and topics lists. Local state is cleared before
	 * the logout request, so if the request throws, App.user stays null. Lists are cleared before
	 * being dropped, so any other holder of the same list objects sees them empty. On success, the
	 * reply user becomes App.user, the lookup maps are downloaded again and App.general takes the
	 * new superID.
	 */
	public static void logoutUser(int superID, String hwid) throws MalformedURLException,
			DownloadException, APICallErrorException {
		if (fieldsOfLawKeys != null) {
			fieldsOfLawKeys.clear();
			fieldsOfLawKeys = null;
			// Runs only if the keys had been loaded; it refills the cache from the network, or
			// from the stored "fieldsoflaw" text when offline.
			getFieldsOfLaw(); //lade diese neue Liste gleich wieder alle RG
		}
		
		if (App.fieldsOfLawList != null) {
			App.fieldsOfLawList.clear();
			App.fieldsOfLawList = null;
		}
		
		if (App.topicsList != null) {
			App.topicsList.clear();
			App.topicsList = null;
		}
		
		if (searchFilterFieldOfLawIDs != null) {
			searchFilterFieldOfLawIDs.clear();
		}
		
		// An empty string makes any later offline getBookmarks fail in parseJSON instead of
		// showing the previous user's bookmarks.
		App.preferences.edit().putString("bookmarks", "").commit();
		
		App.user.fieldsOfLaw.clear();
		App.user.fieldsOfLaw = null;
		
		App.user.topics.clear();
		App.user.topics = null;
		
		App.user = null;
		App.loadDefaultView = true;
		
		String path = "user/" + superID + "/logout.json";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("hwid", hwid));
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.POST, nameValuePairs);
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));
		App.user = parseUser(resultMap);
		App.isLoggedIn = false;

		downloadTopicsAndFieldsOfLaw();
		App.general.superID = App.user.superID;
	}
	
	/**
	 * A null map gives a null user. Integer flags map 0 to false and anything else to true, so "1"
	 * or 1 gives true. toString accepts either JSON form. The id lists are cast straight from the
	 * map, so the user shares those list objects with the parsed reply.
	 */
	public static User parseUser(HashMap<String, Object> resultMap) {
		User user = null;
			if (resultMap != null) {
			
			user = new User();
			
			user.superID = Integer.parseInt(resultMap.get("superid").toString());
			user.password = (String) resultMap.get("password");
			user.max_devicecount_reached = Integer.parseInt(resultMap.get("max_devicecount_reached").toString()) == 0 ? false : true;
			user.firstName = (String) resultMap.get("first_name");
			user.lastName = (String) resultMap.get("last_name");
			user.email = (String) resultMap.get("email");
			user.glp_username = (String) resultMap.get("glp_username");
			user.valid_glpuser = Integer.parseInt(resultMap.get("valid_glpuser").toString()) == 0 ? false : true;
			user.fieldsOfLaw = (ArrayList<Integer>) resultMap.get("rechtsgebiete");
			user.topics = (ArrayList<Integer>) resultMap.get("topics");
			user.content = (ArrayList<Integer>) resultMap.get("content");
			user.valid_abo = Integer.parseInt(resultMap.get("valid_abo").toString()) == 0 ? false : true;
			user.abo_start = new DateTime((String) resultMap.get("abo_start"));
			user.abo_end = new DateTime((String) resultMap.get("abo_end"));
			user.test_start = new DateTime((String) resultMap.get("test_start"));
			user.test_end = new DateTime((String) resultMap.get("test_end"));
			user.creationDate = new DateTime((String) resultMap.get("creation_date"));
			user.last_login = new DateTime((String) resultMap.get("last_login"));
		}
		
		return user;
	}
	
	/**
	 * Item type comes as a string, for example "2", which the filter treats as an event. continue
	 * inside the switch skips to the next loop item, while break only leaves the switch. Types
	 * other than 0 to 2 always pass. Field ids may trigger a first download of the fields of law,
	 * and topic ids need App.topicsList.
	 */
	public static ArrayList<Content> parseContentList(HashMap<String, Object> resultMap, String contentString, boolean filterEnabled) {
		ArrayList<HashMap<String, Object>> content = (ArrayList<HashMap<String, Object>>) resultMap.get(contentString);
		ArrayList<Content> contentList = new ArrayList<Content>();
		
		for (HashMap<String, Object> contentItem : content) {
			Content item = new Content();
			item.type = Integer.parseInt((String) contentItem.get("type"));
			if (filterEnabled) {
				// skip content types the user has switched off
				switch (item.type) {
				   // Each preference defaults to true, so a type is hidden only after the user has
				   // explicitly turned it off.
				   case 0: if (!App.preferences.getBoolean("News", true)) continue;
				   break;
				   case 1: if (!App.preferences.getBoolean("Article", true)) continue;
				   break;
				   case 2: if (!App.preferences.getBoolean("Event", true)) continue;
				   break;
				   default:
				   break;
				}
			} 
			
			item.id = (Integer) contentItem.get("id");
			item.fieldsOfLaw = getFieldsOfLawsByIDs((ArrayList<Integer>) contentItem.get("rechtsgebiete"));
			item.topics = getTopicsByIDs((ArrayList<Integer>) contentItem.get("topics"));
			item.date = new DateTime((String) contentItem.get("date"));
			item.modified = new DateTime((String) contentItem.get("modified"));
			item.title = (String) contentItem.get("title");
			item.teaser = (String) contentItem.get("teaser");
			contentList.add(item);
		}
		
		return contentList;
	}
	
	/**
	 * Reads Settings.Secure.ANDROID_ID, which is used as the hwid in registration. When it is
	 * null, the constant "EMULATOR" is used, so every such device sends the same id.
	 */
	public static String getHardwareId() {
		String android_id = Settings.Secure.getString(App.context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		if (android_id == null) {
			android_id = "EMULATOR";
		}
		return android_id;
	}
	
	/**
	 * App.user.topics changes before the request, so it already holds the id if the request
	 * throws. add does not check for duplicates. The reply is wrapped in "user_topics", which
	 * parseJSON leaves in place and which is unwrapped here.
	 */
	public static UserTopic addTopicToSubscription(int superID, int topicID) throws MalformedURLException, DownloadException, APICallErrorException {
		App.user.topics.add(Integer.valueOf(topicID));
		String path = "/user/" + superID + "/topics/" + topicID + "/"; 
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.PUT, null);
		HashMap<String, Object> resultMap = (HashMap<String, Object>) API.getInstance().parseJSON(new String(data)).get("user_topics");
		
		UserTopic retTopic = new UserTopic();
		retTopic.superID = (Integer) resultMap.get("superid");
		retTopic.topicList = (ArrayList<Integer>) resultMap.get("topics");
		
		return retTopic;
	}
	
	public static UserTopic removeTopicFromSubscription(int superID, int topicID) throws MalformedURLException, DownloadException, APICallErrorException {
		// Removes every occurrence. j-- re-checks the index that the next element shifted into,
		// and remove(int) removes by position. For example, [4, 7, 4] with topic 4 becomes [7].
		// The == comparison unboxes the Integer, so values are compared.
		for (int j = 0; j < App.user.topics.size(); j++) {
			if (App.user.topics.get(j) == topicID) {
				App.user.topics.remove(j);
				j--;
			}
		}
		
		String path = "/user/" + superID + "/topics/" + topicID + "/"; 
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.DELETE, null);
		HashMap<String, Object> resultMap = (HashMap<String, Object>) API.getInstance().parseJSON(new String(data)).get("user_topics");
		
		UserTopic retTopic = new UserTopic();
		retTopic.superID = (Integer) resultMap.get("superid");
		retTopic.topicList = (ArrayList<Integer>) resultMap.get("topics");
		
		return retTopic;
	}
	
	/**
	 * Bypasses parseJSON, so an error reply is not turned into APICallErrorException, and parse
	 * failures are only printed, giving an empty or partly filled list. It uses the static mapper,
	 * which getInstance must have created first.
	 */
	public static ArrayList<Topic> getAllTopics() throws MalformedURLException, DownloadException, APICallErrorException {
		String path = "/topics/all.json"; 
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		ArrayList<Topic> topicsList = new ArrayList<Topic>();
		
		try {
			ArrayList<Object> themen = (ArrayList<Object>) ((HashMap<String, Object>) mapper.readValue(new String(data), typeRef)).get("themen");
			
			for (Object object : themen) {
				HashMap<String, Object> current = (HashMap<String, Object>) object;
				Topic tmpTopic = new Topic();
				tmpTopic.id = (Integer) current.get("id");
				tmpTopic.name = (String) current.get("name");
				tmpTopic.hot_count = (Integer) current.get("hot");
				topicsList.add(tmpTopic);
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return topicsList;
	}
	
	/**
	 * Items of one topic are returned under "content", with no type filter.
	 */
	public static ArrayList<Content> getContentOfTopic(int topicID) throws MalformedURLException, DownloadException, APICallErrorException {
		String path = "/content/topic/" + topicID + ".json"; 
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path));
		HashMap<String, Object> resultMap = API.getInstance().parseJSON(new String(data));
		
		return parseContentList(resultMap, "content", false);
	}
	
	public static UserFieldOfLaw addRGToSubscription(int superID, int fieldOfLawID) throws MalformedURLException, DownloadException, APICallErrorException {
		// As with topics, the local list is updated before the request, and duplicates are not
		// checked.
		App.user.fieldsOfLaw.add(Integer.valueOf(fieldOfLawID));
		String path = "/user/" + superID + "/rg/" + fieldOfLawID + "/";
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.PUT, null);
		HashMap<String, Object> resultMap = (HashMap<String, Object>) API.getInstance().parseJSON(new String(data)).get("user_rechtsgebiete");
		
		UserFieldOfLaw retFieldOfLaw = new UserFieldOfLaw();
		retFieldOfLaw.superID = (Integer) resultMap.get("superid");
		retFieldOfLaw.fieldOfLawList = (ArrayList<Integer>) resultMap.get("rechtsgebiete");
		
		return retFieldOfLaw;
	}
	
	public static UserFieldOfLaw removeRGFromSubscription(int superID, int fieldOfLawID) throws MalformedURLException, DownloadException, APICallErrorException {
		for (int i = 0; i < App.user.fieldsOfLaw.size(); i++) {
			// equals boxes fieldOfLawID, so Integer values are compared, and the i-- step catches
			// adjacent duplicates exactly as in removeTopicFromSubscription.
			if (App.user.fieldsOfLaw.get(i).equals(fieldOfLawID)) {
				App.user.fieldsOfLaw.remove(i);
				i--;
			}
		}
		String path = "/user/" + superID + "/rg/" + fieldOfLawID + "/";
		
		byte[] data = HTTP.getByteArray(new URL(BASEURL + path), HTTP.DELETE, null);
		HashMap<String, Object> resultMap = (HashMap<String, Object>) API.getInstance().parseJSON(new String(data)).get("user_rechtsgebiete");
		
		UserFieldOfLaw retFieldOfLaw = new UserFieldOfLaw();
		retFieldOfLaw.superID = (Integer) resultMap.get("superid");
		retFieldOfLaw.fieldOfLawList = (ArrayList<Integer>) resultMap.get("rechtsgebiete");
		
		return retFieldOfLaw;
	}
	
	/**
	 * Failures while fetching bookmarks are printed, and nothing is downloaded. Each bookmark
	 * whose page file is absent gets its own DownloadHTML task. The directory choice and the file
	 * naming must match DownloadHTML exactly, or existing downloads are not found and are fetched
	 * again.
	 */
	public static void checkOfflineBookmarks(int superID) {
		ArrayList<Content> bookmarks = null;
		try {
			bookmarks = getBookmarks(superID);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (DownloadException e) {
			e.printStackTrace();
		} catch (APICallErrorException e) {
			e.printStackTrace();
		}
		
		if (bookmarks != null) {
			File downloadDir;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdDir = Environment.getExternalStorageDirectory();
				downloadDir = new File(sdDir, "data/example/app/");
			} else {
				downloadDir = App.context.getCacheDir();
			}
			
			for (Content bookmark : bookmarks) {
				// The file name is the hashCode of the URL's last segment (for example "42.html")
				// as decimal text plus ".htm". Equal content ids therefore collide across
				// different superIDs.
				File htmlFile = new File(downloadDir, getContent(superID, bookmark.id).substring(
						getContent(superID, bookmark.id).lastIndexOf("/") + 1)
						.hashCode() + ".htm");
				if (!htmlFile.exists()) {
					// DownloadHTML is an inner class, so it needs an API instance to be created,
					// and each task can be executed only once.
					API.getInstance().new DownloadHTML().execute(getContent(superID, bookmark.id));
				}
			}
		}
	}
	
	//Async Tasks
	
	public class DownloadHTML extends AsyncTask<String, Integer, String> {
		private File f;

		@Override
		protected String doInBackground(String... url) {
			Log.i("ln", "ContentWebView DownloadFile doInBackground");
			InputStream input = null;
			OutputStream output = null;
			URLConnection conexion = null;
			try {
				File downloadDir;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File sdDir = Environment.getExternalStorageDirectory();
					downloadDir = new File(sdDir, "data/example/app/");
				} else {
					downloadDir = App.context.getCacheDir();
				}

				if (!downloadDir.exists()) {
					downloadDir.mkdirs();
				}
				
				String filename = url[0].substring(url[0].lastIndexOf("/") + 1)
						.hashCode()
						+ ".htm";
				
				f = new File(downloadDir, filename);
				
				URL finalURL = new URL(url[0]);
				// A connection is opened here, and openStream below then makes a separate request
				// for the same URL to read the body.
				conexion = finalURL.openConnection();
				conexion.connect();
		
				// Descargamos el archivo
				input = new BufferedInputStream(finalURL.openStream());
				output = new FileOutputStream(f);
		
				byte data[] = new byte[1024];
		
				int count;
				// Copies in 1024-byte chunks until read signals end of stream with -1; count may
				// be smaller than the buffer on any read.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
		
				// Cerramos los streams
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				// The streams are closed, and a page cut off while writing is deleted, so that
				// checkOfflineBookmarks does not take it for a finished download.
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				if (output != null) f.delete();
			}
			
			return f.getAbsolutePath();
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground, and only logs the path of the saved
			// file.
			Log.i("ln", "Download of HTML finished! (" + result + ")");
		}
	}
}
