package kd.tdc.caqm.common.bo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Which run-time controls of a mobile form were last made visible and which hidden (kept in the page cache, since
 * the view cannot be asked).
 */
public class VisibleBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> isVisibleSet = new LinkedHashSet<>();
    private final Set<String> notVisibleSet = new LinkedHashSet<>();

    public Set<String> getIsVisibleSet() {
        return isVisibleSet;
    }

    /** Notes the keys as shown (no longer hidden). */
    public void setIsVisibleSet(String... keys) {
        isVisibleSet.addAll(Arrays.asList(keys));
        notVisibleSet.removeAll(Arrays.asList(keys));
    }

    /** Notes the keys as hidden (no longer shown). */
    public void setNotVisibleSet(String... keys) {
        notVisibleSet.addAll(Arrays.asList(keys));
        isVisibleSet.removeAll(Arrays.asList(keys));
    }
}
