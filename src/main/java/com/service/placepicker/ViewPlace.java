/*
 * Shows a saved place read-only, with street, city and an optional GPS area loaded from the bundle
 * keys that EditTextPlace writes. Tapping the street, the city or the map button sends a geo: URI
 * to whatever app handles it. populateCaption adds the place, and a map link when the place has
 * bounds, to a shared message.
 */
package com.service.placepicker;

import com.service.meetingschedule.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.ShareMessageBuilder;
import com.service.common.widgets.ViewCaption;

import util.ErrorReporter;
import util.StringUtils;


import geo.Bounds;
import geo.Coordinate;

public class ViewPlace extends RelativeLayout {

	private Context context;
	private ViewCaption caption;
	private TextView streetView;
	private TextView cityView;
	private ImageButton mapButton;
	private View gpsView;
	private Bounds bounds = null;

	public ViewPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.place_view, this, true);
		caption = (ViewCaption) findViewById(R.id.caption);
		streetView = (TextView) findViewById(R.id.street);
		cityView = (TextView) findViewById(R.id.city);
		mapButton = (ImageButton) findViewById(R.id.button);
		gpsView = findViewById(R.id.gps);
		final OnClickListener openAction = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		};
		streetView.setOnClickListener(openAction);
		cityView.setOnClickListener(openAction);
		mapButton.setOnClickListener(openAction);
	}

	/**
	 * Rounds the center of the current bounds to six decimals for the shared link.
	 */
	private String buildMapUrl(Coordinate c) {
		return "https://maps.google.com/maps?q=" + CommonHelper.roundTo(bounds.center().lat, 6) + "," + CommonHelper.roundTo(bounds.center().lng, 6);
	}

	private void openMap() {
		try {
			// Street and city are joined by a newline. trim makes a place with both fields empty
			// blank.
			String place = streetView.getText().toString().concat("\n").concat(cityView.getText().toString()).trim();
			StringBuilder uri = new StringBuilder();
			// With bounds, the URI is centered on them, and the place text becomes the label. For
			// example, the center 52.5,13.4 with "Main St" gives
			// "geo:52.5,13.4?q=52.5,13.4(Main%20St)".
			if (bounds != null) {
				uri.append("geo:");
				uri.append(String.valueOf(bounds.center().lat));
				uri.append(",");
				uri.append(String.valueOf(bounds.center().lng));
				if (!StringUtils.isBlank(place)) {
					uri.append("?q=");
					uri.append(String.valueOf(bounds.center().lat));
					uri.append(",");
					uri.append(String.valueOf(bounds.center().lng));
					uri.append("(");
					uri.append(Uri.encode(place));
					uri.append(")");
				}
			} else {
				// Without bounds, the place text alone is searched. With neither bounds nor text,
				// the URI stays empty and no activity is started.
				if (!StringUtils.isBlank(place)) {
					uri.append("geo:0,0");
					uri.append("?q=");
					uri.append(Uri.encode(place));
				}
			}
			if (uri.length() > 0) {
				Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
				context.startActivity(geoIntent);
			}
		} catch (Error e) {
			ErrorReporter.logError(e, context);
		} catch (Exception ex) {
			ErrorReporter.logException(ex, context);
		}
	}

	public void populateCaption(ShareMessageBuilder message) {
		message.appendFields(R.string.titlePlace, streetView, cityView);
		if (bounds != null) {
			message.appendLink(buildMapUrl(bounds.center()));
		}
	}

	public void setText(Bundle bundle) {
		bounds = EditTextPlace.boundsFromBundle(bundle);
		mapButton.setVisibility(bounds == null ? View.GONE : View.VISIBLE);
		gpsView.setVisibility(bounds == null ? View.GONE : View.VISIBLE);
		boolean hasText = CommonHelper.bindTextOrHide(streetView, bundle.getString("Street"));
		// bindTextOrHide comes first so that the city is bound even when the street already had
		// text.
		hasText = CommonHelper.bindTextOrHide(cityView, bundle.getString("City")) || hasText;
		// A place that has only GPS bounds shows the GPS position label in the street view, so the
		// caption stays visible.
		if (!hasText && bounds != null) {
			streetView.setText(R.string.gpsPosition);
			streetView.setVisibility(View.VISIBLE);
			hasText = true;
		}
		caption.setVisibility(hasText ? View.VISIBLE : View.GONE);
	}
}
