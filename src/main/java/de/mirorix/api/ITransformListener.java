package de.mirorix.api;

public interface ITransformListener {
	//there is no simple type save and fully generified way for this kind of listener
	public void onObjectTransformed(ITransformableObject<?> transformer, Object resultObject);
}
