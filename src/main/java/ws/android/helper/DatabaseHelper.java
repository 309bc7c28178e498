package ws.android.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The app's local SQLite database, the file SDCardRoot + file_db on external storage (the same
 * file StartupActivity opens directly). Its folder and file are created when absent.
 */
public class DatabaseHelper 
{
	private SQLiteDatabase db;
	
	public DatabaseHelper(Context context)
	{
		File file = new File(GlobalVar.SDCardRoot + GlobalVar.file_db);
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
	}
	
	public Cursor selectDB(String sql)
	{
		return db.rawQuery(sql, null);
	}
	
	public Cursor rawDB(String sql, String[] args)
	{
		return db.rawQuery(sql, args);
	}
	
	public void execDB(String sql)
	{
		db.execSQL(sql);
	}
	
	public long insertDB(String table, String nullColumnHack, ContentValues values)
	{
		return db.insert(table, nullColumnHack, values);
	}
	
	public int updateDB(String table, ContentValues values, String where, String[] whereArgs)
	{
		return db.update(table, values, where, whereArgs);
	}
	
	public boolean isopenDB()
	{
		return db.isOpen();
	}
}
