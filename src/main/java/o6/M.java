package o6;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * retrofit2.Platform (package-private in Retrofit) as ProviderFactory reads it: a = hasJava8Types,
 * a() = defaultCallbackExecutor().
 */
public final class M {
    public static final M c = new M();

    public final boolean a;
    private final Object platform;
    private final Method callbackExecutor;

    private M() {
        try {
            Class<?> type = Class.forName("retrofit2.Platform");
            Method get = type.getDeclaredMethod("get");
            get.setAccessible(true);
            platform = get.invoke(null);
            Field java8Types = type.getDeclaredField("hasJava8Types");
            java8Types.setAccessible(true);
            a = java8Types.getBoolean(platform);
            callbackExecutor = type.getDeclaredMethod("defaultCallbackExecutor");
            callbackExecutor.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Executor a() {
        try {
            return (Executor) callbackExecutor.invoke(platform);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
