package ibc.mobile.aispilot.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//Helper class to copy the database from the project assets to the application data
public class ITripDatabaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "itrip.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The folder where the helper opens DATABASE_NAME, set from the context, because the copy
	 * writes here directly.
	 */
	private static String DB_PATH = "/data/data/ibc.mobile.aispilot/databases/";
	private final Context myContext;
	
	private static ITripDatabaseHelper mInstance = null;

	public ITripDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.myContext = context;
		DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
	}
	
	/**
	 * Existence is checked before getWritableDatabase(), which creates an empty itrip.db when none
	 * exists; checked afterwards, it would always be true and the asset would never be copied.
	 */
	public void createDataBase() throws IOException
	{
		boolean mDataBaseExist = databaseExist();
		SQLiteDatabase db = this.getWritableDatabase();
		// Closed before the copy, so no open connection holds the file that the asset replaces.
		db.close();
		
		if(mDataBaseExist)
		{
			Log.i("DB EXISTE", "SI EXISTE DB NUEVO METODO");			
		}
		else
		{
			Log.i("DB EXISTE", "NO EXISTE DB NUEVO METODO");
			try
			{
				copyDataBase();
			}
			catch(IOException mIOException)
			{
				// An IOException from the copy becomes an Error, which stops the caller instead of
				// leaving it with an empty database.
				throw new Error("Error copiando Base de Datos");
			}
		}
	}
	
	/**
	 * True only if the file opens read-only as an SQLite database; a missing or unreadable file
	 * gives false.
	 */
	private boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;

		try
		{
			String myPath = DB_PATH + DATABASE_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,SQLiteDatabase.OPEN_READONLY);
		}
		catch(SQLiteException e)
		{
			//Base de datos aun no existe
		}
		
		if(checkDB != null)
		{
			checkDB.close();
		}
		
		return checkDB != null;
	}

	public boolean databaseExist()
	{
		File dbFile = new File(DB_PATH + DATABASE_NAME);
		return dbFile.exists();
	}
	
	//Copia la Base de Datos de la carpeta assets a la carpeta del sistema para poder accederla desde la aplicacion
	private void copyDataBase() throws IOException
	{
		//Abre el archivo de la BD como entrada
		InputStream myInput = myContext.getAssets().open("databases/" + DATABASE_NAME);
		
		//Abre la Base de Datos vacia como salida
		String outFileName = DB_PATH + DATABASE_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		
		try
		{
			//Transfiere bytes desde el archivo de entrada al de salida
			byte[] buffer = new byte[1024];
			int length;
			
			// read() returns -1 at end of stream, so the loop ends there.
			while((length = myInput.read(buffer)) > 0)
			{
				myOutput.write(buffer, 0, length);
			}
			
			myOutput.flush();
		}
		finally
		{
			myOutput.close();
			myInput.close();
		}
	}
	
	/**
	 * Left empty because the schema and data come from the copied asset, not from SQL run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
}
