// Stand-in of the sibling app (tdcs), not the sibling app: hands out its services, one instance per class.
package kd.tdc.tdcs.bussiness;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + t.getName(), e);
            }
        }));
    }
}
