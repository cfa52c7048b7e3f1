// Stand-in of the HR base layer's image URL helper, not the HR base layer: a stored path becomes a download URL.
package kd.hr.hbp.common.util;

import kd.bos.context.RequestContext;

public class HRImageUrlUtil {

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
