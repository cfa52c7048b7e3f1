package kd.tdc.caqm.bussiness.domain;

import kd.tdc.caqm.bussiness.application.ServiceFactory;

/**
 * Hands out the domain services: one instance per class, made by reflection on first use. The instances are those
 * of ServiceFactory, which does the work for both factories.
 */
public final class DomainServiceFactory {

    private DomainServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
