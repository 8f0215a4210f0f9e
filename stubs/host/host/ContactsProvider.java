package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * has not. Its contacts are read from stubs/contacts.txt (id|name|phones|e-mails); it answers the
 * URIs the app queries (contacts with a name, a contact's data rows) and deletes, and takes a new
 * display name from the contacts editor.
 */
public class ContactsProvider extends ContentProvider {
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL = "vnd.android.cursor.item/email_v2";

	private static final class Contact {
		String name;
		List<String> phones = new ArrayList<>();
		List<String> emails = new ArrayList<>();
	}

	private final Map<Long, Contact> contacts = new LinkedHashMap<>();

	@Override
	public boolean onCreate() {
		String file = System.getProperty("contacts.file", "stubs/contacts.txt");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				Contact c = new Contact();
				c.name = f[1];
				c.phones.addAll(list(f[2]));
				c.emails.addAll(list(f[3]));
				contacts.put(Long.parseLong(f[0]), c);
			}
		} catch (Exception e) {
			throw new IllegalStateException("contacts file " + file + ": " + e, e);
		}
		return true;
	}

	private static List<String> list(String field) {
		return field.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(field.split(",")));
	}

	/** content://com.android.contacts/contacts[/id[/data]]: the path's id, or -1. */
	private static long id(Uri uri) {
		List<String> path = uri.getPathSegments();
		return path.size() >= 2 ? Long.parseLong(path.get(1)) : -1;
	}

	/**
	 * Projection, selection, arguments and sort order are ignored: the cursors always have the
	 * fixed columns below, and any other URI gives null. Android's contacts provider honours the
	 * projection and selection.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 1 && "contacts".equals(path.get(0))) {
			// the contacts that have a display name
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
			for (Map.Entry<Long, Contact> entry : contacts.entrySet()) {
				if (!entry.getValue().name.isEmpty()) {
					cursor.addRow(new Object[] { entry.getKey() });
				}
			}
			return cursor;
		}
		if (path.size() == 3 && "contacts".equals(path.get(0)) && "data".equals(path.get(2))) {
			// the contact's non-empty data rows: name, phones, e-mails
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE });
			Contact c = contacts.get(id(uri));
			if (c != null) {
				if (!c.name.isEmpty()) {
					cursor.addRow(new Object[] { c.name, NAME });
				}
				for (String phone : c.phones) {
					cursor.addRow(new Object[] { phone, PHONE });
				}
				for (String email : c.emails) {
					cursor.addRow(new Object[] { email, EMAIL });
				}
			}
			return cursor;
		}
		return null;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		int deleted = contacts.remove(id(uri)) == null ? 0 : 1;
		if (deleted > 0) {
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
		return deleted;
	}

	/** The contacts editor saving a new display name for contacts/id. */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		Contact c = contacts.get(id(uri));
		if (c == null || !values.containsKey(ContactsContract.Contacts.DISPLAY_NAME)) {
			return 0;
		}
		c.name = values.getAsString(ContactsContract.Contacts.DISPLAY_NAME);
		getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id(uri)), null);
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
}
