/*
 * The two Uri look-ups query one photo column of the given contact Uri and parse the first row's
 * value. getContactPhoto instead resolves a stored lookup Uri string to the contact's current Uri
 * and decodes the photo stream into a Bitmap.
 */
package com.service.common.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * Photo look-ups for a stored contact URI (the lookup URI kept in IdContact). They need the
 * contacts permission and give null when the contact or its photo is missing.
 */
public class ButtonContact {

	public static Uri getThumbnailUri(Context context, Uri contactUri) {
		return queryUri(context, contactUri, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
	}

	public static Uri getPhotoUri(Context context, Uri contactUri) {
		return queryUri(context, contactUri, ContactsContract.Contacts.PHOTO_URI);
	}

	/**
	 * The contact's thumbnail photo.
	 */
	public static Bitmap getContactPhoto(Context context, String contactUri) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		// A lookup Uri stays valid when the contact's row id changes; null means the contact no
		// longer exists.
		Uri contact = ContactsContract.Contacts.lookupContact(resolver, Uri.parse(contactUri));
		if (contact == null)
			return null;
		InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
		if (stream == null)
			return null;
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			// Closed in finally, so the stream is released even when decoding throws.
			stream.close();
		}
	}

	private static Uri queryUri(Context context, Uri contactUri, String column) {
		// A null Uri gives null without a query.
		if (contactUri == null)
			return null;
		Cursor cursor = context.getContentResolver().query(contactUri, new String[] { column }, null, null, null);
		if (cursor == null)
			return null;
		try {
			// An empty cursor and a null column value both end in null.
			String value = cursor.moveToFirst() ? cursor.getString(0) : null;
			return value == null ? null : Uri.parse(value);
		} finally {
			cursor.close();
		}
	}
}
