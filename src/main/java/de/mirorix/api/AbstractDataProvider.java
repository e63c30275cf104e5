package de.mirorix.api;

import com.google.gson.JsonSyntaxException;

import de.mirorix.utils.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Template for storage back ends: public store and load methods check capability, resolve the
 * identifier, delegate to the abstract generic methods, then notify listeners. Subclasses supply
 * only the generic primitives.
 */
public abstract class AbstractDataProvider {
    private boolean mTransformationEnabled;

    /**
     * Listener lists keep registration order; duplicates are refused at registration, and null
     * entries are skipped when notifying.
     */
    private List<ITransformListener> mTransformListeners;
    private TransformationRules mTransformationRules;
    private List<IDataProviderListener> mProviderListeners;

    /**
     * Creates a new DataProvider
     *
     */
    public AbstractDataProvider() {
        mProviderListeners = new ArrayList<IDataProviderListener>();
        mTransformListeners = new ArrayList<ITransformListener>();
        mTransformationRules = new TransformationRules();
        // Transformation starts disabled, so registered rules have no effect until
        // setTransformationEnabled(true) is called.
        mTransformationEnabled = false;
    }

    /**
     * Registers a Listener that will inform about changes that occur data reading and storing
     *
     * @param providerListener the Listener to register
     */
    public void registerDataProviderListener(IDataProviderListener providerListener) {
        // Duplicate check uses equals(), so an equal listener registered twice is notified only
        // once.
        if (!mProviderListeners.contains(providerListener)) {
            mProviderListeners.add(providerListener);
        }
    }

    /**
     * Unregisters a Provider Listener
     *
     * @param providerListener the Listener to be unregistered
     */
    public void unregisterDataProviderListener(IDataProviderListener providerListener) {
        mProviderListeners.remove(providerListener);
    }

    /**
     * Registers a Listener that will inform about changes that occur when objects are tranformed
     *
     * @param transformListener the listener to register
     */
    public void registerTransformListener(ITransformListener transformListener) {
        if (!mTransformListeners.contains(transformListener)) {
            mTransformListeners.add(transformListener);
        }
    }

    /**
     * Unregisters a Transform Listener
     *
     * @param transformListener the transform Listener to unregister
     */
    public void unregisterTransformListener(ITransformListener transformListener) {
        mTransformListeners.remove(transformListener);
    }

    /**
     * Sets whether the transformation mechanism should be active or not
     *
     * @param transformationEnabled true to activate transformation, false to disable it
     */
    public void setTransformationEnabled(boolean transformationEnabled) {
        mTransformationEnabled = transformationEnabled;
    }

    /**
     * Adds a transformation rule to the object
     *
     * @param typeOfT the Object Type to load
     * @param rule the Rule to transform object of type T
     */
    public <T> void addTransformationRule(Class<T> typeOfT, TransformationRules.TransformationRule<T> rule) {
        mTransformationRules.addRule(typeOfT, rule);
    }

    /**
     * Removes a transformation rule
     *
     * @param typeOfT the type of objects the rule has been defined for
     */
    public <T> void removeTransformationRule(Class<T> typeOfT) {
        mTransformationRules.removeRule(typeOfT);
    }

    /**
     * Stores an object of generic Type T at the specified Container
     *
     * @param containerIdentifier the Container to store the Object at
     * @param object the Object to store
     * @throws IOException
     */
    public <T> void storeObject(String containerIdentifier, T object) throws IOException {
        this.storeObject(containerIdentifier, object, null);
    }

    /**
     * Stores an object of generic Type T at the specified Container
     *
     * @param containerIdentifier the Container to store the Object at
     * @param object the Object to store
     * @param options the options
     * @throws IOException
     */
    public <T> void storeObject(String containerIdentifier, T object, DataProviderOptions options) throws IOException {
        // Capability check comes first, so a read-only provider fails with IOException before
        // resolving the identifier or touching storage.
        if (!supportsWriting()) {
            throw new IOException("Provider " + getTag() + " doesnt support writing");
        }

        // Storage uses the resolved identifier, while listeners receive both the caller's
        // identifier and the resolved one.
        String resolvedIdentifier = resolveIdentifier(containerIdentifier);
        storeGenericObject(resolvedIdentifier, object, options);

        // Listeners are notified only after storeGenericObject returns; if it throws, no listener
        // hears of the store.
        for (IDataProviderListener listener: mProviderListeners) {
            if (listener != null) {
                listener.objectStored(getTag(), containerIdentifier, resolvedIdentifier, object);
            }
        }
    }

    /**
     * Stores a collection of generic Type T at the specified Container
     *
     * @param containerIdentifier the Container to store the Object at
     * @param collection the Collection to store
     * @throws IOException
     */
    public <T> void storeCollection(String containerIdentifier, Collection<T> collection) throws IOException {
        this.storeCollection(containerIdentifier, collection, null);
    }

    /**
     * Stores a collection of generic Type T at the specified Container
     *
     * @param containerIdentifier the Container to store the Object at
     * @param collection the Collection to store
     * @param options the options
     * @throws IOException
     */
    public <T> void storeCollection(String containerIdentifier, Collection<T> collection, DataProviderOptions options) throws IOException {
        if (!supportsWriting()) {
            throw new IOException("Provider " + getTag() + " doesnt support writing");
        }

        String resolvedIdentifier = resolveIdentifier(containerIdentifier);
        storeGenericCollection(resolvedIdentifier, collection, options);

        for (IDataProviderListener listener: mProviderListeners) {
            if (listener != null) {
                listener.collectionStored(getTag(), containerIdentifier, resolvedIdentifier, collection);
            }
        }
    }

    /**
     * Loads an object of type T from the specified Container
     *
     * @param containerIdentifier the Container to load the Object from
     * @param typeOfT the Object Type to load
     * @return the deserialized Object
     * @throws JsonSyntaxException
     * @throws IOException
     */
    public <T> T loadObject(String containerIdentifier, Class<T> typeOfT) throws IOException, JsonSyntaxException {
        return this.loadObject(containerIdentifier, typeOfT, null);
    }

    /**
     * Loads an object of type T from the specified Container
     *
     * @param containerIdentifier the Container to load the Object from
     * @param typeOfT the Object Type to load
     * @param options the options
     * @return the deserialized Object
     * @throws JsonSyntaxException
     * @throws IOException
     */
    public <T> T loadObject(String containerIdentifier, Class<T> typeOfT, DataProviderOptions options) throws IOException, JsonSyntaxException {
        if (!supportsReading()) {
            throw new IOException("Provider " + getTag() + " doesnt support reading");
        }

        // A default options object is created here because the transformation branch writes into
        // options via setConsumesWrapper.
        if (options == null) {
            options = DataProviderOptions.builder().build();
        }

        // Logged at error level on every load, not only on failure.
        Log.e(this.getClass(), getTag() + " loading generic object: " + typeOfT.getCanonicalName() + " transformationEnabled? " + mTransformationEnabled + " hasApplyingRule? " + mTransformationRules.hasApplyingRule(typeOfT, containerIdentifier));

        T object;
        String resolvedIdentifier = resolveIdentifier(containerIdentifier);

        // Rule lookup uses the unresolved containerIdentifier, while loading uses the resolved
        // one.
        if (mTransformationEnabled && mTransformationRules.hasApplyingRule(typeOfT, containerIdentifier)) {
            Log.e(this.getClass(), "Trying to deserialize a transformed object.");
            TransformationRules.TransformationRule<T> rule = mTransformationRules.getRule(typeOfT);

            Log.e(this.getClass(), "transformbale generic interface type: " + rule.getTransformableClass() + ". Consuming wrapper: " + rule.transformationConsumesWrapper());
            // This mutates the caller's options object, so a DataProviderOptions instance reused
            // across loads keeps the last rule's wrapper setting.
            options.setConsumesWrapper(rule.transformationConsumesWrapper());

            // Deserializes into the rule's transformable class instead of typeOfT, then converts
            // that intermediate object into T.
            ITransformableObject<T> transform = (ITransformableObject<T>) this.loadGenericObject(resolvedIdentifier, rule.getTransformableClass(), options);

            // A null from either loading or transform() becomes an IOException, so a successful
            // return is never null.
            if (transform == null) {
                throw new IOException("Failed to load transformable object");
            }

            object = transform.transform();
            if (object == null) {
                throw new IOException("Failed to transform object. transform() returned null.");
            }

            // Transform listeners run before provider listeners, and each sees both the
            // intermediate and the final object.
            for (ITransformListener listener: mTransformListeners) {
                if (listener != null) {
                    listener.onObjectTransformed(transform, object);
                }
            }

            for (IDataProviderListener listener: mProviderListeners) {
                if (listener != null) {
                    listener.objectLoaded(getTag(), containerIdentifier, resolvedIdentifier, object);
                }
            }
        } else {
            // Without an applying rule, the object is deserialized directly as typeOfT.
            object = this.loadGenericObject(resolvedIdentifier, typeOfT, options);

            if (object == null) {
                throw new IOException("Failed to load object " + containerIdentifier);
            }

            for (IDataProviderListener listener: mProviderListeners) {
                if (listener != null) {
                    listener.objectLoaded(getTag(), containerIdentifier, resolvedIdentifier, object);
                }
            }
        }
        return object;
    }

    /**
     * Loads a Collection of objects of type T from the specified Container
     *
     * @param containerIdentifier the Container to load the Collection from
     * @param typeOfT the Object Type to load
     * @param resultContainer the Container that will hold the result of the operation
     * @throws IOException
     */
    public <T> void loadCollection(String containerIdentifier, Class<T> typeOfT, Collection<T> resultContainer) throws IOException {
        // A null index set is passed through to loadGenericCollectionIndexed; what null selects is
        // decided by the subclass.
        this.loadCollectionIndexed(containerIdentifier, typeOfT, null, resultContainer, null);
    }

    /**
     * Loads a Collection of objects of type T from the specified Container
     *
     * @param containerIdentifier the Container to load the Collection from
     * @param typeOfT the Object Type to load
     * @param resultContainer the Container that will hold the result of the operation
     * @param options the options
     * @throws IOException
     */
    public <T> void loadCollection(String containerIdentifier, Class<T> typeOfT, Collection<T> resultContainer, DataProviderOptions options) throws IOException {
        this.loadCollectionIndexed(containerIdentifier, typeOfT, null, resultContainer, options);
    }

    /**
     * Loads a Collection of objects of type T from the specified Container
     *
     * @param containerIdentifier the Container to load the Collection from
     * @param typeOfT the Object Type to load
     * @param resultContainer the Container that will hold the result of the operation
     * @throws IOException
     */
    public <T> void loadCollectionIndexed(String containerIdentifier, Class<T> typeOfT, Set<Integer> requestedIndexes, Collection<T> resultContainer) throws IOException {
        this.loadCollectionIndexed(containerIdentifier, typeOfT, requestedIndexes, resultContainer, null);
    }

    /**
     * Loads a Collection of objects of type T from the specified Container
     *
     * @param containerIdentifier the Container to load the Collection from
     * @param typeOfT the Object Type to load
     * @param resultContainer the Container that will hold the result of the operation
     * @throws IOException
     */
    public <T> void loadCollectionIndexed(String containerIdentifier, Class<T> typeOfT, Set<Integer> requestedIndexes, Collection<T> resultContainer, DataProviderOptions options) throws IOException {
        if (!supportsReading()) {
            throw new IOException("Provider " + getTag() + " doesnt support reading");
        }

        if (options == null) {
            options = new DataProviderOptions.Builder().build();
        }

        String resolvedIdentifier = resolveIdentifier(containerIdentifier);

        // In this branch every exception is printed and then passed on to the caller as an
        // IOException.
        // resultContainer may then be partly filled and collection listeners
        // are not called.
        if (mTransformationEnabled && mTransformationRules.hasApplyingRule(typeOfT, containerIdentifier)) {
            Log.e(this.getClass(), "Trying to deserialize a transformed object.");
            try {
                TransformationRules.TransformationRule<T> rule = mTransformationRules.getRule(typeOfT);

                Log.e(this.getClass(), "transformbale generic interface type: " + rule.getTransformableClass() + ". Consumes wrapper " + rule.transformationConsumesWrapper());
                options.setConsumesWrapper(rule.transformationConsumesWrapper());

                Collection<ITransformableObject<T>> transformableCollection = new ArrayList<ITransformableObject<T>>();
                this.loadGenericCollectionIndexed(resolvedIdentifier, rule.getTransformableClass(), requestedIndexes, transformableCollection, options);

                for (ITransformableObject<T> transformable: transformableCollection) {
                    // Unlike loadObject, a null result from transform() is not rejected; it is
                    // passed to listeners and added to the container.
                    T transformedObject = transformable.transform();

                    for (ITransformListener listener: mTransformListeners) {
                        if (listener != null) {
                            listener.onObjectTransformed(transformable, transformedObject);
                        }
                    }

                    // Results are appended to the caller's container, so any earlier contents
                    // remain.
                    resultContainer.add(transformedObject);
                }

                // Listeners get the whole resultContainer, including elements that were there
                // before this call.
                for (IDataProviderListener listener: mProviderListeners) {
                    if (listener != null) {
                        listener.collectionLoaded(getTag(), containerIdentifier, resolvedIdentifier, resultContainer);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex instanceof IOException) {
                    throw (IOException) ex;
                }
                throw new IOException("Failed to load transformed collection " + containerIdentifier, ex);
            }

        } else {
            // Without transformation, IOException and IllegalArgumentException from the subclass
            // propagate to the caller.
            this.loadGenericCollectionIndexed(resolvedIdentifier, typeOfT, requestedIndexes, resultContainer, options);

            for (IDataProviderListener listener: mProviderListeners) {
                if (listener != null) {
                    listener.collectionLoaded(getTag(), containerIdentifier, resolvedIdentifier, resultContainer);
                }
            }
        }
    }

    /**
     * Tag used to identify the Provider in LogCat
     *
     * @return the Provider Tag
     */
    public abstract String getTag();

    /**
     * Indicates whether the provider supports writing.
     *
     * @return True if writing is supported
     */
    public abstract boolean supportsWriting();

    /**
     * Indicates whether the Provider supports reading
     *
     * @return True if reading is supported
     */
    public abstract boolean supportsReading();

    /**
     * Returns the fully qualified location identifier from the given key
     *
     * @param identifier the base location to be translated
     * @return the fully qualified location
     */
    public String resolveIdentifier(String identifier) {
        // Default mapping is the identity; subclasses override it to map keys to storage
        // locations.
        return identifier;
    }

    /**
     * Checks whether the given object exists
     *
     * @param objectIdentifier the qualified identifier to be checked
     * @return true if the object exists in this provider
     */
    public abstract boolean objectExists(String objectIdentifier);

    /**
     * Stores an object of generic Type T at the specified Container
     *
     * @param objectIdentifier the location where the object will be stored at
     * @param object the object of generic Type T to save
     * @throws IOException thrown if operation failed
     */
    protected abstract <T> void storeGenericObject(String objectIdentifier, T object, DataProviderOptions options) throws IOException;

    /**
     * Stores a collection of generic Type T at the specified Container
     *
     * @param objectIdentifier the location where the object will be stored at
     * @param objectCollection the collection to be stored
     * @throws IOException thrown if operation failed
     */
    protected abstract <T> void storeGenericCollection(String objectIdentifier, Collection<T> objectCollection, DataProviderOptions options) throws IOException;

    /**
     * Loads an object of type T from the specified Container
     *
     * @param objectIdentifier the Container to load the Object from
     * @param typeOfT the Object Type to load
     * @return the deserialized Object
     * @throws IOException
     */
    protected abstract <T> T loadGenericObject(String objectIdentifier, Type typeOfT, DataProviderOptions options) throws IOException;

    /**
     * Loads a Collection of objects of type T from the specified Container
     *
     * @param containerIdentifier the Container to load the Collection from
     * @param typeOfT the Object Type to load
     * @param resultContainer the Container that will hold the result of the operation
     * @throws IOException
     */
    protected abstract <T> void loadGenericCollectionIndexed(String containerIdentifier, Type typeOfT, Set<Integer> requestedIndexes, Collection<T> resultContainer, DataProviderOptions options) throws IOException, IllegalArgumentException;
}
