package kd.tdc.caqm.common.bo;

import java.io.Serializable;

/**
 * One rank inside a standard's rank range: the rank entry id and its name.
 */
public class GradeScopeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public GradeScopeBo(String id, String name) {
        this.id = id;
        this.name = name;
    }

}
