/*
 * Caches community messages in a local SQLite table and keeps two timestamps per community in a
 * second table. Messages are keyed by community id and message id, so saveMessage both adds new
 * rows and overwrites stored ones, and getMessages rebuilds CommunityMessage objects from those
 * rows. Contact lists are stored as JSON array text on write and parsed back by fromJson on read.
 * The four timestamp accessors all go through getState and setState, which read and upsert one
 * column of a community's state row.
 */
package cc.seltavik.com.chefchili.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import models.CommunityMessage;

/**
 * The local database: the messages fetched per community, and per community the time the user last
 * viewed it and the time its chat was cleared (epoch milliseconds in strings).
 */
public class CommunityDatabase extends SQLiteOpenHelper {
    /**
     * File name and schema version handed to SQLiteOpenHelper; raising VERSION makes the helper
     * call onUpgrade on devices that already hold version 1.
     */
    private static final String NAME = "communities.db";
    private static final int VERSION = 1;

    public CommunityDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key lets two communities reuse a message id while keeping each
        // pair unique; timestamps are TEXT, so ordering them needs a numeric cast.
        db.execSQL("CREATE TABLE messages (community_id TEXT NOT NULL, message_id TEXT NOT NULL, text TEXT,"
                + " sender_id TEXT, sender_name TEXT, timestamp TEXT, image_url TEXT, audio_url TEXT, video_url TEXT,"
                + " contacts TEXT, contact_file_names TEXT, deleted_status INTEGER NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (community_id, message_id))");
        // One row per community; both time columns may be null, since setState creates the row
        // holding only the column being set.
        db.execSQL("CREATE TABLE community_state (community_id TEXT PRIMARY KEY, last_viewed TEXT, clear_timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The cached messages of a community, oldest first. */
    public List<CommunityMessage> getMessages(String communityId) {
        List<CommunityMessage> messages = new ArrayList<>();
        // Orders by the numeric value of the text timestamp: as plain text "1000" would sort
        // before "999", but cast to integers 999 comes first. Null timestamps sort ahead of all
        // others.
        try (Cursor cursor = getReadableDatabase().query("messages", null, "community_id = ?",
                new String[]{communityId}, null, null, "CAST(timestamp AS INTEGER)")) {
            while (cursor.moveToNext()) {
                CommunityMessage message = new CommunityMessage();
                message.setCommunityId(communityId);
                message.setMessageId(cursor.getString(cursor.getColumnIndexOrThrow("message_id")));
                message.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
                message.setSenderId(cursor.getString(cursor.getColumnIndexOrThrow("sender_id")));
                message.setSenderName(cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
                message.setTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("timestamp")));
                message.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("image_url")));
                message.setAudioUrl(cursor.getString(cursor.getColumnIndexOrThrow("audio_url")));
                message.setVideoUrl(cursor.getString(cursor.getColumnIndexOrThrow("video_url")));
                // Stored JSON text goes back to lists; a null column yields an empty list through
                // fromJson.
                message.setContacts(fromJson(cursor.getString(cursor.getColumnIndexOrThrow("contacts"))));
                message.setContactFileNames(fromJson(cursor.getString(cursor.getColumnIndexOrThrow("contact_file_names"))));
                message.setDeletedStatus(cursor.getInt(cursor.getColumnIndexOrThrow("deleted_status")));
                messages.add(message);
            }
        }
        return messages;
    }

    public void saveMessage(CommunityMessage message) {
        ContentValues values = new ContentValues();
        values.put("community_id", message.getCommunityId());
        values.put("message_id", message.getMessageId());
        values.put("text", message.getText());
        values.put("sender_id", message.getSenderId());
        values.put("sender_name", message.getSenderName());
        values.put("timestamp", message.getTimestamp());
        values.put("image_url", message.getImageUrl());
        values.put("audio_url", message.getAudioUrl());
        values.put("video_url", message.getVideoUrl());
        values.put("contacts", new JSONArray(message.getContacts()).toString());
        values.put("contact_file_names", new JSONArray(message.getContactFileNames()).toString());
        values.put("deleted_status", message.getDeletedStatus());
        // CONFLICT_REPLACE swaps out an existing row with the same community and message id, so
        // saving a message again updates its text, media and deleted status.
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getLastViewedTimestamp(String communityId) {
        return getState(communityId, "last_viewed");
    }

    public void setLastViewedTimestamp(String communityId, String timestamp) {
        setState(communityId, "last_viewed", timestamp);
    }

    public String getClearTimestamp(String communityId) {
        return getState(communityId, "clear_timestamp");
    }

    public void setClearTimestamp(String communityId, String timestamp) {
        setState(communityId, "clear_timestamp", timestamp);
    }

    private String getState(String communityId, String column) {
        try (Cursor cursor = getReadableDatabase().query("community_state", new String[]{column},
                "community_id = ?", new String[]{communityId}, null, null, null)) {
            // Null when the community has no row yet or the column was never set; the primary key
            // allows at most one row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void setState(String communityId, String column, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        // update reports how many rows changed; zero means no state row yet, so one is inserted
        // with the id added. Updating first keeps an existing row's other column intact, which
        // replacing the whole row would wipe.
        if (db.update("community_state", values, "community_id = ?", new String[]{communityId}) == 0) {
            values.put("community_id", communityId);
            db.insert("community_state", null, values);
        }
    }

    private static List<String> fromJson(String json) {
        List<String> list = new ArrayList<>();
        try {
            // A null column reads as an empty array; text that is not a JSON array throws here and
            // the catch leaves the list empty.
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
