package com.talvilin.library.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talvilin.library.struct.User;

/**
 * Entry point for user, setting and terminal config storage. Every method turns exceptions into
 * -1, "" or null instead of throwing.
 */
public class DBCenter {
	// database variables
	private static final String DATABASE_NAME = "TalviLinDatabase";
	private static final int DATABASE_VERSION = 1;
	
	// Sub-databases
	private DBUser dbUser;
	private DBSetting dbSetting;
	private DBTerminalConfig dbTerminalConfig;
	
	private DatabaseHelper mDbHelper;
	private final Context mCtx;
	
	public DBCenter(Context context) {
		mCtx = context;
	}
	
	/**
	 * Must be called before the user, setting and config methods. Before that, their null helpers
	 * throw inside the try blocks, so those methods just return their error values.
	 */
	public DBCenter open() throws SQLException {
        // SQLiteOpenHelper does not open or create the file until a readable or writable database
        // is first requested.
        mDbHelper = new DatabaseHelper(mCtx);
        dbUser				= new DBUser(mDbHelper);
        dbSetting			= new DBSetting(mDbHelper);
        dbTerminalConfig	= new DBTerminalConfig(mDbHelper);
        
        return this;
    }
	
	public void close() {
        // Does nothing if open was never called.
        if (mDbHelper != null) {
             mDbHelper.close();
        }
    }
	
	public long getDatabaseSize() {
		// Size in bytes of the database file, or 0 if it does not exist yet. Does not need open.
		return mCtx.getDatabasePath(DATABASE_NAME).length();
	}
	
	public long createUser(User user) {
		long ret = -1;
		
		try {
			// Try to add a new user into the database
			ret = dbUser.Insert(user);
		}
		catch (Exception e) {
			// For some reason an exception happened
			// so return an error
			ret = -1;
		}
		
		return ret;
	}
	
	public long updateUser(User user) {
		long ret = -1;
		
		try {
			// Try to update the user in the database
			ret = dbUser.Update(user);
		}
		catch (Exception e) {
			// For some reason an exception happened
			// so return an error
			ret = -1;
		}
		
		return ret;
	}
	
	public User getUser(String userName) {
		User user = null;
		
		try {
			user = dbUser.Query(userName);
		}
		catch (Exception e) {
			// For some reason an exception happened
			// so return null.
			user = null;
		}
		
		return user;
	}
	
	public long deleteUser(String userName) {
		long ret = -1;
		try {
			ret = dbUser.Delete(userName);
		}
		catch (Exception e) {
			ret = -1;
		}
		
		return ret;
	}
	
	public long updateSetting(String name, String value) {
		long ret = -1;
		
		try {
			// Update the setting, or add it if no row was updated
			ret = dbSetting.update(name, value);
			
			// A result of 0 means no row existed, and -1 means the update failed. Both fall back
			// to an insert.
			if (ret <= 0) {
				ret = dbSetting.insert(name, value);
			}
		}
		catch (Exception e) {
			// For some reason an exception happened
			// so return an error
			ret = -1;
		}
		
		return ret;
	}
	
	public long updateTerminalConfig(String name, String value) {
		long ret = -1;
		
		try {
			// Update the config value, or add it if no row was updated
			ret = dbTerminalConfig.update(name, value);
			
			if (ret <= 0) {
				ret = dbTerminalConfig.insert(name, value);
			}
		}
		catch (Exception e) {
			// For some reason an exception happened
			// so return an error
			ret = -1;
		}
		
		return ret;
	}
	
	public String getSetting(String name) {
		// An empty string is returned if the lookup throws.
		String ret = "";
		
		try {
			ret = dbSetting.query(name);
		}
		catch (Exception e) {
			ret = "";
		}
		
		return ret;
	}
	
	public String getTerminalConfig(String name) {
		String ret = "";
		
		try {
			ret = dbTerminalConfig.query(name);
		}
		catch (Exception e) {
			ret = "";
		}
		
		return ret;
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
            // Raising DATABASE_VERSION runs onUpgrade on existing installs.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Only the User and Setting tables are created here.
			db.execSQL("create table User ( userName text not null, sourceKey text, "
                    + "sessionExpires text, merchantDB text, sandboxDB text, primary key(userName));");
			db.execSQL(DBSetting.CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Y", "Upgrading database from version " 
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
			// An upgrade drops and recreates these tables, so all stored users and settings are
			// lost.
			db.execSQL("DROP TABLE IF EXISTS User");
			db.execSQL("DROP TABLE IF EXISTS Setting");
			onCreate(db);
		}
	}
}
