/*
 * Stores and loads JSON-serialized objects and collections as private files in the app's internal
 * storage, using the identifier as the file name. Serialization is done by the serializer from
 * AbstractJsonProvider, while DataProviderOptions decides how wrappers and arrays are handled when
 * reading. objectExists looks in the same files directory that openFileOutput writes to, so a
 * stored identifier is reported as existing.
 */
package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

public class InternalFSJsonProvider extends AbstractJsonProvider {

    public static final String PROVIDER_TAG = "IFSProvider";

    private Context mContext;

    public InternalFSJsonProvider(Context context) {
        mContext = context;
    }

    @Override
    public synchronized <T> void storeGenericObject(String objIdentifier, T obj, DataProviderOptions opts) throws IOException {
        // MODE_PRIVATE overwrites any file of the same name, and openFileOutput rejects
        // identifiers containing a path separator.
        FileOutputStream fos = mContext.openFileOutput(objIdentifier, Context.MODE_PRIVATE);
        getJsonSerializer().serializeObjectToStream(fos, obj);
    }

    @Override
    public synchronized <T> T loadGenericObject(String objectIdentifier, Type type, DataProviderOptions opts)
            throws IOException, JsonSyntaxException {
        // A missing file throws FileNotFoundException, which is an IOException.
        FileInputStream fis = mContext.openFileInput(objectIdentifier);
        return getJsonSerializer().deserializeObjectFromStream(fis, type, opts.consumesWrapper());
    }

    @Override
    public boolean objectExists(String objectIdentifier) {
        return new File(mContext.getFilesDir(), objectIdentifier).exists();
    }

    @Override
    public <T> void storeGenericCollection(String identifier, Collection<T> objects, DataProviderOptions opts)
            throws IOException {
        FileOutputStream fos = mContext.openFileOutput(identifier, Context.MODE_PRIVATE);
        getJsonSerializer().serializeTypedCollectionToStream(fos, objects);
    }

    @Override
    public <T> void loadGenericCollectionIndexed(String identifier, Type typeOfT, Set<Integer> indexes,
            Collection<T> resultContainer, DataProviderOptions opts) throws IOException, IllegalArgumentException {
        // Parsed elements are added to the caller's resultContainer instead of being returned; the
        // requested indexes and option flags go straight to the serializer.
        FileInputStream fis = mContext.openFileInput(identifier);
        getJsonSerializer().deserializeTypedCollectionFromStream(fis, typeOfT, indexes, opts.consumesWrapper(),
                opts.arrayWrapUp(), resultContainer);
    }

    @Override
    public boolean supportsReading() {
        return true;
    }

    @Override
    public boolean supportsWriting() {
        return true;
    }

    @Override
    public String getTag() {
        return PROVIDER_TAG;
    }
}
