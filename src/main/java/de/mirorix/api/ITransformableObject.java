/*
 * Contract for an object that produces a result of type T.
 */
package de.mirorix.api;

public interface ITransformableObject<T> {

	public abstract T transform();

}
