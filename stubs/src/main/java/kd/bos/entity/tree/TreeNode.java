// Stand-in of the platform, not the platform: a node of a tree control (id, parent id, text, children).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A node made without ids has empty ones (a root has an empty parent id). */
    private String parentid = "";
    private String id = "";
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> more) {
        for (TreeNode child : more) {
            addChild(child);
        }
    }

    /** Removes the node with the id from anywhere below this node. */
    public void deleteChildNode(String childId) {
        if (children == null) {
            return;
        }
        children.removeIf(c -> childId.equals(c.getId()));
        for (TreeNode c : children) {
            c.deleteChildNode(childId);
        }
    }

    /** As the console prints a tree: text(id) and the children in brackets. */
    @Override
    public String toString() {
        return text + "(" + id + ")" + (children == null || children.isEmpty() ? "" : children.toString());
    }
}
