/*
 * Part of the cloud stand-in (see CloudStandIn): calls the private callback methods through which the
 * native libraries report to the Java classes (they re-post each report on the client's handler).
 */
package standin.cloud;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class Native {

    private Native() {
    }

    static void report(Object target, String callback, int a) {
        call(target, callback, new Class<?>[] { int.class }, a);
    }

    static void report(Object target, String callback, int a, int b) {
        call(target, callback, new Class<?>[] { int.class, int.class }, a, b);
    }

    static void report(Object target, String callback, int a, Object data) {
        call(target, callback, new Class<?>[] { int.class, Object.class }, a, data);
    }

    private static void call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(target, args);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
