package kd.tdc.caqm.bussiness.formservice;

import java.util.List;

import kd.bos.form.IFormView;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;

/**
 * Builds the html table of a standard level's capability groups and items for the mobile form. The caller
 * closes the table with "&lt;/table&gt;&lt;/body&gt;&lt;/html&gt;".
 */
public class QualiStandardHtmlTableService {

    /**
     * The page head and the table's opening. Folded (page cache "foldStatus" not "true"), long cells are
     * cut to one line; unfolded, they wrap.
     */
    public static String getHtmlHeadStr(IFormView view) {
        boolean unfolded = "true".equals(view.getPageCache().get("foldStatus"));
        String cell = unfolded ? "white-space:normal;" : "white-space:nowrap;overflow:hidden;text-overflow:ellipsis;";
        return "<html><head><style>table{width:100%;border-collapse:collapse;}td{border:1px solid #ddd;padding:4px;"
            + cell + "}</style></head><body><table>";
    }

    /**
     * One row per item: the group's name (spanning its items) and the item's name.
     */
    public static String appendHtmlBody(List<CapacityGroupBo> groups) {
        StringBuilder body = new StringBuilder();
        for (CapacityGroupBo group : groups) {
            List<CapacityItemBo> items = group.getCapacityItems();
            for (int i = 0; i < items.size(); i++) {
                body.append("<tr>");
                if (i == 0) {
                    body.append("<td rowspan=\"").append(items.size()).append("\">").append(escape(group.getCapacityName()))
                        .append("</td>");
                }
                body.append("<td>").append(escape(items.get(i).getItemName())).append("</td></tr>");
            }
        }
        return body.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
