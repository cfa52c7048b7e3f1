package kd.tdc.caqm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * Small string and view helpers shared by the certification plug-ins.
 */
public class CommUtils {

    /**
     * Joins the parts into one text; null parts count as empty.
     */
    public static String appendStr(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * The digits of a text, in their order ("groupflex123" gives "123"); "" when it has none.
     */
    public static String getStringNumber(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    /**
     * Whether the value equals any of the candidates.
     */
    public static boolean anyMatchStr(String value, String... candidates) {
        return value != null && Arrays.asList(candidates).contains(value);
    }

    /**
     * Sets a value on the view's model without firing the change event.
     */
    public static void setValueNoChangedEvent(IFormView view, String key, Object value) {
        view.getModel().setValueNoChangedEvent(key, value);
    }

    /**
     * Shows or hides ("showOperateItems" / "hideOperateItems") items of an operation column in one row of an entry,
     * as a client action of the view.
     */
    public static void setOperateControlVisible(String entryKey, String methodName, String operateColumnKey, String[] itemKeys,
        Integer row, IClientViewProxy proxy) {
        Map<String, Object> action = new HashMap<>(4);
        action.put("key", entryKey);
        action.put("methodname", methodName);
        action.put("args", new Object[] {operateColumnKey, row, Arrays.asList(itemKeys)});
        proxy.addAction("InvokeControlMethod#" + entryKey + "#" + row + "#" + operateColumnKey, action);
    }

    /**
     * The id of a reference field of a row as text, "0" when the field is empty.
     */
    public static String parseId(DynamicObject row, String field) {
        DynamicObject ref = row.getDynamicObject(field);
        return ref == null ? "0" : String.valueOf(ref.getPkValue());
    }

    /**
     * The name of a reference field of a row, "" when the field is empty.
     */
    public static String parseName(DynamicObject row, String field) {
        DynamicObject ref = row.getDynamicObject(field);
        return ref == null || ref.get("name") == null ? "" : ref.getString("name");
    }

    /**
     * Files a tree node under its parent id: parent id -> the child nodes in the order they came.
     */
    public static void setTreeNodeListMap(TreeNode node, Map<String, List<TreeNode>> childrenByParentId) {
        childrenByParentId.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node);
    }

    /**
     * The ids of every node below a node, depth first.
     */
    public static List<String> getChildIdFromTreeNode(TreeNode node) {
        List<String> ids = new ArrayList<>();
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                ids.add(child.getId());
                ids.addAll(getChildIdFromTreeNode(child));
            }
        }
        return ids;
    }

    /**
     * The ids of the nodes and of every node below them.
     */
    public static List<String> getAllTreeIdFromTreeNode(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
            ids.addAll(getChildIdFromTreeNode(node));
        }
        return ids;
    }

    /**
     * Counts how often a method of a form has run, in the form's page cache ("methodExecTimes-" + name).
     */
    public static void setMethodExecTimes(IFormView view, String methodName) {
        String key = "methodExecTimes-" + methodName;
        String times = view.getPageCache().get(key);
        view.getPageCache().put(key, String.valueOf(times == null ? 1 : Integer.parseInt(times) + 1));
    }
}
