// Stand-in of the platform, not the platform: a tree control; it shows its nodes and keeps the checked ids.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();

    public TreeView() {
        shown.put("nodes", nodes);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> more) {
        nodes.addAll(more);
    }

    public void setRootVisible(boolean visible) {
        shown.put("rootVisible", visible);
    }

    public TreeState getTreeState() {
        return state;
    }

    /** Focuses a node as a click would; a tree list reloads its rows for it. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
        if (view instanceof host.HostListView) {
            ((host.HostListView) view).refresh();
        }
    }

    /** The user's checks and focus on the tree. */
    public static class TreeState {
        private final List<String> selectedNodeId = new ArrayList<>();
        private String focusNodeId;

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
