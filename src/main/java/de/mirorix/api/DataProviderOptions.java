package de.mirorix.api;

/**
 * Base class for all options passed to a data provider
 */
public class DataProviderOptions {
  /**
   * Both flags default to false unless the builder sets them.
   */
  private boolean mConsumesWrapper;
  private boolean mArrayWrapUp;

  protected DataProviderOptions(Builder builder) {
    mConsumesWrapper = builder.mConsumesWrapper;
    mArrayWrapUp = builder.mArrayWrapUp;
  }

  /**
   * Is set if the wrapper class should be used in operations with this options instance.
   *
   * @return Flag for this options instance
   */
  public boolean consumesWrapper() {
    return mConsumesWrapper;
  }

  /**
   * Specifies whether the wrapper class should be used in operations with this options instance.
   *
   * @param consumes Flag for this options instance
   */
  public void setConsumesWrapper(boolean consumes) {
    // Options are mutable after building, so one instance shared between calls sees changes made
    // by any of them.
    mConsumesWrapper = consumes;
  }

  /**
   * Specifies whether the data stored should be wrapped within an array.
   * Useful for unknown lists of that can be interpreted as array.
   * <p>When the collection is loaded from the new stream,
   * the stream has to be interpreted as json array</p>
   *
   * @return Flag for this options instance
   */
  public boolean arrayWrapUp() {
    return mArrayWrapUp;
  }

  /**
   * Specifies whether the data stored should be wrapped within an array.
   * <p>When the collection is loaded from the new stream,
   * the stream has to be interpreted as json array</p>
   *
   * @param enabled wrap up (default: false)
   */
  public void setArrayWrapUp(boolean enabled) {
    // Must match how the collection was stored: a stream written wrapped has to be read as a JSON
    // array.
    mArrayWrapUp = enabled;
  }

  /**
   * Create a new builder
   *
   * @return New builder for DataProviderOptions
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for DataProviderOptions
   */
  public static class Builder {
    private boolean mConsumesWrapper;
    private boolean mArrayWrapUp = false;

    public Builder consumesWrapper(boolean consume) {
      mConsumesWrapper = consume;
      return this;
    }

    public Builder arrayWrapUp(boolean enabled) {
      mArrayWrapUp = enabled;
      return this;
    }

    /**
     * A base builder creates plain options, which ArrayedDataProvider treats as blocking nothing.
     */
    public DataProviderOptions build() {
      return new DataProviderOptions(this);
    }
  }
}
