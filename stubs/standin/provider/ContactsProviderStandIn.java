// Stand-in for the device contacts provider, which Robolectric lacks (see the class comment).
package standin.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Stand-in, not part of Android: the device contacts (authority com.android.contacts) that
 * PhoneUtils and the message action read. It keeps contacts (display_name, photo_thumb_uri) and
 * their data rows (contact_id, mimetype, data1..) in memory; a phone row gets its E.164
 * normalized number (data4) like on a device. Queries on contacts add has_phone_number, queries on
 * data add the contact's name and photo, and phone_lookup/NUMBER finds the contacts that have a
 * matching number. A test or the start command registers it with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY), then
 * inserts a contact into ContactsContract.Contacts.CONTENT_URI and its numbers into
 * ContactsContract.Data.CONTENT_URI.
 */
public class ContactsProviderStandIn extends TableProvider {

    @Override
    protected String[] schema() {
        // Here contacts are rows that callers insert, and data rows point at contact_id; the real
        // provider refuses inserts into Contacts, builds them from raw contacts and ties data rows
        // to raw_contact_id.
        return new String[] {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_thumb_uri TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data4 TEXT)",
            "CREATE VIEW contacts_view AS SELECT contacts.*, EXISTS (SELECT 1 FROM data WHERE"
                    + " data.contact_id = contacts._id AND data.mimetype = '" + Phone.CONTENT_ITEM_TYPE
                    + "') AS has_phone_number FROM contacts",
            "CREATE VIEW data_view AS SELECT data.*, contacts.display_name, contacts.photo_thumb_uri"
                    + " FROM data JOIN contacts ON contacts._id = data.contact_id"
        };
    }

    @Override
    protected String readTable(String table) {
        return table + "_view";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
            values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(
                    values.getAsString(Phone.NUMBER), Locale.getDefault().getCountry()));
        }
        return super.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"phone_lookup".equals(uri.getPathSegments().get(0))) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        String number = uri.getLastPathSegment();
        // With no projection only these five columns come back, where the real lookup returns all
        // of PhoneLookup's columns.
        String[] columns = projection != null ? projection : new String[] {PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup.NUMBER, PhoneLookup.NORMALIZED_NUMBER};
        MatrixCursor found = new MatrixCursor(columns);
        Cursor phones = db.query("data_view", new String[] {"contact_id", "display_name", "photo_thumb_uri", "data1", "data4"},
                "mimetype=?", new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, "contact_id");
        while (phones.moveToNext()) {
            if (!PhoneNumberUtils.compare(number, phones.getString(3))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int from = PhoneLookup._ID.equals(columns[i]) ? 0 : PhoneLookup.NUMBER.equals(columns[i]) ? 3
                        : PhoneLookup.NORMALIZED_NUMBER.equals(columns[i]) ? 4 : phones.getColumnIndex(columns[i]);
                row[i] = from >= 0 ? phones.getString(from) : null;
            }
            found.addRow(row);
        }
        phones.close();
        return found;
    }
}
