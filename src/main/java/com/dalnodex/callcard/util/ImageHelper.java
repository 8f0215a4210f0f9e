/*
 * getPhoto copies a contact's photo stream from the contacts provider into a byte array.
 * loadPhonePhoto decodes such bytes into a bitmap and sets it as an ImageView's background. The
 * byte array is what passes between them, so callers can keep the photo without holding a stream
 * or a bitmap.
 */
package com.dalnodex.callcard.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Contact photos: reads a contact's photo from the contacts provider and shows photo bytes.
 */
public class ImageHelper {

	/** The contact's photo bytes, or null when the contact or its photo does not exist. */
	public static byte[] getPhoto(String contactId, Context context) {
		try {
			// A non-numeric id throws NumberFormatException, which the catch below turns into null
			// like every other failure.
			long id = Long.parseLong(contactId);
			// Zero and negative ids are never looked up.
			if (id <= 0) {
				return null;
			}
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), uri);
			// The provider returns null when the contact has no photo.
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copied in 1 KB chunks until the end of the stream, so a photo of any size fits.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// Any failure, including a read error partway through the copy, gives the same null as
			// having no photo.
			return null;
		}
	}

	public static void loadPhonePhoto(ImageView imagePhoto, byte[] bmp) {
		// Null bytes leave the view as it is.
		if (bmp != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bmp));
			// Set as the background rather than the image, so the bitmap is stretched to the
			// view's bounds.
			imagePhoto.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}
}
