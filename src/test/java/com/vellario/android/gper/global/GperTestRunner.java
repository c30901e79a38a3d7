package com.vellario.android.gper.global;

import apiserver.ApiServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the API stand-in server: one server per JVM, started on a free port before the
 * application is created, and the app pointed at it through its setting (gper.api.server). The
 * server's classes and this runner stay outside the sandbox, so tests reach the same server.
 */
public class GperTestRunner extends RobolectricTestRunner {
    private static final ApiServer SERVER = startServer();

    private static ApiServer startServer() {
        try {
            ApiServer server = ApiServer.start(0);
            System.setProperty("gper.api.server", server.baseUrl());
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ApiServer server() {
        return SERVER;
    }

    public GperTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("apiserver")
                .doNotAcquireClass(GperTestRunner.class.getName())
                .build();
    }
}
