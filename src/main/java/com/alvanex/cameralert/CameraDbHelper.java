package com.alvanex.cameralert;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uses a prebuilt database shipped in assets and copies it in on first run. onCreate and onUpgrade
 * only define the schema.
 */
public class CameraDbHelper extends SQLiteOpenHelper {
   
private static String DB_PATH = "/data/data/com.alvanex.cameralert/databases/";
private static String DB_NAME = "cameras.db.jet";
public static SQLiteDatabase myDataBase;
private final Context myContext;

private static final String CAMERAS_TABLE = "Cameras";
private static final String SUBMISSIONS_TABLE = "Submissions";
private static final String CAMERAS_CREATE =
			"CREATE TABLE " + CAMERAS_TABLE + " (" +
			"idCam INTEGER PRIMARY KEY  NOT NULL ," +
			"camType INTEGER," +
			"CamCategory CHAR," +
			"lat DOUBLE," +
			"lng DOUBLE," +
			"pending INTEGER," +
			"temporary INTEGER," +
			"speed CHAR," +
			"heading CHAR," +
			"direction INTEGER," +
			"specsStatus CHAR, ext VARCHAR)";
private static final String SUBMISSIONS_CREATE =
			"CREATE TABLE " + SUBMISSIONS_TABLE + " (" +
			"idCam INTEGER PRIMARY KEY  NOT NULL, " +
			"Action INTEGER DEFAULT 1, " +
			"SubmitDate DATETIME DEFAULT CURRENT_TIMESTAMP, " +
			"GPSspeed TEXT, " +
			"dbVersion TEXT, " +
			"TransferDate DATETIME, " +
			"Status TEXT)";

private static final String TAG = "CA_CameraDb";

/**
 * Constructor
 * Keeps a reference to the application context in order to access the application assets and resources.
 */
public CameraDbHelper(Context context) {
	// Schema version 1. A version bump runs onUpgrade, which drops both tables and all their data.
	super(context, DB_NAME, null, 1);
	this.myContext = context.getApplicationContext();
	DB_PATH = myContext.getDatabasePath(DB_NAME).getParent() + "/";
}	

/**
 * Creates an empty database on the system and overwrites it with the bundled database.
 * */
public void createDataBase() throws IOException {
	// The copy only happens when opening the file read-only fails.
	boolean dbExist = checkDataBase();
	if (!dbExist) {
		//By calling this method an empty database will be created into the default system path of your application so we are going to be
        //able to overwrite that database with the database file copy.
		this.getReadableDatabase();
		try {
			copyDataBase();
		} catch (IOException e) {
			// A failed copy surfaces as an Error, not as the declared IOException.
			throw new Error("Error copying database");
		}
	}
}

private boolean checkDataBase() {
	SQLiteDatabase checkDB = null;
	try {
		// The constructor sets DB_PATH from the same context path, so the copy and openDataBase
		// name this file too.
		checkDB = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
	} catch (SQLiteException e) {/* database does't exist yet */}
	if (checkDB != null) { checkDB.close(); }
	return checkDB == null ? false : true;
}

/**
 * Copies the db from the local assets-folder to the just created empty database in the system folder.
 * */
private void copyDataBase() throws IOException {
	InputStream myInput = myContext.getAssets().open(DB_NAME);
	String outFileName = DB_PATH + DB_NAME;
	// Both streams are closed on the way out, also when the copy fails part way.
	try (myInput; OutputStream myOutput = new FileOutputStream(outFileName)) {
		byte[] buffer = new byte[1024];
		int length;
		// read() returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length); }
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
}

/**
 * Each call opens a new connection and replaces the static reference. Callers close the one they
 * get.
 */
public static SQLiteDatabase openDataBase() {
	// Open the database
	String myPath = DB_PATH + DB_NAME;
	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	return myDataBase;
}

@Override
public synchronized void close() {
	    // Only the most recently opened static connection is closed here.
	    if(myDataBase != null) {myDataBase.close();}
	    super.close();
}

@Override
public void onCreate(SQLiteDatabase db) {
	db.execSQL(CAMERAS_CREATE);
	db.execSQL(SUBMISSIONS_CREATE);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	Log.i(TAG, "Upgrading database from version " + oldVersion
			+ " to " + newVersion + ", which will destroy all old data");
	db.execSQL("DROP TABLE IF EXISTS " + CAMERAS_TABLE);
	db.execSQL("DROP TABLE IF EXISTS " + SUBMISSIONS_TABLE);
	onCreate(db);
}
}
