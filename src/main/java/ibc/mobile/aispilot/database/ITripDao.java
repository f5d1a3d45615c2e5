/*
 * Reads rows from the gis_usos table of the database opened through ITripDatabaseHelper. Call one
 * of the open methods first, because each fetch method uses the database field, which is null
 * until then. Then run the queries and call close when done. Each fetch returns a Cursor that the
 * caller must close.
 */
package ibc.mobile.aispilot.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class ITripDao
{
	private ITripDatabaseHelper dbHelper;

	private SQLiteDatabase database;	
	private static final String TABLE_NAME = "gis_usos";
	
	public ITripDao(Context c)
    {
		dbHelper = new ITripDatabaseHelper(c);
    }
	
	public void open() throws SQLException
	{
		try
		{
			database = dbHelper.getReadableDatabase();
		}
		catch(Exception e)
		{			
			// Any failure, not only an SQLException, is rethrown as an Error, which a catch
			// (Exception) block will not catch.
			throw new Error("Ha sido imposible crear la Base de Datos");
		}
	}
	
	public void openWriteable()
	{
		database = dbHelper.getWritableDatabase();
	}
	
	public void openReadeable()
	{
		database = dbHelper.getReadableDatabase();
	}
	
	public void close()
	{
		dbHelper.close();
	}
	
	//get all the elements from the table
	public Cursor fetchAll()
	{
		return database.rawQuery("SELECT * FROM " + TABLE_NAME,null);		
	}
	
	//get all the elements from the selected row
	public Cursor fetchPOI(long rowId) throws SQLException
	{
		// The query is distinct and filters on _id, so only the matching row comes back. It is
		// already moved to its first row; when nothing matches, moveToFirst returns false and the
		// cursor is empty.
		Cursor result = database.query(true,TABLE_NAME,
				new String[] {"nombre", "description", "km", "latitude", "longitude"}, 
				"_id=" + rowId, null, null, null, null, null);
		
		if(result != null)
		{
			result.moveToFirst();
		}
		
		return result;
	}
	
	//get certain elements from each row of the table
	public Cursor fetchAllToDialog()
	{
		return database.rawQuery("SELECT _id, nombre, description, km, latitude, longitude FROM " + TABLE_NAME, null);
	}	

	public Cursor fetchAllBuoys()
	{
		return database.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE type = 2 OR (type = 7 AND subtype = 1)",null);
	}

	public Cursor fetchDistinctImages()
	{
		// This uses the same type and subtype filter as fetchAllBuoys and returns each imagen
		// value once, in sorted order.
		return database.rawQuery("SELECT DISTINCT imagen FROM " + TABLE_NAME + " WHERE type = 2 OR (type = 7 AND subtype = 1) ORDER BY imagen", null);
	}
}
