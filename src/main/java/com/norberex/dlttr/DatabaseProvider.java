/*
 * Keeps accounts in one SQLite table behind SQLiteOpenHelper. Every public query and write goes
 * through db(), which opens the writable database on first use, so callers may skip open().
 * close() releases the database and the next call reopens it. values() and readAccount() are the
 * two halves of the Account-to-row mapping, and readAccount() reads columns by position in COLUMNS
 * order.
 */
package com.norberex.dlttr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * SQLite store of the accounts. Every method opens the database itself when open() was not
 * called yet.
 */
public class DatabaseProvider {

	/**
	 * Raising DB_VERSION runs onUpgrade, which drops the table, so every stored account is lost.
	 */
	private static final String DB_NAME = "accounts.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE = "accounts";
	private static final String ID = "_id";
	private static final String SERVER_ID = "server_id";
	private static final String USER_NAME = "user_name";
	private static final String NAME = "name";
	private static final String PHOTO = "photo";
	private static final String LOCAL_PHOTO = "local_photo";
	private static final String SESSION = "session";
	private static final String PRO = "pro";

	/**
	 * readAccount reads by index in this order, so inserting a column here shifts every index
	 * after it.
	 */
	private static final String[] COLUMNS = {ID, SERVER_ID, USER_NAME, NAME, PHOTO, LOCAL_PHOTO,
			SESSION, PRO};

	private DatabaseHelper mHelper;
	/**
	 * Null before the first open() and after close(); isOpen() also checks that the handle was not
	 * closed elsewhere.
	 */
	private SQLiteDatabase mDatabase;

	public DatabaseProvider(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	public void open() {
		if (!isOpen()) {
			mDatabase = mHelper.getWritableDatabase();
		}
	}

	public void close() {
		mHelper.close();
		mDatabase = null;
	}

	public boolean isOpen() {
		return mDatabase != null && mDatabase.isOpen();
	}

	public Vector<Account> getAccounts() {
		Vector<Account> accounts = new Vector<Account>();
		// Ordered by _id, which is AUTOINCREMENT, so accounts come back in the order they were
		// added; an empty table gives an empty Vector.
		Cursor cursor = db().query(TABLE, COLUMNS, null, null, null, null, ID);
		try {
			while (cursor.moveToNext()) {
				accounts.add(readAccount(cursor));
			}
		} finally {
			cursor.close();
		}
		return accounts;
	}

	public boolean deleteAccount(int userId) {
		// Matches the local _id, not the server id; an unknown id deletes nothing and returns
		// false.
		return db().delete(TABLE, ID + " = ?", new String[] {String.valueOf(userId)}) > 0;
	}

	/**
	 * Returns null when no account has this server id.
	 */
	public Account getAccountByServerId(int serverId) {
		Account account = null;
		// server_id carries no unique constraint, so when several rows share it only the first row
		// SQLite returns is read.
		Cursor cursor = db().query(TABLE, COLUMNS, SERVER_ID + " = ?",
				new String[] {String.valueOf(serverId)}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				account = readAccount(cursor);
			}
		} finally {
			cursor.close();
		}
		return account;
	}

	public boolean addAccount(Account account) {
		// values() leaves out the local id, so SQLite assigns _id and any user id already set on
		// the account is ignored; insert gives -1 on failure.
		return db().insert(TABLE, null, values(account)) != -1;
	}

	public boolean updateAccount(int userId, Account account) {
		ContentValues values = values(account);
		// An account parsed at sign-in carries no local photo: the stored one stays.
		if (account.getLoacalUserPhoto() == null) {
			values.remove(LOCAL_PHOTO);
		}
		return db().update(TABLE, values, ID + " = ?",
				new String[] {String.valueOf(userId)}) > 0;
	}

	/**
	 * The lazy open that every public method shares.
	 */
	private SQLiteDatabase db() {
		open();
		return mDatabase;
	}

	private ContentValues values(Account account) {
		ContentValues values = new ContentValues();
		values.put(SERVER_ID, account.getServerId());
		values.put(USER_NAME, account.getUserName());
		values.put(NAME, account.getName());
		values.put(PHOTO, account.getUserPhoto());
		values.put(LOCAL_PHOTO, account.getLoacalUserPhoto());
		values.put(SESSION, account.getSession());
		values.put(PRO, account.getPro());
		return values;
	}

	private Account readAccount(Cursor cursor) {
		Account account = new Account();
		account.setUserId(cursor.getInt(0));
		account.setServerId(cursor.getInt(1));
		account.setUserName(cursor.getString(2));
		account.setName(cursor.getString(3));
		account.setUserPhoto(cursor.getString(4));
		account.setLoacalUserPhoto(cursor.getString(5));
		account.setSession(cursor.getString(6));
		account.setPro(cursor.getInt(7));
		return account;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps the ids of deleted rows from being handed out again.
			db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SERVER_ID + " INTEGER, " + USER_NAME + " TEXT, " + NAME + " TEXT, "
					+ PHOTO + " TEXT, " + LOCAL_PHOTO + " TEXT, " + SESSION + " TEXT, "
					+ PRO + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
