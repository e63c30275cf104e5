/*
 * Opens a local SQLite database of mountains through SQLiteOpenHelper. createDatabase must run
 * before openDataBase. It reads the asset script into mStatements, and getWritableDatabase then
 * calls onCreate, which runs the statements, only when the database file does not exist yet. The
 * two queries return cursors over the region reference points and over the mountains of one
 * region; the caller has to close them.
 */
package de.mirorix.ar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The mountain database. It is built on first use from the SQL script in the assets and holds
 * two tables: the mountains (name, position, altitude) grouped into regions, and for each region
 * a few reference points (its corners and centre) to find the regions near the user.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mountains.db";
	/**
	 * A higher version would call onUpgrade, which leaves the tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	/** Asset with the SQL statements that create and fill the tables, each ending in ";". */
	private static final String SCRIPT_ASSET = "mountains.sql";

	private final Context mContext;
	private SQLiteDatabase mDatabase;
	/** Statements of the script while the database is being created. */
	private List<String> mStatements;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Reads the script from the assets and has the database created from it, unless it exists
	 * already.
	 */
	public void createDatabase() throws IOException {
		// The script is read on every call, even when the database already exists and onCreate
		// will not run.
		mStatements = readScript();
		// runs onCreate for a new database
		getWritableDatabase();
		// The statements are dropped afterwards, since onCreate only needs them during this call.
		mStatements = null;
	}

	public void openDataBase() {
		// The queries need this call first, because mDatabase is set only here.
		mDatabase = getReadableDatabase();
	}

	/**
	 * Reference points of the regions: rid, longitude, latitude. A region has several rows.
	 */
	public Cursor queryMountainsRid() {
		return mDatabase.rawQuery("SELECT rid, lon, lat FROM regions", null);
	}

	/**
	 * Mountains of one region: name, latitude, longitude, altitude in metres.
	 */
	public Cursor queryMountain(String rid) {
		// rid is bound as a parameter instead of being put into the SQL text.
		return mDatabase.rawQuery("SELECT name, lat, lon, alt FROM mountains WHERE rid = ?", new String[] { rid });
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// mStatements is set only inside createDatabase, so the database has to be created through
		// that method.
		for (String statement : mStatements) {
			db.execSQL(statement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// there is only one version
	}

	/**
	 * Splits the script into statements at each ";", leaving out comment lines ("--").
	 */
	private List<String> readScript() throws IOException {
		List<String> statements = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(SCRIPT_ASSET), "UTF-8"));
		try {
			StringBuilder statement = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("--")) {
					continue;
				}
				// The lines of one statement are joined with spaces, so a statement may span
				// several lines.
				statement.append(line).append(' ');
				// A ";" ends a statement only at the end of a line, and text after the last ";" is
				// never added.
				if (line.endsWith(";")) {
					statements.add(statement.toString().trim());
					statement.setLength(0);
				}
			}
		} finally {
			reader.close();
		}
		return statements;
	}
}
