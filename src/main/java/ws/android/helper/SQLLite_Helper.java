/*
 * Answers schema questions through a DatabaseHelper by querying SQLite's sqlite_master catalog:
 * whether a table exists, and whether a table's CREATE statement mentions a field name.
 */
package ws.android.helper;

import android.database.Cursor;

public class SQLLite_Helper 
{
	/**
	 * Returns false without querying when an argument is null or the database is not open.
	 */
	public static final boolean isTableExists(DatabaseHelper myDbHelper, String tableName) 
    {
        if (tableName == null || myDbHelper == null || !myDbHelper.isopenDB()) {
            return false;
        }
        // Binds type and name as parameters, so any tableName is matched literally.
        Cursor cursor = myDbHelper.rawDB("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
        if (!cursor.moveToFirst()) {
        	return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }
	
	/**
	 * Matches by substring within the stored CREATE text, so "user" also matches a table with
	 * "user_id int".
	 */
	public static final boolean Checkfield(DatabaseHelper myDbHelper, String iTable, String iField)
	{
		// Escape single quotes so the names cannot break out of the SQL literals
		String safeTable = String.valueOf(iTable).replace("'", "''");
		String safeField = String.valueOf(iField).replace("'", "''");
		return field_exists(myDbHelper, "select * from sqlite_master where name = '" + safeTable + "' and sql like '%" + safeField + "%' ");
	}
	
	private static final boolean field_exists(DatabaseHelper myDbHelper, String p_query) 
	{
		Boolean Check = false;
		Cursor mCursor = myDbHelper.selectDB(p_query);
        if(mCursor != null && mCursor.moveToFirst())
        {
        	Check = true;
        }
        mCursor.close();
        return Check; 
	}
	
	
}
