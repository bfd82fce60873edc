/*
 * Supplies the ThreadPoolExecutor produced by AppModule.provideThreadPoolExecutor. get() delegates
 * to provideInstance, which delegates to the proxy method, so each path calls the module method
 * once per invocation. The static forms let a caller that holds an AppModule obtain an executor
 * without instantiating this factory.
 */
package io.vallelin.bluetoothscanning.dagger.module;

import dagger.a.b_2;
import dagger.a.e;

import java.util.concurrent.ThreadPoolExecutor;

public final class AppModule_ProvideThreadPoolExecutorFactory implements b_2<ThreadPoolExecutor> {
    /**
     * Fixed at construction; its method is called again on every get().
     */
    private final AppModule module;

    public AppModule_ProvideThreadPoolExecutorFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public ThreadPoolExecutor get() {
        return provideInstance(module);
    }

    public static ThreadPoolExecutor provideInstance(AppModule module) {
        return proxyProvideThreadPoolExecutor(module);
    }

    public static AppModule_ProvideThreadPoolExecutorFactory create(AppModule module) {
        return new AppModule_ProvideThreadPoolExecutorFactory(module);
    }

    public static ThreadPoolExecutor proxyProvideThreadPoolExecutor(AppModule instance) {
        return e.a(
                instance.provideThreadPoolExecutor(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
