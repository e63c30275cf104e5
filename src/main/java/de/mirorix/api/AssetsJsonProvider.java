package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * A read-only data provider that loads stored apicache data from the assets.
 * The assets have to be zipped (GZIP) as stored apicache files, and have to get a fake .gz.ogg extension
 *
 * To specify a directory that is used in the assets to use as main folder, use
 * the constructor taking a base path.
 */
public class AssetsJsonProvider extends AbstractJsonProvider {
  public static final String PROVIDER_TAG = "assetsprovider";

  /**
   * Asset files must carry this suffix; the identifier is passed without it.
   */
  private static final String APICACHE_FILE_EXTENSION = ".gz.ogg";

  private Context mContext;
  private String mBasePath;

  /**
   * Constructor
   *
   * @param context Application context
   */
  public AssetsJsonProvider(Context context) {
    mContext = context;
    mBasePath = "";
  }

  /**
   * Constructor with ability to set a custom directory to use as main folder
   *
   * @param context Application context
   * @param basePath Directory that should be used as main folder
   */
  public AssetsJsonProvider(Context context, String basePath) {
    mContext = context;
    // Example: "data" and "/data" both become "data/", so paths read "data/" + identifier +
    // suffix.
    if (basePath != null && basePath.length() > 0) {
      mBasePath = basePath;
      if (!mBasePath.endsWith("/")) mBasePath += "/";
      if (mBasePath.startsWith("/")) mBasePath = mBasePath.substring(1);
    } else {
      // Without a base path the prefix is empty, so asset paths are relative to the asset root.
      mBasePath = "";
    }
  }

  @Override
  public <T> void storeGenericObject(String objIdentifier, T obj, DataProviderOptions options)
  throws IOException {
    throw new IOException(
      "An asset based data provider doesnt support writing. Check supportsWriting()");
  }

  @Override
  public <T> T loadGenericObject(String objectIdentifier, Type typeOfT,
                                    DataProviderOptions options)
  throws IOException, JsonSyntaxException {
    // The stream opened here is handed to the serializer unclosed; it must close it.
    return getJsonSerializer().deserializeObjectFromStream(
      new GZIPInputStream(
        mContext.getAssets().open(mBasePath + objectIdentifier + APICACHE_FILE_EXTENSION)),
      typeOfT, options.consumesWrapper()
    );
  }

  @Override
  public <T> void storeGenericCollection(String identifier, Collection<T> objects,
                                            DataProviderOptions options)
  throws IOException {
    throw new IOException(
      "An asset based data provider doesnt support writing. Check supportsWriting()");
  }

  @Override
  public <T> void loadGenericCollectionIndexed(String identifier, Type typeOfT,
                                                  Set<Integer> indexes, Collection<T> resultContainer,
                                                  DataProviderOptions options)
  throws IOException, IllegalArgumentException {
    getJsonSerializer().deserializeTypedCollectionFromStream(
      new GZIPInputStream(
        mContext.getAssets().open(mBasePath + identifier + APICACHE_FILE_EXTENSION)),
      typeOfT, indexes, options.consumesWrapper(), options.arrayWrapUp(), resultContainer
    );
  }

  @Override
  public boolean supportsReading() {
    return true;
  }

  @Override
  public boolean supportsWriting() {
    return false;
  }

  @Override
  public String getTag() {
    return PROVIDER_TAG;
  }

  @Override
  public boolean objectExists(String objectIdentifier) {
    String path = new String(mBasePath + objectIdentifier + APICACHE_FILE_EXTENSION);
    // With an identifier lacking any slash and an empty base, lastIndexOf finds no slash, so
    // parentPath is empty, the asset root.
    String parentPath = path.substring(0, Math.max(0, path.lastIndexOf("/")));
    String filename = path.substring(path.lastIndexOf("/")+1, path.length());

    try {
      String[] filenames = mContext.getAssets().list(parentPath);
      for (int i = 0; i < filenames.length; i++) {
        if (filenames[i].equals(filename)) {
          return true;
        }
      }
    } catch (IOException e) {
      // A listing failure is logged and reported as not existing.
      e.printStackTrace();
    }
    return false;
  }
}
