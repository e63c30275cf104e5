package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>ArrayedDataProvider is a container for multiple providers which wraps them up.
 * They will be written to and read from in the specific order given by calls to {@link #addReadProviders(AbstractDataProvider...)} and
 * {@link #addWriteProviders(AbstractDataProvider...)}
 *
 * <p>If an error occurs when trying to read from a provider, it will ignore it and continue
 * with the next provider. It will throw an error, when all providers have been tried and finally
 * the specific object could not be found.</p>
 *
 * <p>Special rules can be specified in the <code>options</code> parameter of storeObject or loadObject calls
 * these can be used to block the read or write operation for specific Providers</p>
 *
 * <p>Further, this class allows listeners to be registered.
 * They will be redirected to each of the contained providers and thus inform about transformations,
 * overwrites and transforms of contained providers.</p>
 *
 * <p>The <code>storeObject</code> operations runs command on each provider, so the caller knows, when the
 * storage finished. If one provider fails, it won't continue to the next.</p>
 */
public class ArrayedDataProvider extends AbstractDataProvider {
  /**
   * Read and write lists are kept apart, so one provider may be in both, and each list's order is
   * the order providers are tried.
   */
  private List<AbstractDataProvider> mReadProviders = new ArrayList<>();
  private List<AbstractDataProvider> mWriteProviders = new ArrayList<>();

  /**
   * Constructor
   *
   * @param context Application context
   */
  public ArrayedDataProvider(Context context) {

  }

  /**
   * Adds new providers to the readers list
   *
   * @param providers Object storer to read from, if not already contained
   * @return This instance
   */
  public ArrayedDataProvider addReadProviders(AbstractDataProvider... providers) {
    // A provider already in the list is skipped, so adding it again does not move it or make it
    // run twice; new ones go to the end.
    for (int i = 0; i < providers.length; i++) {
      if (!mReadProviders.contains(providers[i])) {
        mReadProviders.add(providers[i]);
      }
    }
    return this;
  }

  /**
   * Adds new providers to the writers list
   *
   * @param providers Object storer to write to, if not already contained
   * @return This instance
   */
  public ArrayedDataProvider addWriteProviders(AbstractDataProvider... providers) {
    for (int i = 0; i < providers.length; i++) {
      if (!mWriteProviders.contains(providers[i])) {
        mWriteProviders.add(providers[i]);
      }
    }
    return this;
  }

  /**
   * Removes providers from the readers list
   *
   * @param providers Providers to be removed
   * @return This instance
   */
  public ArrayedDataProvider removeReadProviders(AbstractDataProvider... providers) {
    for (int i = 0; i < providers.length; i++) {
      // List.remove drops only the first match; since adds never duplicate, that removes the
      // provider fully, and an absent one is ignored.
      mReadProviders.remove(providers[i]);
    }
    return this;
  }

  /**
   * Removes providers from the writers list
   *
   * @param providers Providers to be removed
   * @return This instance
   */
  public ArrayedDataProvider removeWriteProviders(AbstractDataProvider... providers) {
    for (int i = 0; i < providers.length; i++) {
      mWriteProviders.remove(providers[i]);
    }
    return this;
  }

  /**
   * Returns a ObjectStorer that is used for reading and specified by its tag
   *
   * @param tag The tag that is associated to one of the object storers
   * @return The object storer
   * @throws IOException when no read object storer is registered with requested tag
   */
  public AbstractDataProvider getReadProviderByTag(String tag) throws IOException {
    // The first read provider whose tag equals the argument wins; a provider returning a null tag
    // would throw here.
    for (AbstractDataProvider provider : mReadProviders) {
      if (provider.getTag().equals(tag)) {
        return provider;
      }
    }
    throw new IOException("Error: DataProvider with tag "+tag+" not contained");
  }

  /**
   * Returns a ObjectStorer that is used for writing and specified by its tag
   *
   * @param tag The tag that is associated to one of the object storers
   * @return The object storer
   * @throws IOException when no write object storer is registered with requested tag
   */
  public AbstractDataProvider getWriteProviderByTag(String tag) throws IOException {
    for (AbstractDataProvider provider : mWriteProviders) {
      if (provider.getTag().equals(tag)) {
        return provider;
      }
    }
    throw new IOException("Error: DataProvider with tag "+tag+" not contained");
  }

  /**
   * Sets if the transformation of the objects should be enabled
   *
   * @param enabled The flag that specifies this
   */
  @Override
  public void setTransformationEnabled(boolean enabled) {
    // A provider in both lists gets the flag twice, which is harmless for a setter.
    for (AbstractDataProvider provider : mReadProviders) {
      provider.setTransformationEnabled(enabled);
    }
    for (AbstractDataProvider provider : mWriteProviders) {
      provider.setTransformationEnabled(enabled);
    }
  }

  /**
   * Registers a listener to inform about specific being stored
   *
   * @param listener The listener to be informed
   */
  @Override
  public void registerDataProviderListener(IDataProviderListener listener) {
    // A provider in both lists is asked to register the same listener twice, so whether it is told
    // twice depends on that provider.
    for (AbstractDataProvider provider : mReadProviders) {
      provider.registerDataProviderListener(listener);
    }
    for (AbstractDataProvider provider : mWriteProviders) {
      provider.registerDataProviderListener(listener);
    }
  }

  /**
   * Unregisters a listener to not be informed anymore
   *
   * @param listener The listener to be unregistered
   */
  @Override
  public void unregisterDataProviderListener(IDataProviderListener listener) {
    for (AbstractDataProvider provider : mReadProviders) {
      provider.unregisterDataProviderListener(listener);
    }
    for (AbstractDataProvider provider : mWriteProviders) {
      provider.unregisterDataProviderListener(listener);
    }
  }

  /**
   * Registers a listener to inform if transforms to specific objects happen that where requested
   *
   * @param listener The listener to be informed
   */
  @Override
  public void registerTransformListener(ITransformListener listener) {
    for (AbstractDataProvider provider : mReadProviders) {
      provider.registerTransformListener(listener);
    }
    for (AbstractDataProvider provider : mWriteProviders) {
      provider.registerTransformListener(listener);
    }
  }

  /**
   * Unregisters a listener to not be informed anymore
   *
   * @param listener The listener to be unregistered
   */
  @Override
  public void unregisterTransformListener(ITransformListener listener) {
    for (AbstractDataProvider provider : mReadProviders) {
      provider.unregisterTransformListener(listener);
    }
    for (AbstractDataProvider provider : mWriteProviders) {
      provider.unregisterTransformListener(listener);
    }
  }

  @Override
  public <T> void storeGenericObject(String objIdentifier, T obj, DataProviderOptions options)
  throws IOException {
    // Options of any other type, or null, block nothing; every provider then takes part.
    ArrayedDataProviderOptions opts = null;
    if (options instanceof ArrayedDataProviderOptions) {
      opts = (ArrayedDataProviderOptions) options;
    }
    // Writes run in list order and stop at the first IOException, so providers earlier in the list
    // may already hold the object when the call fails.
    for (AbstractDataProvider provider : mWriteProviders) {
      if (opts != null && opts.getBlockedWriteProviders() != null
          && opts.getBlockedWriteProviders().contains(provider.getTag())) continue;
      provider.storeObject(objIdentifier, obj);
    }
  }

  @Override
  public <T> T loadGenericObject(String objectIdentifier, Type typeOfT, DataProviderOptions options)
  throws IOException {
    ArrayedDataProviderOptions opts = null;
    if (options instanceof ArrayedDataProviderOptions) {
      opts = (ArrayedDataProviderOptions) options;
    }
    for (AbstractDataProvider provider : mReadProviders) {
      if (opts != null && opts.getBlockedReadProviders() != null
          && opts.getBlockedReadProviders().contains(provider.getTag())) continue;
      try {
        // A plain Class goes through loadObject; a parameterized type such as a generic list is
        // passed on as a Type.
        T obj;
        if (typeOfT instanceof Class) {
          obj = (T) provider.loadObject(objectIdentifier, (Class) typeOfT);
        } else {
          obj = provider.<T>loadGenericObject(objectIdentifier, typeOfT, null);
        }
        // A provider answering null is treated like a failed read so the next provider is tried
        // instead of returning null.
        if (obj == null) {
          throw new IOException("Could not load "+objectIdentifier + " from " +provider.getClass());
        }
        return obj;
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }
    }
    // Reached when every provider failed, was blocked, or the read list is empty.
    throw new IOException(getTag() + " could not find " + objectIdentifier + " in any storage");
  }

  @Override
  public boolean objectExists(String objectIdentifier) {
    // Blocking options do not exist here, so a blocked provider can still report the object as
    // present.
    for (AbstractDataProvider provider : mReadProviders) {
      if (provider.objectExists(objectIdentifier)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public <T> void storeGenericCollection(String identifier, Collection<T> objects,
                                            DataProviderOptions options)
  throws IOException {
    ArrayedDataProviderOptions opts = null;
    if (options instanceof ArrayedDataProviderOptions) {
      opts = (ArrayedDataProviderOptions) options;
    }
    for (AbstractDataProvider provider : mWriteProviders) {
      if (opts != null && opts.getBlockedWriteProviders() != null
          && opts.getBlockedWriteProviders().contains(provider.getTag())) continue;
      // As with single objects, the first failing writer ends the loop and later writers are not
      // written.
      provider.storeCollection(identifier, objects);
    }
  }

  @Override
  public <T> void loadGenericCollectionIndexed(String identifier, Type typeOfT, Set<Integer> indexes,
                                                  Collection<T> resultContainer,
                                                  DataProviderOptions options)
  throws IOException, IllegalArgumentException {
    ArrayedDataProviderOptions opts = null;
    if (options instanceof ArrayedDataProviderOptions) {
      opts = (ArrayedDataProviderOptions) options;
    }
    for (AbstractDataProvider provider : mReadProviders) {
      if (opts != null && opts.getBlockedReadProviders() != null
          && opts.getBlockedReadProviders().contains(provider.getTag())) continue;
      try {
        // Items may already have been added to resultContainer by a provider that then failed, so
        // the next provider appends to a partly filled container.
        provider.loadCollectionIndexed(identifier, (Class) typeOfT, indexes, resultContainer);
        return;
      } catch (IOException ignored) {
        ignored.printStackTrace();
      }
    }
    throw new IOException(getTag() + " could not find " + identifier + " in any storage");
  }

  @Override
  public boolean supportsReading() {
    // True if at least one read provider can read, not all; an empty list gives false.
    for (AbstractDataProvider provider : mReadProviders) {
      if (provider.supportsReading()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean supportsWriting() {
    for (AbstractDataProvider provider : mWriteProviders) {
      if (provider.supportsWriting()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getTag() {
    return "arrayprovider";
  }
}
