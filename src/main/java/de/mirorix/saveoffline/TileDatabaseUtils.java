/*
 * Opens the SQLite database of offline map tiles, a file named offline_tiles.sqlite in the app's
 * data folder on either an additional SD card or the primary external storage. Both public getters
 * go through openTilesDatabase, which picks the folder through getDefaultDataFolder, and that
 * rereads the mount table through usingTileDatabaseOnExtSd on every call. A read-write open of a
 * missing or unreadable file falls back to creating it with the tiles table, while a failed
 * read-only open just returns null.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.mirorix.utils.Log;

import java.io.File;

public class TileDatabaseUtils {

    public final static String TILES_TABLE_NAME = "tiles";

    /**
     * Each row stores one tile image as a blob together with an integer key and a provider name,
     * and id is an auto-incremented row number.
     */
    private final static String CREATE_TILES_TABLE = "CREATE TABLE " + TILES_TABLE_NAME + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "key INTEGER, " +
            "provider TEXT, " +
            "tile BLOB" +
            ")";

    /**
     * Returns null when the additional card is not selected and primary storage is not mounted,
     * and openTilesDatabase then returns null as well. The folder is created on demand.
     */
    private final static File getDefaultDataFolder(final Context context){
        final SdcardHelper helper = SdcardHelper.instance();
        File dataFolder = null;
        if(usingTileDatabaseOnExtSd(context)){
            dataFolder = new File(helper.getAdditionalSdcardPath(), SdcardHelper.DEFAULT_DATA_FOLDER_NAME);
        }
        else if(helper.isSdcardMounted()){
            dataFolder = new File(helper.getSdcardPath(), SdcardHelper.DEFAULT_DATA_FOLDER_NAME);
        }
        if(dataFolder != null && !dataFolder.exists()) dataFolder.mkdirs();
        return dataFolder;
    }

    /**
     * Erzeugt die Datenbank und die Tabelle, sofern noch nicht vorhanden
     * @param context
     * @return Die geöffnete Datenbank
     */
    public static SQLiteDatabase getTilesDatabase(final Context context){
        return openTilesDatabase(context, false);
    }

    /**
     * Öffnet die Datenbank nur lesend
     * @param context
     * @return Die geöffnete Datenbank oder null, falls sie nicht geöffnet werden kann
     */
    public static SQLiteDatabase getTilesDatabaseReadOnly(final Context context){
        return openTilesDatabase(context, true);
    }

    public static boolean usingTileDatabaseOnExtSd(Context context) {
        SdcardHelper sdCardHelper = SdcardHelper.instance();
        // The mount lists are rebuilt first, so a card removed since the last check is no longer
        // reported.
        sdCardHelper.refresh();
        final SharedPreferences settings = context.getSharedPreferences("preferences_offline_settings", Context.MODE_PRIVATE);
        return settings.getBoolean("use_additional_sd", false) && sdCardHelper.hasAdditionalSdcard();
    }

    private static SQLiteDatabase openTilesDatabase(final Context context, final boolean readOnly){
        SQLiteDatabase db = null;
        File dataFolder = getDefaultDataFolder(context);
        if(dataFolder != null){
            String tileDatabaseName = dataFolder.getAbsolutePath() + File.separator + "offline_tiles.sqlite";
            Log.e(TileDatabaseUtils.class, "Using Tiledatabase on path: " + tileDatabaseName);
            try {
                if (readOnly) {
                    db = SQLiteDatabase.openDatabase(tileDatabaseName, null, SQLiteDatabase.OPEN_READONLY);
                } else {
                    // Without a create flag, a missing file makes openDatabase throw, which sends
                    // the first write open into the creation branch below.
                    int flag = SQLiteDatabase.OPEN_READWRITE;
                    db = SQLiteDatabase.openDatabase(tileDatabaseName, null, flag);
                }
            } catch (SQLiteException e) {
                if (readOnly) {
                    Log.e(TileDatabaseUtils.class, "Database doesnt exist or cant be opened");
                } else {
                    try {
                        //Datenbank konnte nicht geöffnet werden: neu anlegen und Tabelle erstellen
                        db = SQLiteDatabase.openDatabase(tileDatabaseName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
                        // The table is only created here, so a file that opens without error is
                        // taken to contain it already.
                        db.execSQL(CREATE_TILES_TABLE);
                    } catch (SQLiteException ex) {
                        ex.printStackTrace();
                        Log.e(TileDatabaseUtils.class, "Exception while creating database on path " + tileDatabaseName);
                        // A partly created file is removed so that the next call starts again from
                        // scratch.
                        File failedDatabase = new File(tileDatabaseName);
                        if (failedDatabase.exists())
                            failedDatabase.delete();
                    }
                }

            }

        }

        return db;
    }

}
