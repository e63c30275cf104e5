package de.mirorix.saveoffline;

import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Task zum Berechnen der Größe für von dem übergegebenen File/Ordner inkl. Unterverzeichnissen belegten Speicher (in Bytes)
 * Ruft asynchron die Listener-Funktion 'onFilesizeUpdated(long filesizeInBytes)' auf, um über die momentane Größe des Ordners zu informieren
 * und Listener-Funktion 'onFinished(long filesizeInBytes)' beim Herausfinden
 * der Gesamtgröße des Ordners 
 */
public class CalculateFilesizeTask extends AsyncTask<String, Long, Long> {
  
  /**
   * Running total shared by the whole recursion; it is only ever added to, so each task instance
   * should run once.
   */
  private long mFoldersize = 0; // Gesamtgröße in Bytes
  private File mFile; // Ordner, dessen gesamte Größe berechnet werden soll (inkl. Unterverzeichnissen nach 'mFoldersize')

  // Listeners
  private List<CalculateFilesizeTaskListener>  mListeners = new ArrayList<CalculateFilesizeTaskListener>();
  
  
  /** Konstruktor
   * @param file Das File (Ordner), dessen gesamte Größe berechnet werden soll (Listener 'onFinished(...)') inkl. Unterverzeichnissen nach 'mFoldersize'
   */
  public CalculateFilesizeTask(File file) {
    super();
    // set params
    mFile = file;
    mFoldersize = 0;
  }
  
  
  /** Methode für Klassen welche FilesizeTaskListener haben und als Listener angehängt werden sollen (Liste)
   */
  public CalculateFilesizeTask addCalculateFilesizeTaskListener(CalculateFilesizeTaskListener listener) {
    if (!mListeners.contains(listener))
      mListeners.add(listener);
    
    return this;
  }
  
  
  public CalculateFilesizeTask removeCalculateFilesizeTaskListener(CalculateFilesizeTaskListener listener) {
    mListeners.remove(listener);
    
    return this;
  }
  
  
  /**Method that is called to start the Task, will execute it on the thread pool executor on API level 11 and above
   * @param requests
   */
  public void executeWrapped(String... requests) {
    // From API 11 the executor is chosen explicitly so that this task can run in parallel with
    // other AsyncTasks.
    if (Build.VERSION.SDK_INT >= 11)
      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
    else
      execute(requests);
  }

  
  @Override
  protected Long doInBackground(String... ignorePattern) {
    if (mFile != null && mFile.exists()) {
      // Gesamtgröße (in Bytes) rekursiv berechnen und am Ende die Listener-Funktion onFinished(...) aufrufen
      getSizeExceptPattern(mFile, ignorePattern);
    }
    
    return mFoldersize;
  }
  
  
  @Override
  protected void onProgressUpdate(Long... progress) {
    // get current folder size
    long currentSizeBytes = progress[0];

    // inform listeners about current total size
    for (CalculateFilesizeTaskListener listener : mListeners) 
      if (listener != null) 
        listener.onFilesizeUpdated(currentSizeBytes);
  }
  
  
  @Override
  protected void onPostExecute(Long result) {
    // inform listeners, that we are finished with the filesize computation
    for (CalculateFilesizeTaskListener listener : mListeners)
      if (listener != null)
        listener.onFinished(result);
  }
  
  
  /**
   * Rekursive Berechnung der Gesamtgröße von einem den gegebenen Ordner 
   */
  public long getSizeExceptPattern(File folder, String...ignorePattern) {
    // if current file is a normal file then just add to the counted size
    if (folder.isFile()) {
      mFoldersize += folder.length();
      
      return mFoldersize;
    }
    
    // listFiles() returns null for an unreadable directory, which would throw here.
    File[] filelist = folder.listFiles();
    for (int ii = 0; ii < filelist.length; ii++) {
      // check if current item is a folder -> recursive call
      if (filelist[ii].isDirectory()) {
        getSizeExceptPattern(filelist[ii], ignorePattern);
      } else {
        File currentFile = filelist[ii];
        
        // add filesize only if folder does not match ignorePattern
        boolean patternFound = false;
        for (int i = 0; i < ignorePattern.length; ++i) {
          // Matches by substring of the file name, so "tmp" also excludes "tmp_1.dat".
          if (currentFile.getName().contains(ignorePattern[i])) {
            patternFound = true;
            break;
          }
        }
        if (!patternFound) {
          mFoldersize += currentFile.length();
          
          // inform listeners about current total size
          publishProgress(mFoldersize);
        }
      }
    }
    
    return mFoldersize;
  }
  
  
  /** Listener, um bei abgeschlossener Berechnung informiert zu werden
   */
  public interface CalculateFilesizeTaskListener {
    public void onFinished(long filesizeInBytes);
    public void onFilesizeUpdated(long currentFilesizeInBytes);
  }
}
