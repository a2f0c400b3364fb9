package geocoding;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.service.placepicker.EditTextPlace;

import util.ErrorReporter;

/**
 * Client of the Google Geocoding web service (JSON output). Its base address is the setting
 * KEY_BASE_URL, the web service's by default; without an API key that one answers REQUEST_DENIED,
 * which query reports and turns into no result.
 */
public class GeoApi {
	private static final String BASE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
	public static final String KEY_BASE_URL = "prefGeocodingUrl";

	/**
	 * An address found by the service, split as EditTextPlace.PlaceAddress splits it: line the
	 * street, postal the city with its postal code.
	 */
	public static class GeoResult {
		public String line;
		public String postal;
	}

	/**
	 * Turns the query ("?latlng=...&...") into the request URL, asking for answers in the device's
	 * language.
	 */
	public static StringBuilder withParams(Context context, StringBuilder query) {
		String baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_BASE_URL, BASE_URL);
		return query.insert(0, baseUrl).append("&language=").append(Locale.getDefault().getLanguage());
	}

	/**
	 * The body of a GET request to url, read as UTF-8.
	 */
	public static String fetchBody(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The results of a response, or null when it has none. A status other than OK and ZERO_RESULTS
	 * is logged.
	 */
	public static JSONArray query(Context context, String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		String status = json.getString("status");
		if (status.equals("OK"))
			return json.getJSONArray("results");
		if (!status.equals("ZERO_RESULTS"))
			ErrorReporter.logException(new IOException(status + " " + json.optString("error_message")), context);
		return null;
	}

	public static GeoResult parseResult(JSONObject address) throws JSONException {
		GeoResult result = new GeoResult();
		result.line = address.getString("formatted_address");
		JSONArray components = address.getJSONArray("address_components");
		for (int i = 0; i < components.length(); i++) {
			JSONObject component = components.getJSONObject(i);
			JSONArray types = component.getJSONArray("types");
			for (int j = 0; j < types.length(); j++)
				if (types.getString(j).equals("postal_code"))
					result.postal = component.getString("long_name");
		}
		EditTextPlace.PlaceAddress place = new EditTextPlace.PlaceAddress(result.line, result.postal);
		result.line = place.street;
		result.postal = place.city;
		return result;
	}
}
