package kd.tdc.caqm.bussiness.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the domain services: one instance per class, made by reflection on first use.
 */
public final class DomainServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private DomainServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, DomainServiceFactory::create));
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create domain service " + type.getName(), e);
        }
    }
}
