/*
 * Provides the app's SQLite database, which ships prebuilt as an asset file rather than being
 * built by SQL. On first run the asset is copied over the database path; on later runs the helper
 * opens the existing file and, if its stored version is older, runs onUpgrade. The column-name
 * constants describe exercise, workout and circuit tables plus two circuit mapping tables. Callers
 * run createDataBase before openDbReadWrite, and close releases both the directly opened handle
 * and the helper's own.
 */
package com.dranotia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "SP_WorkoutDB";
    /**
     * Raising this past 2 will still call onUpgrade, but it only migrates from version 1.
     */
    private static final int DB_VERSION = 2;
    
    public static final String EXERCISE_TABLE_NAME = "exercise";
    public static final String EXERCISE_ID = "_id";
    public static final String EXERCISE_NAME = "name";
    public static final String EXERCISE_PROMPT = "prompt";
    public static final String EXERCISE_TIMEOUT = "timeout";
    public static final String EXERCISE_CATEGORY = "category";
    
    public static final String WORKOUT_TABLE_NAME = "workout";
    public static final String WORKOUT_ID = "_id";
    public static final String WORKOUT_NAME = "name";
    public static final String WORKOUT_DESCRIPTION = "description";

    public static final String CIRCUIT_TABLE_NAME = "circuit";
    public static final String CIRCUIT_ID = "_id";
    public static final String CIRCUIT_NAME = "name";
    public static final String CIRCUIT_IMAGE_ID = "image_id";
    public static final String CIRCUIT_PLAYLIST_ID = "playlist_id";
    public static final String CIRCUIT_DESCRIPTION = "description";
    public static final String CIRCUIT_AUTO_PAUSE = "auto_pause";

    public static final String CIR_WO_MAP_TABLE_NAME = "circuit_workout_map";
    public static final String CIR_WO_MAP_ID = "_id";
    public static final String CIR_WO_MAP_CIRCUIT_ID = "circuit_id";
    public static final String CIR_WO_MAP_WORKOUT_ID = "workout_id";
    public static final String CIR_WO_MAP_SEQUENCE = "sequence";

    public static final String CIR_EX_MAP_TABLE_NAME = "circuit_exercise_map";
    public static final String CIR_EX_MAP_ID = "_id";
    public static final String CIR_EX_MAP_CIRCUIT_ID = "circuit_id";
    public static final String CIR_EX_MAP_EXERCISE_ID = "exercise_id";
    public static final String CIR_EX_MAP_SEQUENCE = "sequence";
    public static final String CIR_EX_MAP_PROMPT = "prompt";
    public static final String CIR_EX_MAP_TIMEOUT = "timeout";

    private final Context myContext;

    /**
     * Absolute path inside the app's database directory, shared by dbExists, copyDb and
     * openDbReadWrite.
     */
    private String dbPath;

    /**
     * Set only by openDbReadWrite and kept apart from the handle SQLiteOpenHelper manages.
     */
    private SQLiteDatabase myDataBase;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        myContext = context;
        dbPath = context.getDatabasePath(DB_NAME).getPath();
    }

    /**
     * Left empty because the tables come from the copied asset.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any other old version falls through with no schema change.
        if (oldVersion == 1) {
            // Reads the table's CREATE text so the column is added only when absent, avoiding a
            // duplicate-column failure on rerun.
            String _sql = "select sql from sqlite_master where name='exercise'";
            Cursor c = database.rawQuery(_sql, null);
            if (c.moveToFirst()) {
                String exercise = c.getString(c.getColumnIndex("sql"));
                if (!exercise.contains("timeout_type")) {
                    _sql = "ALTER TABLE exercise ADD COLUMN 'timeout_type' VARCHAR  DEFAULT 'timer'";
                    database.execSQL(_sql);

                    // The mapping table gets the same column, only when exercise lacked it.
                    _sql = "ALTER TABLE circuit_exercise_map ADD COLUMN 'timeout_type' VARCHAR  DEFAULT 'timer'";
                    database.execSQL(_sql);
                }
            }
            // Closed whether or not a row was found.
            c.close();
        }
    }

    @Override
    public synchronized void close() {
        // super.close only closes the helper's handle, so the direct one is closed here.
        if(myDataBase != null)
            myDataBase.close();
        super.close();
    }

    public void createDataBase() throws IOException {
        if (!dbExists()) {
            // Opening through the helper creates the database directory and file at dbPath so
            // FileOutputStream can write there; the copy then overwrites that file.
            getReadableDatabase().close();
            try {
                copyDb();
            } catch (IOException e) {
                // The IOException is rethrown as an unchecked Error.
                throw new Error("Error Copying Database");
            }
        } else {
            //Still need to create a database helper, as it updates if required.
            getReadableDatabase();
        }
    }

    private boolean dbExists() {
        File dbFile = new File(dbPath);
        return dbFile.exists();
    }

    private void copyDb() throws IOException {
        // The asset is looked up under the same name as the database.
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        OutputStream myOutput = new FileOutputStream(dbPath);
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public SQLiteDatabase openDbReadWrite() {
        // Without OPEN_CREATE the file must already exist, so createDataBase has to run first.
        myDataBase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        return myDataBase;
    }
}
