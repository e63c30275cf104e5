package de.mirorix.saveoffline;

import android.os.Environment;
import android.os.StatFs;

import de.mirorix.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse ist ein Singleton, welches Informationen über die Verzeichnisse
 * transportiert, auf die die App Schreibzugriff besitzt, also üblicherweise den
 * internen Speicher und ggf. den externen auf der SD-Karte
 */

public class SdcardHelper {

	private static SdcardHelper unique = null;
	
	public final static String DEFAULT_DATA_FOLDER_NAME = "AlpRegio";
	
	private List<String> mInternalMounts;
	private List<String> mExternalMounts;
	
	/**
	 * Gibt die einzigartige Instanz des Singletons zurück.
	 * 
	 * @return SdcardHelper Instanz
	 */
	public static SdcardHelper instance() {
		// The check and the assignment are not synchronized, so two threads calling this at the
		// same time could each create an instance; call it from one thread.
		if (unique == null)
			unique = new SdcardHelper();

		return unique;
	}

	/**
	 * Privater Konstruktor
	 * 
	 */
	private SdcardHelper() {
		mInternalMounts = new ArrayList<String>();
		mExternalMounts = new ArrayList<String>();
		// Mount lists are filled once here; callers that need the current state must call
		// refresh() again.
		refresh();
	}
	
	/**
	 * Aktualisiert die Liste der Speichermedien
	 */
	
	public void refresh(){
		Process proc;
		InputStream is;
		InputStreamReader isr;
		BufferedReader br;
		Runtime runtime = Runtime.getRuntime();
		String line;
		
		// Both lists are cleared first, so if the mount command fails they stay empty and no stale
		// entries from an earlier call remain.
		mInternalMounts.clear();
		mExternalMounts.clear();
		try {
			proc = runtime.exec("mount");
			is = proc.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			
			while ((line = br.readLine()) != null) {
				File test;
				// Mounts whose line mentions "secure" or "asec" are skipped before the fat/fuse
				// checks, because those names could also match them.
				if ((line.contains("secure")) || line.contains("asec")){
					continue;
				}
				// The second space-separated column of a mount line is taken as the mount point. A
				// line containing "fat" is treated as removable storage and is never also checked
				// for "fuse".
				if (line.contains("fat")) {
					String[] columns = line.split(" ");
					if (columns != null && columns.length > 1) {
						test = new File(columns[1]);
						Log.e(getClass(), "Found external mount: " + test.getPath() + " " + test.exists());
						// Only existing paths below /mnt or /storage are kept, so system and other
						// mount points are ignored.
						if (test.exists() && (test.getPath().startsWith("/mnt") || test.getPath().startsWith("/storage")))
							mExternalMounts.add(columns[1]);
					}
					continue;
				}
				if (line.contains("fuse")) {
					String[] columns = line.split(" ");
					if (columns != null && columns.length > 1) {
						test = new File(columns[1]);
						Log.e(getClass(), "Found internal mount: " + test.getPath() + " " + test.exists());
						if (test.exists() && (test.getPath().startsWith("/mnt") || test.getPath().startsWith("/storage")))
							mInternalMounts.add(columns[1]);
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure while reading the mount output is only printed, so refresh never throws.
		Log.e(getClass(), "ExtStorageDir: " + Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * Gibt Auskunft, ob die SD-Karte gemounted ist, also aktuell zugänglich.
	 * 
	 * @return true, wenn die SD-Karte vorhanden ist, ansonsten false
	 */
	public boolean isSdcardMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Gibt den Pfad der SD-Karte zurück, wenn vorhanden.
	 * 
	 */
	public String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Gibt den Pfad des SD-Karten Datenordners zurück. Dieser befindet sich im Hauptverzeichnis der SD-Karte
	 * 
	 * @return File mit Pfad des Datenordners, sofern Karte vorhanden. Falls dieses Verzeichnis noch nicht existiert, wird es erstellt
	 */
	public File getSdDataFolder() {
		// The folder is created on first access; the result of mkdirs is ignored, so the returned
		// folder may still not exist.
		File dataFolder = new File(getSdcardPath(), DEFAULT_DATA_FOLDER_NAME);
		if(!dataFolder.exists()){
			dataFolder.mkdirs();
		}
		return dataFolder;
	}

	/** 
	 * Gibt zurück, ob eine zusätzliche SD-Karte eingelegt ist. Zusätzliche SD-Karte ist definiert als gefundener
	 * externer Mount, sofern keiner der gefundenen externen Mounts mit dem Standard-Verzeichnis der primären
	 * Speicherkarte übereinstimmt.
	 * 
	 * @return true, wenn eine zusätzliche SD-Karte eingelegt ist
	 */
	public boolean hasAdditionalSdcard() {
		String exDir = Environment.getExternalStorageDirectory().getPath();
		boolean res = false;
		// If any external mount equals the primary storage path, there is no extra card, even when
		// other external mounts were found.
		for(String exPath : mExternalMounts){
			//Es gibt Geräte mit einem Slot, bei denen der Standardpfad auf die Karte im Slot zeigt
			if(exPath.equals(exDir)){
				return res;
			}
		}
		if(mExternalMounts.size() > 0){
			res = true;
		}
		return res;
	}

	/**
	 * Gibt den Pfad der zusätzlich eingelegten SD-Karte zurück, falls vorhanden
	 * 
	 * @return String mit Pfad der zusätzlichen SD-Karte
	 */
	public String getAdditionalSdcardPath() {
		// Always the first external mount found, in the order of the mount output.
		return hasAdditionalSdcard() ? mExternalMounts.get(0) : null;
	}

	/**
	 * Gibt den verfügbaren Speicher auf der SD-Karte zurück
	 * 
	 * @return Anzahl verfügbarer Bytes
	 */
	public float bytesAvailableOnSdCard() {
		// The product is computed in long so that large cards do not overflow int; the result is
		// then widened to float, which may round large byte counts.
		if (isSdcardMounted()) {
			StatFs stat = new StatFs(getSdcardPath());
			@SuppressWarnings("deprecation")
			long bytesAvailable = (long) stat.getBlockSize()
					* (long) stat.getAvailableBlocks();
			return bytesAvailable;
		} else
			return 0;
	}

	/**
	 * Gibt den verfügbaren Speicher auf der zus. SD-Karte zurück, sofern vorhanden
	 * 
	 * @return Anzahl verfügbarer Bytes
	 */
	@SuppressWarnings("deprecation")
	public float bytesAvailableOnExtSdCard() {
		if (hasAdditionalSdcard()) {
			// hasAdditionalSdcard is checked first, so StatFs never gets a null path here.
			StatFs stat = new StatFs(getAdditionalSdcardPath());
			long bytesAvailable = (long) stat.getBlockSize()
					* (long) stat.getAvailableBlocks();
			return bytesAvailable;
		} else
			return 0;
	}

}
