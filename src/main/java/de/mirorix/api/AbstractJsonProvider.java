/*
 * Gives JSON-based data providers the JsonSerializer from JsonSerializer.instance(), fetched once
 * in the constructor and exposed to subclasses.
 */
package de.mirorix.api;

public abstract class AbstractJsonProvider extends AbstractDataProvider {
    private JsonSerializer mJsonSerializer;

    /**
     * Constructs a new DataProvider
     *
     */
    public AbstractJsonProvider() {
        mJsonSerializer = JsonSerializer.instance();
    }

    protected JsonSerializer getJsonSerializer() {
        return mJsonSerializer;
    }
}
