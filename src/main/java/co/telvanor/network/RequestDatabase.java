/*
 * Persists NetworkRequest objects in one SQLite table, network, so they can be resent later.
 * insertRequest writes every field except id, which SQLite assigns. getPendingRequests reads all
 * rows back by column position, so the CREATE TABLE column order in onCreate must match the
 * indexes it uses. deleteRequest removes one row by id.
 */
package co.telvanor.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class RequestDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cm";
    private static final int DATABASE_VERSION = 2;

    public RequestDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    public List<NetworkRequest> getPendingRequests() {

        SQLiteDatabase database = getWritableDatabase();
        // SELECT * returns columns in table order (id, attempts, url, body, fileName,
        // outputFileName, uId, formattedDate, isFileUpload), matching indexes 0 to 8 below.
        Cursor dbCursor = database.rawQuery("SELECT * FROM network", null);
        List<NetworkRequest> networkRequests = new ArrayList<>();
        if (dbCursor != null) {

            // Walks exactly getCount() rows from the first; an empty table yields an empty list.
            dbCursor.moveToFirst();

            for (int i = 0; i < dbCursor.getCount(); i++) {
                NetworkRequest networkRequest = new NetworkRequest();

                networkRequest.setId(dbCursor.getInt(0));
                networkRequest.setAttempts(dbCursor.getInt(1));
                networkRequest.setUrl(dbCursor.getString(2));
                networkRequest.setBodyFromString(dbCursor.getString(3));
                networkRequest.setFileName(dbCursor.getString(4));
                networkRequest.setOutputFileName(dbCursor.getString(5));
                networkRequest.setUId(dbCursor.getString(6));
                networkRequest.setFormattedDate(dbCursor.getString(7));
                // Stored as INTEGER 0 or 1; any nonzero value reads as a file upload.
                if (dbCursor.getInt(8) == 0) {
                    networkRequest.setFileUpload(false);
                } else {
                    networkRequest.setFileUpload(true);
                }
                networkRequests.add(networkRequest);
                dbCursor.moveToNext();
            }
            dbCursor.close();
        }
        return networkRequests;
    }

    public boolean deleteRequest(int id) {
        boolean result = false;

        SQLiteDatabase database = getWritableDatabase();
        int r = database.delete("network", "id = " + id, null);
        // True when a row with that id existed; a missing id gives false.
        if (r > 0) {
            result = true;
        }
        database.close();
        return result;
    }

    public boolean insertRequest(NetworkRequest networkRequest) {
        boolean result = false;

        ContentValues cv = new ContentValues();
        // The id is not written, so a request inserted again gets a new autoincremented row id.
        cv.put("attempts", networkRequest.getAttempts());
        cv.put("url", networkRequest.getUrl());
        cv.put("body", networkRequest.getBody().toString());
        cv.put("fileName", networkRequest.getFileName());
        cv.put("outputFileName", networkRequest.getOutputFileName());
        cv.put("uId", networkRequest.getUId());
        cv.put("formattedDate", networkRequest.getFormattedDate());
        if (networkRequest.isFileUpload()) {
            cv.put("isFileUpload", 1);
        } else {
            cv.put("isFileUpload", 0);
        }

        SQLiteDatabase database = getWritableDatabase();
        long r = database.insert("network", null, cv);
        // insert returns the new row id, or -1 on failure, so a positive value means the row was
        // written.
        if (r > 0) {
            result = true;
        }
        database.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String q = "CREATE TABLE network(id INTEGER PRIMARY KEY AUTOINCREMENT,attempts INTEGER,url TEXT,body TEXT,fileName TEXT,outputFileName TEXT,uId TEXT,formattedDate TEXT,isFileUpload INTEGER)";
        db.execSQL(q);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, discarding requests still waiting to be resent.
        db.execSQL("DROP TABLE IF EXISTS network");
        onCreate(db);
    }
}
