/*
 * Keeps product categories in the ProdCategory SQLite table as pairs of a text category id, which
 * is the primary key, and a name. Categories can be inserted singly or as a transactional batch,
 * renamed by id, looked up by id or by name, listed in name order, and deleted singly or all
 * together.
 */
package com.talvilin.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvilin.library.struct.Category;

import java.util.ArrayList;
import java.util.List;

public class DBProdCategory {

	public static final String CATEGORY_ID = "categoryId";
	public static final String NAME = "name";

	public static final String DATABASE_TABLE = "ProdCategory";
	/**
	 * The category id is the primary key, so a second insert with the same id fails; the name has
	 * no uniqueness constraint.
	 */
	public static final String CREATE_TABLE = String.format("CREATE TABLE %1$s ( %2$s TEXT PRIMARY KEY, %3$s TEXT);", DATABASE_TABLE, CATEGORY_ID, NAME);
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DATABASE_TABLE;

	private SQLiteOpenHelper mHelper;

	public DBProdCategory(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * Returns the new SQLite row id, or -1 for an empty id, a duplicate id or an SQLiteException.
	 */
	public long insert(Category category){
		if (category.getId().length() == 0)
			return -1;
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(CATEGORY_ID, category.getId());
			values.put(NAME, category.getName());
			return db.insert(DATABASE_TABLE, null, values);
		}catch (SQLiteException ex){
			return -1;
		}
	}

	/**
	 * Inserts all categories in one transaction and returns true whenever it completes. Unlike the
	 * single insert, it does not check for empty ids. Rows that fail, such as duplicates, are
	 * skipped without notice, and an exception rolls back the whole batch through the finally
	 * block.
	 */
	public boolean insert(List<Category> categoryList){
		SQLiteDatabase db=mHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			for (Category category : categoryList) {
				ContentValues values = new ContentValues();
				values.put(CATEGORY_ID, category.getId());
				values.put(NAME, category.getName());
				db.insert(DATABASE_TABLE, null, values);
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		return true;
	}

	/**
	 * Changes only the name of the category with this id, returning rows changed (1 or 0), or -1
	 * for an empty id or SQLiteException.
	 */
	public int update(Category category){
		if (category.getId().length() == 0)
			return -1;
		try {
			SQLiteDatabase db=mHelper.getWritableDatabase();
			String[] whereArgs = {category.getId()};
			ContentValues values = new ContentValues();
			values.put(NAME, category.getName());
			return db.update(DATABASE_TABLE, values, CATEGORY_ID + "=?", whereArgs);
		} catch (SQLiteException ex) {
			return -1;
		}
	}

	/**
	 * Returns the category with this id, or null when none exists or SQLiteException is thrown.
	 */
	public Category queryId(String id){
		Category category = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query(DATABASE_TABLE, null, CATEGORY_ID + "=?", new String[] { id }, null, null, null);
			if (cursor.moveToFirst()) {
				category = new Category();
				category.setId(cursor.getString(cursor.getColumnIndex(CATEGORY_ID)));
				category.setName(cursor.getString(cursor.getColumnIndex(NAME)));
			}
			cursor.close();
		}catch (SQLiteException e){
		}
		return category;
	}

	/**
	 * Names are not unique, so when several categories share one, the first row SQLite returns is
	 * used.
	 */
	public Category queryName(String name){
		Category category = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			Cursor cursor = db.query(DATABASE_TABLE, null, NAME + "=?", new String[] { name }, null, null, null);
			if (cursor.moveToFirst()) {
				category = new Category();
				category.setId(cursor.getString(cursor.getColumnIndex(CATEGORY_ID)));
				category.setName(cursor.getString(cursor.getColumnIndex(NAME)));
			}
			cursor.close();
		}catch (SQLiteException e){
		}
		return category;
	}

	public List<Category> queryAll(){
		SQLiteDatabase db=mHelper.getReadableDatabase();
		// Ordered by name as text under SQLite's default BINARY collation, so uppercase initials
		// sort before lowercase ones: "Zinc" comes before "apple".
		Cursor cursor = db.query(DATABASE_TABLE, null, null, null, null, null, NAME);
		List<Category> categories = new ArrayList<Category>(cursor.getCount());

		int colId = cursor.getColumnIndex(CATEGORY_ID);
		int colName = cursor.getColumnIndex(NAME);

		while (cursor.moveToNext()) {
			Category category = new Category(cursor.getString(colId), cursor.getString(colName));
			categories.add(category);
		}
		cursor.close();
		return categories;
	}

	/**
	 * Returns 1 when the id existed, 0 otherwise, or -1 on SQLiteException.
	 */
	public int delete(String id){
		try{
			SQLiteDatabase db=mHelper.getWritableDatabase();
			return db.delete(DATABASE_TABLE, CATEGORY_ID + "=?", new String[] { id });
		} catch (SQLiteException ex) {
			return -1;
		}
	}

	public int deleteAll() {
		try {
			SQLiteDatabase db=mHelper.getWritableDatabase();
			// No where-clause means delete all records.
			return db.delete(DATABASE_TABLE, null, null);
		} catch (SQLiteException ex) {
			return -1;
		}
	}
}
