package com.android.mobank;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, the app's host here, with two packages left to the plain class path: httpclient
 * (android-all's partial old copy of org.apache.http breaks https) and the backend stand-in (one
 * server for every test).
 */
public class MobankTestRunner extends RobolectricTestRunner {

    public MobankTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // These packages load from the plain class path and are shared by all tests. This keeps
        // BackendServer's static process the same across tests and classes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("backend.")
                .build();
    }
}
