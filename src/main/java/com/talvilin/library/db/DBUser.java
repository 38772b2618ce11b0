/*
 * Stores one User row per user name with source key, session expiry and two database fields, all
 * as text, and maps it to User objects. Unlike the other table classes here, it returns -1 for a
 * null or empty user name, checks the helper's database for null, and catches no SQLiteException.
 * Query declares Exception and rethrows anything raised while reading the cursor.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.struct.User;

/**
 * 
 * @purpose SQL for common methods, insert, delete, update and query
 * 
 */
public class DBUser
{
	/**
	 * Column order matters: Query reads by position 0 to 4, so reordering columns here changes
	 * which User field each value lands in.
	 */
	public static final String CREATE_USER = 
		"create table User ( " +
			"userName text not null, " +
			"sourceKey text, " +
			"sessionExpires text, " +
			"merchantDB text, " +
			"sandboxDB text, " +
			"primary key(userName));";
	
	public static final String DROP_USER 	= "DROP TABLE IF EXISTS User";
	
	private static final String DATABASE_TABLE 	= "User";
	private static final String USERNAME 		= "userName";
	private static final String SOURCEKEY 		= "sourceKey";
	private static final String MERCHANTDB 		= "merchantDB";
	private static final String SANDBOXDB 		= "sandboxDB";
	private static final String SESSIONEXPIRES 	= "sessionExpires";
	
	//Object to use for database
	private SQLiteOpenHelper	myHelper;
	
	public DBUser(SQLiteOpenHelper helper)
	{
		myHelper = helper;
	}

	/*
	 * Insert
	 */
	public long Insert(User user)
	{
		// The null check comes before the length check, so a null name returns -1 instead of
		// throwing.
		if(user.getUserName() == null) return -1;
		if(user.getUserName().length() <= 0) return -1;

		ContentValues cv = new ContentValues();
		cv.put(USERNAME, user.getUserName());
		cv.put(SOURCEKEY, user.getSouceKey());
		cv.put(SESSIONEXPIRES, user.getSessionExpires());
		cv.put(MERCHANTDB, user.getMerchant());
		cv.put(SANDBOXDB, user.getsandboxDB());

		//Fire Insert
		SQLiteDatabase db = myHelper.getWritableDatabase();
		if (db == null) return -1;
		
		//Returns the results
		return db.insert(DATABASE_TABLE, null, cv);
	}
	
	/*
	 * Update
	 */
	public long Update(User user)
	{
		if(user.getUserName() == null) return -1;
		if(user.getUserName().length() <= 0) return -1;
		
		String where = USERNAME + "=?";
		String[] whereArgs = { user.getUserName() };

		ContentValues cv = new ContentValues();
		// userName is not among the values, so the key never changes; an unknown user gives 0.
		cv.put(SOURCEKEY, user.getSouceKey());
		cv.put(MERCHANTDB, user.getMerchant());
		cv.put(SESSIONEXPIRES, user.getSessionExpires());
		cv.put(SANDBOXDB, user.getsandboxDB());

		//Fire Update 
		SQLiteDatabase db = myHelper.getWritableDatabase();
		if(db == null) return -1;
		
		//Returns the results
		return db.update(DATABASE_TABLE, cv, where, whereArgs);
	}
	
	/*
	 * Query
	 */
	public User Query(String userName) throws Exception
	{
		String where = USERNAME+"=?";
		// String.valueOf turns null into "null", so Query(null) looks for a user literally named
		// "null" instead of failing.
		String[] whereArgs = { String.valueOf(userName) };
				
		//Fire Query
		SQLiteDatabase db = myHelper.getReadableDatabase();
		if(db == null) return null;
		
		Cursor c = db.query(DATABASE_TABLE, null, where, whereArgs, null, null, null);
		if(c == null) return null;
		
		User u = null;
		
		try
		{
			//Move the record to the front
			if(!c.moveToFirst()) return null;
			
			//setup user
			u = new User();
			// Passing null columns returns the table's columns in CREATE_USER order: 0 userName, 1
			// sourceKey, 2 sessionExpires, 3 merchantDB, 4 sandboxDB.
			u.setUserName(c.getString(0));
			u.setSouceKey(c.getString(1));
			u.setSessionExpires(c.getString(2));
			u.setMerchant(c.getString(3));
			u.setsandboxDB(c.getString(4));
		}
		catch(Exception e)
		{
			// Rethrows the same exception; the finally block closes the cursor before it reaches
			// the caller.
			throw e;
		}
		finally
		{
			//Destroy it
			c.close();
		}
		
		return u;		
	}
	
	/*
	 * Delete
	 */
	public int Delete(String userName)
	{
		//Build a DB statement
		String where = USERNAME+"=?";
		// A null name becomes "null" here too, so it deletes only a user with that literal name.
		String[] whereArgs = { String.valueOf(userName) };
		
		//Fire Query
		SQLiteDatabase db = myHelper.getWritableDatabase();
		if(db == null) return -1;
		
		//Returns the results
		return db.delete(DATABASE_TABLE, where, whereArgs);
	}

}
