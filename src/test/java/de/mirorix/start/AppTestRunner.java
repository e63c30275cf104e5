/*
 * Runs each test under Robolectric in an instrumenting class loader that leaves the
 * org.apache.http and contentapi packages out of the sandbox and uses a different configuration
 * for every run, so each run starts with the app's static state unset.
 */
package de.mirorix.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Robolectric as the app's host, with the app's own HTTP client: android-all carries an old copy
 * of org.apache.http, which would otherwise shadow the httpclient jar the app is built with.
 * Each test runs in a class loader of its own, as a fresh process of the app: the app keeps its
 * singletons and settings in static fields.
 */
public class AppTestRunner extends RobolectricTestRunner {

	/** Each run of a test, a rerun too, is a new process. */
	private static final AtomicLong PROCESSES = new AtomicLong();

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The excluded class name only has to be unique: the counter and the method in it mean
		// that no two runs, reruns included, share an equal configuration.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				// one content API stand-in per JVM, outside the tests' app processes
				.doNotAcquirePackage("contentapi.")
				.doNotAcquireClass("process-" + PROCESSES.incrementAndGet() + "-of-" + method.getDeclaringClass().getName() + "#" + method.getName())
				.build();
	}
}
