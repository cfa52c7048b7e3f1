package kd.tdc.caqm.bussiness.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the application's services: one instance per class, made by reflection on first use.
 */
public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    /** A service made here may fetch other services while it is made, so it is made outside the map's update. */
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            SERVICES.putIfAbsent(type, create(type));
            service = SERVICES.get(type);
        }
        return type.cast(service);
    }

    private static Object create(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + type.getName(), e);
        }
    }
}
