/*
 * Extends AbstractJsonProvider with overrides that return fixed values: the load returns null,
 * objectExists and both support checks return false, and getTag returns null.
 */
package de.mirorix.api;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

/**
 * Unimplemented template for a database backed provider; every operation is a no-op.
 */
public class DatabaseJsonProvider extends AbstractJsonProvider {
  @Override
  protected <T> void storeGenericObject(String identifier, T obj, DataProviderOptions options)
  throws IOException {

  }

  @Override
  protected <T> T loadGenericObject(String identifier, Type typeOfT, DataProviderOptions options)
  throws IOException {
    // When ArrayedDataProvider gets null back from a read provider, it turns it into an
    // IOException and tries the next provider.
    return null;
  }

  @Override
  public boolean objectExists(String objectIdentifier) {
    return false;
  }

  @Override
  protected <T> void storeGenericCollection(String identifier, Collection<T> objects,
                                            DataProviderOptions options)
  throws IOException {

  }

  @Override
  protected <T> void loadGenericCollectionIndexed(String identifier, Type typeOfT,
                                                  Set<Integer> indexes, Collection<T> resultContainer,
                                                  DataProviderOptions options)
  throws IOException, IllegalArgumentException {

  }

  @Override
  public boolean supportsReading() {
    // Returning false leaves ArrayedDataProvider.supportsReading to depend on its other read
    // providers.
    return false;
  }

  @Override
  public boolean supportsWriting() {
    return false;
  }

  @Override
  public String getTag() {
    // ArrayedDataProvider skips a provider when its blocked lists contain getTag(), so this one is
    // skipped only if a list holds a null entry.
    return null;
  }
}
