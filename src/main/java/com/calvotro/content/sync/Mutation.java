package com.calvotro.content.sync;

import android.content.ContentValues;

import com.calvotro.content.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One local change to a synced row, kept in the _nsync_mutation table until it has been sent:
 * the view and row uuid it touched, the row's JSON before (old_content) and after (new_content),
 * when it was made (date_time, UTC text that sorts by time) and its state. A FAULT asks the next
 * upload to re-read the row from the server.
 */
public class Mutation {
  public enum Type { INSERT, UPDATE, DELETE, FAULT }

  public enum State { PENDING, APPLIED, ABORTED }

  public static final String TABLE = "_nsync_mutation";
  public static final String ID = "_id";
  public static final String DATE_TIME = "date_time";
  public static final String STATE = "state";
  public static final String TYPE = "type";
  public static final String VIEW_NAME = "view_name";
  public static final String ITEM_UUID = "item_uuid";
  public static final String OLD_CONTENT = "old_content";
  public static final String NEW_CONTENT = "new_content";

  public static final View VIEW = new View(TABLE, null,
      "CREATE TABLE IF NOT EXISTS `" + TABLE + "` (`" + ID + "` INTEGER PRIMARY KEY AUTOINCREMENT, `"
          + DATE_TIME + "` TEXT NOT NULL, `" + STATE + "` TEXT NOT NULL, `" + TYPE + "` TEXT NOT NULL, `"
          + VIEW_NAME + "` TEXT NOT NULL, `" + ITEM_UUID + "` TEXT NOT NULL, `" + OLD_CONTENT + "` TEXT, `"
          + NEW_CONTENT + "` TEXT)");

  private final Long mId;
  private final String mDateTime;
  private final State mState;
  private final Type mType;
  private final String mViewName;
  private final String mItemUuid;
  private final String mOldContent;
  private final String mNewContent;

  public Mutation(Long id, String dateTime, State state, Type type, String viewName, String itemUuid,
      String oldContent, String newContent) {
    mId = id;
    mDateTime = dateTime;
    mState = state;
    mType = type;
    mViewName = viewName;
    mItemUuid = itemUuid;
    mOldContent = oldContent;
    mNewContent = newContent;
  }

  /** Reads a row of the mutation table. */
  public static Mutation fromValues(ContentValues values) {
    return new Mutation(values.getAsLong(ID), values.getAsString(DATE_TIME),
        State.valueOf(values.getAsString(STATE)), Type.valueOf(values.getAsString(TYPE)),
        values.getAsString(VIEW_NAME), values.getAsString(ITEM_UUID),
        values.getAsString(OLD_CONTENT), values.getAsString(NEW_CONTENT));
  }

  /** UTC "yyyy-MM-dd HH:mm:ss.SSS", so text order is time order. */
  public static String formatDateTime(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  public Long getId() {
    return mId;
  }

  public State getState() {
    return mState;
  }

  public Type getType() {
    return mType;
  }

  public String getViewName() {
    return mViewName;
  }

  public String getItemUuid() {
    return mItemUuid;
  }

  public String getOldContent() {
    return mOldContent;
  }

  public String getNewContent() {
    return mNewContent;
  }
}
