// Stand-in of the platform's URL service, not the platform: an attachment path becomes a download URL of the host.
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return kd.bos.context.RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }
}
