// Stand-in of the HR base layer's application cache, not the HR base layer.
package kd.hr.hbp.common.cache;

public class HRAppCacheImpl {
}
