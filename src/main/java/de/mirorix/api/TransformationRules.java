package de.mirorix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each original class to at most one rule; adding a rule for the same class replaces the old
 * one.
 */
public class TransformationRules {
	
	private Map<Class<?>, TransformationRule<?>> mRules;
	
	public TransformationRules() {
		mRules = new HashMap<Class<?>, TransformationRule<?>>();
	}
	
	public <T> void addRule(Class<T> originalClass, TransformationRule<T> rule) {
		mRules.put(originalClass, rule);
	}
	
	@SuppressWarnings("unchecked")
	public <T> TransformationRule<T> getRule(Class<T> originalClass) {
		// Unchecked cast is valid because addRule ties each rule's type to its key class.
		return (TransformationRule<T>) mRules.get(originalClass);
	}
	
	public void removeRule(Class<?> originalClass) {
		mRules.remove(originalClass);
	}
	
	public boolean hasApplyingRule(Class<?> originalClass, String identifier) {
		TransformationRule<?> trule = mRules.get(originalClass);	
	    return (trule != null ? trule.applies(identifier) : false);	   	   	
	}
	
	public static class TransformationRule<T> {
		
		/**
		 * While "*" is in the whitelist, every identifier matches.
		 */
		private static final String WHITELIST_ALL = "*";
		
		private Class<? extends ITransformableObject<? super T>> mTransformableClass;
		private boolean mTransformationConsumesWrapper;
		private List<String> mIdentifierPrefixWhiteList;
				
		public TransformationRule(Class<? extends ITransformableObject<? super T>> transformable, boolean transformationConsumesWrapper) {
			mIdentifierPrefixWhiteList = new ArrayList<String>();
			mTransformableClass = transformable;
			mTransformationConsumesWrapper = transformationConsumesWrapper;
			mIdentifierPrefixWhiteList.add(WHITELIST_ALL);
		}
			
		public TransformationRule<T> restrictToIdentifierPrefix(String...identifierPrefixes) {
			
			if (identifierPrefixes != null) {
				// Giving prefixes removes "*", so only the listed prefixes match; repeated calls
				// add to the list.
				mIdentifierPrefixWhiteList.remove(WHITELIST_ALL);
				for (int i = 0; i < identifierPrefixes.length ; i++) {
					mIdentifierPrefixWhiteList.add(identifierPrefixes[i]);
				}			
			} else if (!mIdentifierPrefixWhiteList.contains(WHITELIST_ALL)) {
				mIdentifierPrefixWhiteList.add(WHITELIST_ALL);
			}
			
			return this;
		}
		
		public boolean applies(String identifier) {
			
			if (mIdentifierPrefixWhiteList.contains(WHITELIST_ALL)) {
				return true;
			}
			
			for (String prefix : mIdentifierPrefixWhiteList) {
				// With a non-wildcard list, a null identifier throws here.
				if (identifier.startsWith(prefix)) {
					return true;
				}
			}
			
			return false;		
		}
		
		public boolean transformationConsumesWrapper() {
			return mTransformationConsumesWrapper;
		}
		
		public Class<? extends ITransformableObject<? super T>> getTransformableClass() {
			return mTransformableClass;
		}
	}
}
