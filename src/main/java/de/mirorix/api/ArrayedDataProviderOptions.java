package de.mirorix.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One can add special options to the ArrayedDataProvider to specify options to retrieve single reads
 */
public class ArrayedDataProviderOptions extends DataProviderOptions {
  /**
   * Left null when the builder got no tags; callers check for null before contains.
   */
  private List<String> mBlockedReadProviders;
  private List<String> mBlockedWriteProviders;

  private ArrayedDataProviderOptions(Builder builder) {
    super(builder);

    // The array from the builder is copied into a new list, so later changes to that array do not
    // alter these options.
    if (builder.mBlockedReadProviders != null) {
      mBlockedReadProviders = new ArrayList<>();
      for (int i = 0; i < builder.mBlockedReadProviders.length; i++) {
        mBlockedReadProviders.add(builder.mBlockedReadProviders[i]);
      }
    }
    if (builder.mBlockedWriteProviders != null) {
      mBlockedWriteProviders = new ArrayList<>();
      for (int i = 0; i < builder.mBlockedWriteProviders.length; i++) {
        mBlockedWriteProviders.add(builder.mBlockedWriteProviders[i]);
      }
    }
  }

  /**
   * Get the providers that are blocked for reading from with this operation
   *
   * @return The {@link java.util.List} of providers that are blocked for reading
   */
  public List<String> getBlockedReadProviders() {
    return mBlockedReadProviders;
  }

  /**
   * Get the providers that are blocked for writing to with this operation
   *
   * @return The {@link java.util.List} of providers that are blocked for writing
   */
  public List<String> getBlockedWriteProviders() {
    return mBlockedWriteProviders;
  }

  /**
   * Get a new Builder for this class
   *
   * @return The new Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for ArrayedDataProviderOptions
   */
  public static class Builder extends DataProviderOptions.Builder {
    private String[] mBlockedReadProviders = null;
    private String[] mBlockedWriteProviders = null;

    /**
     * Varargs with no tags give an empty array, which blocks nothing but is not null.
     */
    public Builder blockedReadProviders(String... tags) {
      mBlockedReadProviders = tags;
      return this;
    }

    public Builder blockedWriteProviders(String... tags) {
      mBlockedWriteProviders = tags;
      return this;
    }

    @Override
    public ArrayedDataProviderOptions build() {
      return new ArrayedDataProviderOptions(this);
    }
  }
}
