/*
 * Provides an editable place field made of street and city text boxes plus an optional GPS area,
 * which is held as map bounds and shown by a GPS marker view. When the context is an activity and
 * the device passes the picker checks, the button opens an external map app for a result. The host
 * activity must pass that result to onActivityResult. There, the bounds are turned into an
 * address, first with the platform Geocoder and then with a web reverse-geocoding request on a
 * background thread. Before a found address overwrites a different typed street, the user is asked
 * to choose. The host moves state in and out through bundles and ContentValues that share the keys
 * "Street", "City" and the four corner coordinates.
 */
package com.service.placepicker;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.CommonHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.ErrorReporter;
import util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import geocoding.GeoApi;


import geo.Bounds;
import geo.Coordinate;

public class EditTextPlace extends RelativeLayout {

	private final Context context;
	private EditText streetField;
	private EditText cityField;
	private ImageButton pickerButton;
	private View gpsView;
	private Activity activity;
	/**
	 * Null means no GPS position is set. Every change goes through setPlaceGPS so that the marker
	 * view matches this field.
	 */
	private Bounds bounds = null;

	/**
	 * The picker needs an Activity context, because the result is delivered through
	 * startActivityForResult and the constructor casts the context.
	 */
	private boolean canUsePicker() {
		return context instanceof Activity && CommonHelper.getSdkVersion() >= android.os.Build.VERSION_CODES.GINGERBREAD && CommonHelper.isOpenGlEs2Supported(context);
	}

	/**
	 * Returns null when the map app is not installed. In that case it first shows a dialog whose
	 * OK button opens the store page for that app, so callers only need to check for null.
	 */
	public static Intent getMapIntent(Activity activity, int title) {
		Intent mapIntent = activity.getPackageManager().getLaunchIntentForPackage("com.service.fullscreenmaps");
		if (mapIntent == null) {
			final Activity activityRef = activity;
			new AlertDialog.Builder(activityRef)
			        .setTitle(title)
			        .setIcon(CommonHelper.getAlertIcon(activityRef))
			        .setMessage(StringUtils.formatMessage(activityRef, R.string.mapsAppMissing, R.string.confirmQuestion))
			        .setPositiveButton(android.R.string.ok, (dialog, which) -> openMapsStore(activityRef, dialog, which))
					.setNegativeButton(android.R.string.cancel, null)
			        .show();
			return null;
		}
		// setFlags replaces whatever flags the launch intent carried, leaving single-top only.
		mapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return mapIntent;
	}

	public EditTextPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
		// When the picker is unavailable, activity stays null and the button is hidden, so
		// handleAction is never reached through the button.
		if (canUsePicker()) {
			this.activity = (Activity) context;
			bindPickerButton();
		} else {
			pickerButton.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.place_edit, this, true);
		this.streetField = (EditText) findViewById(R.id.street);
		this.cityField = (EditText) findViewById(R.id.city);
		this.pickerButton = (ImageButton) findViewById(R.id.button);
		this.gpsView = findViewById(R.id.gps);
	}

	private void bindPickerButton() {
		pickerButton.setOnClickListener(
			(v) -> { showMenu(v); });
	}

	private void showMenu(View v) {
		// With no position yet, the menu would only offer "change", so the picker opens at once.
		if (bounds == null) {
			handleAction(1, true);
		} else {
			final PopupMenu menu = new PopupMenu(context, pickerButton, Gravity.END);
			// A disabled first item acts as a header. Item ids 1 and 3 are the action codes that
			// handleAction switches on.
			menu.getMenu().add(R.string.gpsPosition).setEnabled(false);
			menu.getMenu().add(Menu.NONE, 1, 1, R.string.changePosition);
			if (bounds != null) {
				menu.getMenu().add(Menu.NONE, 3, 3, R.string.removePosition);
			}
			menu.setOnMenuItemClickListener(this::onMenuItem);
			menu.show();
		}
	}

	private boolean onMenuItem(MenuItem item) {
		return handleAction(item.getItemId(), true);
	}

	/**
	 * Always returns false. When the network is down, it asks first, and OK calls back here with
	 * requireNetwork false so that the check is skipped on the retry. Exceptions are logged rather
	 * than thrown.
	 */
	private boolean handleAction(int itemId, boolean requireNetwork) {
		try {
			if (requireNetwork && !CommonHelper.isNetworkAvailable(context, false)) {
				final int retryItemId = itemId;
				new AlertDialog.Builder(context)
				        .setTitle(R.string.gpsPosition)
				        .setIcon(CommonHelper.getDialogIcon(context))
				        .setMessage(StringUtils.formatMessage(context, R.string.noConnectionMessage, R.string.confirmQuestion))
				        .setPositiveButton(android.R.string.ok, (dialog, which) -> retryAction(retryItemId, dialog, which))
						.setNegativeButton(android.R.string.cancel, null)
				        .show();
			} else {
				switch (itemId) {
				case 1:
					Intent mapIntent = getMapIntent(activity, R.string.gpsPosition);
					if (mapIntent != null) {
						ErrorReporter.showMessage(context, R.string.openingMap);
						mapIntent.putExtra("PLACEPICKER", true);
						// Passing the current bounds lets the map open on the already chosen area.
						if (bounds != null) {
							mapIntent.putExtra("dbl_SW_Latitude", bounds.southWest.lat);
							mapIntent.putExtra("dbl_SW_Longitude", bounds.southWest.lng);
							mapIntent.putExtra("dbl_NE_Latitude", bounds.northEast.lat);
							mapIntent.putExtra("dbl_NE_Longitude", bounds.northEast.lng);
						}
						// The result comes back through onActivityResult
						activity.startActivityForResult(mapIntent, 627);
					}
					break;
				case 3:
					ErrorReporter.showMessage(context, R.string.positionRemoved);
					setPlaceGPS(null);
					break;
				}
			}
		} catch (Exception ex) {
			ErrorReporter.logException(ex, context);
		}
		return false;
	}

	private void retryAction(int pick, DialogInterface dialog, int which) {
		handleAction(pick, false);
	}

	private static void openMapsStore(Activity activity, DialogInterface dialog, int which) {
		CommonHelper.openPlayStoreApp(activity, "com.service.fullscreenmaps");
	}

	/**
	 * Only RESULT_OK with the SW latitude extra is treated as a pick. The Geocoder asks for at
	 * most one address. On an IOException, nearestAddress stays null, and the web lookup in
	 * reverseGeocode is tried instead.
	 */
	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				Bundle bundle = data.getExtras();
				if (bundle != null && bundle.containsKey("dbl_SW_Latitude")) {
					Bounds gpsBounds = new Bounds(
						new Coordinate(bundle.getDouble("dbl_SW_Latitude"), bundle.getDouble("dbl_SW_Longitude")),
						new Coordinate(bundle.getDouble("dbl_NE_Latitude"), bundle.getDouble("dbl_NE_Longitude")));
					Geocoder geocoder = new Geocoder(context, Locale.getDefault());
					List<Address> nearestAddress = null;
					try {
						nearestAddress = geocoder.getFromLocation(gpsBounds.center().lat, gpsBounds.center().lng, 1);
					} catch (IOException geocoderError) {
						ErrorReporter.logException(geocoderError, context);
					}
					if (nearestAddress != null && nearestAddress.size() != 0) {
						Address address = nearestAddress.get(0);
						String street = address.getAddressLine(0);
						String postalCode = address.getPostalCode();
						// The address line is split into street and city, with the Geocoder's
						// postal code given to PlaceAddress as the city hint.
						PlaceAddress place = new PlaceAddress(street, postalCode);
						confirmPlace(place.street, place.city, gpsBounds);
					} else {
						reverseGeocode(gpsBounds);
					}
				} else {
					ErrorReporter.showMessage(context, R.string.noPlaceSelected);
				}
			} catch (Exception e) {
				ErrorReporter.logException(e, context);
			}
		}
	}

	public void restoreBounds(Bundle state) {
		setPlaceGPS(boundsFromBundle(state));
	}

	private boolean boundsDiffer(Bundle state) {
		if (bounds == null) {
			return boundsFromBundle(state) != null;
		} else {
			return !bounds.equals(boundsFromBundle(state));
		}
	}

	/**
	 * Compares the current street, city and bounds against the values saved under the same keys,
	 * and returns true when any of them differs.
	 */
	public boolean hasSavedState(Bundle state) {
		return CommonHelper.isTextChanged(streetField, "Street", state) ||
			CommonHelper.isTextChanged(cityField, "City", state) ||
			boundsDiffer(state);
	}

	/**
	 * Does nothing when CommonHelper.isContextActivityGone reports the context as gone, which
	 * matters because this runs from asynchronous callbacks. Fields are overwritten directly only
	 * when the street is empty or already matches the found one.
	 */
	private void confirmPlace(String geoStreet, String geoCity, Bounds bounds) {
		if (!CommonHelper.isContextActivityGone(context)) {
			if (StringUtils.isEmptyField(streetField) || StringUtils.isSameText(geoStreet, streetField.getText().toString())) {
				streetField.setText(geoStreet);
				cityField.setText(geoCity);
				setPlaceGPS(bounds);
			} else {
				// Let the user choose between the typed street and the found one
				final String tempStreet = geoStreet;
				final String tempCity = geoCity;
				final Bounds tempBounds = bounds;
				// Index 0 holds the typed street and index 1 holds the found one. Index 1 is
				// preselected.
				CharSequence[] choices = { streetField.getText().toString(), tempStreet };
				new AlertDialog.Builder(context)
				        .setTitle(R.string.titlePlace)
				        .setIcon(CommonHelper.getAlertIcon(context))
				        .setSingleChoiceItems(choices, 1, null)
				        .setPositiveButton(android.R.string.ok, (dialog, which) -> applyChoice(tempBounds, tempStreet, tempCity, dialog, which))
				        .setNegativeButton(android.R.string.cancel, null)
				        .show();
			}
		}
	}

	/**
	 * The bounds are applied whichever choice is made. Street and city are replaced only when the
	 * found address (position 1) is checked.
	 */
	private void applyChoice(Bounds bounds, String geoStreet, String geoCity, DialogInterface dialog, int which) {
		setPlaceGPS(bounds);
		if (CommonHelper.getDialogCheckedPosition(dialog) == 1) {
			streetField.setText(geoStreet);
			cityField.setText(geoCity);
		}
	}

	private void setPlaceGPS(Bounds bounds) {
		this.bounds = bounds;
		gpsView.setVisibility(bounds == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Used when no address could be found: the position is still kept, and the user is told that
	 * the address was not found.
	 */
	private void setPlaceGPSOnly(Bounds bounds) {
		setPlaceGPS(bounds);
		ErrorReporter.showMessage(context, R.string.addressNotFound);
	}

	public void putValues(ContentValues values) {
		values.put("Street", streetField.getText().toString());
		values.put("City", cityField.getText().toString());
		// Explicit nulls are written so that a stored row loses its old coordinates when the
		// position is removed.
		if (bounds == null) {
			values.put("dbl_NE_Latitude", (Double) null);
			values.put("dbl_NE_Longitude", (Double) null);
			values.put("dbl_SW_Latitude", (Double) null);
			values.put("dbl_SW_Longitude", (Double) null);
		} else {
			values.put("dbl_NE_Latitude", bounds.northEast.lat);
			values.put("dbl_NE_Longitude", bounds.northEast.lng);
			values.put("dbl_SW_Latitude", bounds.southWest.lat);
			values.put("dbl_SW_Longitude", bounds.southWest.lng);
		}
	}

	public void saveState(Bundle state) {
		// Nothing is written without bounds, so boundsFromBundle returns null for this state.
		if (bounds != null) {
			state.putDouble("dbl_NE_Latitude", bounds.northEast.lat);
			state.putDouble("dbl_NE_Longitude", bounds.northEast.lng);
			state.putDouble("dbl_SW_Latitude", bounds.southWest.lat);
			state.putDouble("dbl_SW_Longitude", bounds.southWest.lng);
		}
	}

	// Splits a one-line address into street and city, at " - ", the postal code or a comma
	public static class PlaceAddress {
		public String street;
		public String city;

		/**
		 * The street defaults to the whole line and the city to "". A blank line leaves it that
		 * way. Example: "Main St 5 - Springfield" gives the street "Main St 5" and the city
		 * "Springfield".
		 */
		public PlaceAddress(String geoStreet, String geoCity) {
			String a = geoStreet;
			street = a;
			city = "";
			if (StringUtils.isBlank(geoStreet)) {
				return;
			}
			int pos = a.indexOf(" - ");
			if (pos > 0) {
				street = a.substring(0, pos).trim();
				city = a.substring(pos + 3).trim();
				return;
			}
			int postalCodeSize = 5;
			String[] split = null;
			if (!StringUtils.isBlank(geoCity)) {
				// The hint is used as a regular expression, and its length becomes the size of the
				// code that is expected.
				split = a.split(geoCity);
				postalCodeSize = geoCity.length();
			}
			// Java's split drops trailing empty pieces, so a code at the very end of the line
			// leaves one piece and falls through to the next pattern. The patterns tried, in
			// order, are five digits, four digits, and two digits, a dash and three digits.
			if (split == null || split.length == 1) {
				split = a.split("\\d{5}");
				postalCodeSize = 5;
			}
			if (split.length == 1) {
				split = a.split("\\d{4}");
				postalCodeSize = 4;
			}
			if (split.length == 1) {
				split = a.split("\\d{2}-\\d{3}");
				postalCodeSize = 6;
			}
			if (split.length > 1) {
				int commaPos = -1;
				// When the text from the match onward is no longer than a postal code, a comma is
				// searched for after an index that is derived from the number of digit-separated
				// pieces.
				if (split.length == 2) {
					String tail = a.substring(split[0].length());
					if (tail.length() <= postalCodeSize) {
						String[] digitSplit = a.split("\\d{1}");
						if (digitSplit.length > 1) {
							commaPos = a.indexOf(",", digitSplit.length + 1);
						}
					}
				}
				// Otherwise the last comma before the match splits the line, unless the text after
				// that comma is a postal code.
				if (commaPos <= 0) {
					commaPos = split[0].lastIndexOf(",");
				}
				if (commaPos > 0 && !StringUtils.isPostalCode(split[0].substring(commaPos + 1).trim())) {
					street = a.substring(0, commaPos).trim();
					city = a.substring(commaPos + 1).trim();
					return;
				}
				// Example: "Main St 12345 Springfield" has no comma, so the street is "Main St"
				// and the city is "12345 Springfield".
				street = split[0].trim();
				city = a.substring(split[0].length()).trim();
			}
		}
	}

	/**
	 * Only the NE latitude key is checked. Any other missing corner reads as 0.0 through
	 * Bundle.getDouble.
	 */
	public static Bounds boundsFromBundle(Bundle bundle) {
		if (bundle.containsKey("dbl_NE_Latitude")) {
			Coordinate sw = new Coordinate(bundle.getDouble("dbl_SW_Latitude"),
				bundle.getDouble("dbl_SW_Longitude"));
			Coordinate ne = new Coordinate(bundle.getDouble("dbl_NE_Latitude"), 
				bundle.getDouble("dbl_NE_Longitude"));
			return new Bounds(sw, ne);
		}
		return null;
	}

	public void setText(Bundle bundle) {
		this.streetField.setText(bundle.getString("Street"));
		this.cityField.setText(bundle.getString("City"));
		setPlaceGPS(boundsFromBundle(bundle));
	}

	/**
	 * Asks the web service only for rooftop street addresses at the center of the bounds. Without
	 * a network, the position is kept without an address.
	 */
	public void reverseGeocode(final Bounds locationBounds) {
		try {
			if (CommonHelper.isNetworkAvailable(context, false)) {
				final StringBuilder query = GeoApi.withParams(context, new StringBuilder().append("?latlng=").append(locationBounds.center().lat).append(",").append(locationBounds.center().lng)
					.append("&location_type=ROOFTOP")
					.append("&result_type=street_address"));
				// The request runs on a single worker thread. shutdown lets that task finish and
				// then ends the thread. Results are posted back to the main looper, because views
				// may only be touched there.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				Handler handler = new Handler(Looper.getMainLooper());
				executor.execute(() -> fetchAddress(query, handler, locationBounds));
				executor.shutdown();
			} else {
				setPlaceGPSOnly(locationBounds);
			}
		} catch (Exception ex) {
			ErrorReporter.logException(ex, context);
		}
	}

	/**
	 * Only an IOException is caught here. It falls back on the main thread to keeping the bounds
	 * without an address.
	 */
	private void fetchAddress(StringBuilder query, Handler handler, Bounds locationBounds) {
		try {
			String response = GeoApi.fetchBody(query.toString());
			handler.post(() -> onGeocodeResponse(response, locationBounds));
		} catch (IOException ex) {
			ErrorReporter.logException(ex, context);
			handler.post(() -> setPlaceGPSOnly(locationBounds));
		}
	}

	private void onGeocodeResponse(String response, Bounds locationBounds) {
		try {
			// Only the first result is used. A null array, or any failure while parsing, keeps the
			// bounds without an address.
			JSONArray jsonAddressArray = GeoApi.query(context, response);
			if (jsonAddressArray != null) {
				JSONObject jsonAddress = jsonAddressArray.getJSONObject(0);
				GeoApi.GeoResult result = GeoApi.parseResult(jsonAddress);
				confirmPlace(result.line, result.postal, locationBounds);
			} else {
				setPlaceGPSOnly(locationBounds);
			}
		} catch (Exception ex) {
			ErrorReporter.logException(ex, context);
			setPlaceGPSOnly(locationBounds);
		}
	}

}
