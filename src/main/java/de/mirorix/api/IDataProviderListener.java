/*
 * Callback contract a data provider uses to report that a single object or a collection was loaded
 * or stored, identified by object id, provider tag and caller tag.
 */
package de.mirorix.api;

import java.util.Collection;

public interface IDataProviderListener {

    public abstract <T> void objectLoaded(String objectIdentifier, String providerTag, String tag, T obj);

    public abstract <T> void objectStored(String objectIdentifier, String providerTag, String tag, T obj);
    
    public abstract <T> void collectionLoaded(String objectIdentifier, String providerTag, String tag, Collection<T> obj);

    public abstract <T> void collectionStored(String objectIdentifier, String providerTag, String tag, Collection<T> obj);
}
