/*
 * Reads the device contacts and call log through ContentResolver queries and returns plain holder
 * objects in Vectors. Name searches build Contact objects with id, display name and thumbnail URI
 * but no numbers. addAllPhoneNumbers or loadPhoneNumbers then append numbers from the Data table
 * by contact id. lookupContact goes the other way, from a phone number to a matching contact.
 * getCallLog reads recent calls newest first and can look up a thumbnail for each entry by cached
 * name through findPhotoUri. Every query runs on the calling thread.
 */
package com.quatezo.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import co.telvanor.utils.DebugLog;

import java.util.Date;
import java.util.Vector;

public class PhoneUtils 
{
	/**
	 * One call log row; date is built from the stored millisecond timestamp and type holds the raw
	 * CallLog.Calls.TYPE value.
	 */
	public static class CallLogEntry 
	{
		public Date date;
		public Integer duration;
		public int type;
		public String name;
		public String number;
		public Uri photoUri;
		
	    public CallLogEntry() 
	    {

		}		
	}
	
	/**
	 * Fields are filled only as far as the producing method goes; phoneNumbers starts empty so
	 * numbers can be appended without a null check.
	 */
	public static class Contact
	{
		public String name;
		public Uri photoUri;
		public int contactId;
		public Vector<String> phoneNumbers = new Vector<String>();
    	public Date date;
    	public String normalizedNumber;
		
	}
	
	
	/**
	 * Returns the thumbnail URI of the first Data row whose display name equals name, or null when
	 * that row has no thumbnail or the query or read fails.
	 */
	private static Uri findPhotoUri(String name, Context context)
	{
		Uri photoUri = null;
		Cursor phones = null;
		
		try
		{
			ContentResolver cr = context.getContentResolver();
			
			// Only a contact whose display name is exactly the given name matches.
			phones = cr.query(ContactsContract.Data.CONTENT_URI, 
					new String[] { 
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
							ContactsContract.CommonDataKinds.Phone._ID, 
							ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI},
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?",
					new String[] { name },
					null);
			
	        final int photoUriIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
	        DebugLog.log("Photo URI photoUriIndex = " + photoUriIndex);
	        
	        // When no row matches, the read below fails and the catch leaves photoUri null.
	        phones.moveToFirst();
	        DebugLog.log("Photo URI 1");
	
	        String photoUriStr = phones.getString(photoUriIndex);
	        DebugLog.log("Photo URI photoUri = " + photoUriStr);
	        
	        if (photoUriStr != null  &&  photoUriStr.length() > 0) 
	        {
	        	DebugLog.log("Photo URI = " + photoUriStr);
	        	photoUri = Uri.parse(photoUriStr);
	        }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on success and failure alike, so the cursor is released even when reading
			// throws.
			if (phones != null)
				phones.close();
		}
		
		
		return photoUri;
	}

	
	
	/**
	 * Appends every phone-type number of contact.contactId to contact.phoneNumbers and returns the
	 * same object; rows of other MIME types are read but skipped.
	 */
	public static Contact loadPhoneNumbers(Context context, Contact contact)
	{
		Log.d("AcmePhoneUtils", "Updating contact with pn. contact id = " + contact.contactId);
		
		ContentResolver cr = context.getContentResolver();
		Cursor phones = cr.query(Data.CONTENT_URI,
				new String[] {
						Data.DATA1, 
						Data.DATA2,
						Data.MIMETYPE
				},
				Data.CONTACT_ID + "=?" ,
				new String[]{ 
						String.valueOf(contact.contactId)
				}, 
				null,
				null);
		
		final int phoneNumberIndex = phones.getColumnIndex(Data.DATA1);
		final int mimeTypeIndex = phones.getColumnIndex(Data.MIMETYPE);
		
		//loop through all phone numbers
		while(phones.moveToNext()) 
		{
			// For a phone row DATA1 holds the number. Numbers are appended, so calling this twice
			// duplicates them.
			if(phones.getString(mimeTypeIndex).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
			{
				String phone = phones.getString(phoneNumberIndex);
				contact.phoneNumbers.add(phone);
			}
		}
		phones.close();
		
		return contact;
	}
	
	
	/**
	 * Resolves phoneNumber through PhoneLookup; the result always has a non-null name, falling
	 * back to the number itself or to an empty string for null input, and any query failure leaves
	 * the contact as built so far.
	 */
	public static Contact lookupContact(Context context, String phoneNumber, boolean isAddAllPhoneNumbers)
	{
		Contact contact = new Contact();
		
		if(phoneNumber != null  &&  phoneNumber.length() > 0)
		{
			Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			
			Cursor phones;
			try 
			{
				phones = context.getContentResolver().query(lookupUri, 
						new String[] { 
							PhoneLookup._ID, 
							PhoneLookup.DISPLAY_NAME, 
							PhoneLookup.PHOTO_THUMBNAIL_URI,
							PhoneLookup.NORMALIZED_NUMBER
						}, 
						null, null, null);
				
				// Added before the match check so that, when no contact matches, the result still
				// lists the number that was searched for.
				contact.phoneNumbers.add(phoneNumber);
				if (phones.moveToFirst()) 
				{
					
					contact.name = getStringColumn(phones, PhoneLookup.DISPLAY_NAME);
					String photoThumbnail = getStringColumn(phones, PhoneLookup.PHOTO_THUMBNAIL_URI);
					String normalizedNumber = getStringColumn(phones, PhoneLookup.NORMALIZED_NUMBER);
					
					int foundContactId = phones.getInt(phones.getColumnIndex(PhoneLookup._ID));
					
					if(photoThumbnail != null){
						contact.photoUri = Uri.parse(photoThumbnail);
					}
					
					if(normalizedNumber != null){
						contact.normalizedNumber = getStringColumn(phones, PhoneLookup.NORMALIZED_NUMBER);
					}
					
					
					Log.d("AcmePhoneUtils", "ContactID = " + foundContactId + ", Phone number = " + phoneNumber + ", Name = " + contact.name + ", ImagePath = " + photoThumbnail + ", isAddAllPhoneNumbers = " + isAddAllPhoneNumbers);
					
					// A match clears that provisional entry; the list is then rebuilt either from
					// all of the contact's phone-type numbers or from the given number alone.
					contact.phoneNumbers.clear();
					
					if(isAddAllPhoneNumbers){
						phones.close();
						// The first cursor was closed just above before the variable is reused,
						// and the close after this block releases this second cursor.
						phones = context.getContentResolver().query(Data.CONTENT_URI,
								new String[] {
										Data.DATA1 
								},
								Data.CONTACT_ID + "=" + foundContactId + " AND " + Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" ,
								null, 
								null);
						
						
						while(phones.moveToNext())
						{
							String anotherPhone = phones.getString(phones.getColumnIndex(Data.DATA1));
							contact.phoneNumbers.add(anotherPhone);
							Log.d("AcmePhoneUtils", "another phone number = " + anotherPhone + " for '" + contact.name + "'");
						}
					}
					else
					{
						Log.d("AcmePhoneUtils", "Adding provided phone number.");
						contact.phoneNumbers.add(phoneNumber);
					}
				}
				phones.close();
			} 
			catch (Exception e) {
				e.toString();
			}
		}
		
		
		// An empty or unmatched lookup leaves name unset, so the searched number becomes the
		// display name.
		if(contact.name == null  ||  contact.name.length() == 0)
		{
			contact.name = phoneNumber;
			if(contact.name == null)
					contact.name = "";
		}
		
		
		
		return contact;
	}

	
	
	/**
	 * getColumnIndex yields -1 for a column the cursor lacks, which maps to null instead of a read
	 * error.
	 */
	public static String getStringColumn(Cursor cursor, String column)
	{
		int columnIndex = cursor.getColumnIndex(column);
		if(columnIndex >= 0)
			return cursor.getString(columnIndex);
		else
			return null;
	}
	

	/**
	 * Finds up to limit contacts that have a phone number and whose display name contains name
	 * anywhere (LIKE %name%), ordered by name descending; % or _ inside name act as wildcards, and
	 * a limit of zero or less returns an empty Vector.
	 */
	public static Vector<PhoneUtils.Contact> getContactsByNameDesc(Context context, int limit, String name){
		
		Cursor contactsCursor  = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
				new String[] { 
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
						ContactsContract.CommonDataKinds.Phone._ID, 
						ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
					},
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
				new String[] { "%" + name + "%" },
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " DESC");
		
	    int contactIDIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
	    int nameIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
	    final int photoUriIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
	    
	    int count = 0;
	    Vector<Contact> result = new Vector<PhoneUtils.Contact>();
	    
	    while(contactsCursor.moveToNext()){
	    	
	    	// Checked before building each contact, so limit 2 stops on the third row.
	    	if(count >= limit)
	    		break;
	    	
	    	
	    	
	    	Contact contact = new Contact();
	        
	        contact.contactId = contactsCursor.getInt(contactIDIndex);
	        contact.name = contactsCursor.getString(nameIndex);
	        
	        String photoUriStr  = contactsCursor.getString(photoUriIndex);
	        // An empty thumbnail string is treated like a missing one and leaves photoUri null.
	        if(photoUriStr != null  &&  photoUriStr.length() > 0){
	        	contact.photoUri = Uri.parse(photoUriStr);
	        }
	        
	        result.add(contact);
	        count++;
	    }
	    
	    contactsCursor.close();
	    
		return result;
	}

	
	
	

	/**
	 * Returns up to limit call log entries, newest first; with isLookupPhotos set it runs one
	 * extra contacts query per entry, and a failure outside a row returns what was collected so
	 * far.
	 */
	public static Vector<PhoneUtils.CallLogEntry> getCallLog(Context context, int limit, boolean isLookupPhotos)
	{
	    Vector<CallLogEntry> callLogEntries = new Vector<CallLogEntry>();
	    
	    try 
	    {
		    Cursor cursor = new CursorLoader(context, CallLog.Calls.CONTENT_URI, null, null, null, Calls.DATE + " DESC").loadInBackground();
		    
		    
		    final int numberIndex = cursor.getColumnIndex(Calls.NUMBER);
		    final int typeIndex = cursor.getColumnIndex(Calls.TYPE);
		    final int dateIndex = cursor.getColumnIndex(Calls.DATE);
		    final int durationIndex = cursor.getColumnIndex(Calls.DURATION);
		    final int nameIndex = cursor.getColumnIndex(Calls.CACHED_NAME);

		    
		    int count = 0;
		    
		    while(cursor.moveToNext())
		    {
		    	// The post-increment compares the count before this row: with limit 3, rows at
		    	// count 0, 1 and 2 pass and the fourth breaks.
		    	if(count++ >= limit)
		    	{
		    		break;
		    	}
		    	
		    	boolean callLogAdded = false;
		    	
		    	CallLogEntry callLogItem = new CallLogEntry();
		        try
		        {
		        	callLogItem.number = cursor.getString(numberIndex);
		            callLogItem.date = new Date(cursor.getLong(dateIndex));
		            callLogItem.duration = cursor.getInt(durationIndex);
		            callLogItem.type = cursor.getInt(typeIndex);
		            // Set after the four core fields, so a failure there drops the row, while a
		            // failure reading the name or looking up the photo keeps the entry with those
		            // fields unset.
		            callLogAdded = true;
		            
		            callLogItem.name = cursor.getString(nameIndex);

		            if(isLookupPhotos){
		            	callLogItem.photoUri = findPhotoUri(callLogItem.name, context);
		            }
		        }
		        catch (Exception e) 
		        {
		            Log.e("AcmePhoneUtils", "Error reading contacts log cursor.", e);
		        }
		        finally
		        {
		        	if(callLogAdded)
		        		callLogEntries.add(callLogItem);
		        }
		        
		        
		    }
		    cursor.close();
	    } 
	    catch (Exception e) 
	    {
			e.printStackTrace();
		}
	    
	    return callLogEntries;
	}

	
	
	/**
	 * Reads every Data row (empty selection) and appends each phone-type number to the contacts
	 * whose contactId matches. Numbers for contacts not in the Vector are ignored, and numbers
	 * already present are added again. The work grows with rows times contacts.
	 */
	public static Vector<PhoneUtils.Contact> addAllPhoneNumbers(Context context, Vector<PhoneUtils.Contact> contacts)
	{
		ContentResolver cr = context.getContentResolver();
    	Cursor phones =  cr.query(Data.CONTENT_URI,
				new String[] {
						Data.DATA1, 
						Data.DATA2,
						Data.MIMETYPE,
						Data.CONTACT_ID
				},
				"" ,
				null, 
				null,
				null);
    	
		final int phoneNumberIndex = phones.getColumnIndex(Data.DATA1);
		final int mimeTypeIndex = phones.getColumnIndex(Data.MIMETYPE);
		final int contactIdIndex = phones.getColumnIndex(Data.CONTACT_ID);
		
		//loop through all phone numbers
		while(phones.moveToNext()) 
		{
			if(phones.getString(mimeTypeIndex).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
			{
				String phone = phones.getString(phoneNumberIndex);
				int contactId =  phones.getInt(contactIdIndex);

				addPhoneNumber(contacts, contactId, phone);
			}
		}
		
		phones.close();
		
		return contacts;
	}
		
	
	/**
	 * Appends phoneNumber to every contact with the given id, or to none when no id matches, and
	 * returns the same Vector.
	 */
	public static Vector<PhoneUtils.Contact> addPhoneNumber(Vector<PhoneUtils.Contact> contacts, int contactId, String phoneNumber)
	{
		for(PhoneUtils.Contact contact : contacts)
		{
			if(contact.contactId == contactId){
				contact.phoneNumbers.add(phoneNumber);
			}
		}
		return contacts;
	}
	
	
	/**
	 * Same search as getContactsByNameDesc, ordered by display name ascending.
	 */
	public static Vector<PhoneUtils.Contact> getContactsByNameAsc(Context context, int limit, String name){
		
		Cursor contactsCursor  = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, 
				new String[] { 
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
						ContactsContract.CommonDataKinds.Phone._ID, 
						ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
					},
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
				new String[] { "%" + name + "%" },
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		
	    int contactIDIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
	    int nameIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
	    final int photoUriIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
	    
	    int count = 0;
	    Vector<Contact> result = new Vector<PhoneUtils.Contact>();
	    
	    while(contactsCursor.moveToNext()){
	    	
	    	if(count >= limit)
	    		break;
	    	
	    	
	    	
	    	Contact contact = new Contact();
	        
	        contact.contactId = contactsCursor.getInt(contactIDIndex);
	        contact.name = contactsCursor.getString(nameIndex);
	        
	        String photoUriStr  = contactsCursor.getString(photoUriIndex);
	        if(photoUriStr != null  &&  photoUriStr.length() > 0){
	        	contact.photoUri = Uri.parse(photoUriStr);
	        }
	        
	        result.add(contact);
	        count++;
	    }
	    
	    contactsCursor.close();
	    
		return result;
	}

	
	

	
}
