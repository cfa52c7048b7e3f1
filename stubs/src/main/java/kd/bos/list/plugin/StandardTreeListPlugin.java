// Stand-in of the platform, not the platform: a list with a tree (control "treeview") whose focused node filters the rows.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class StandardTreeListPlugin extends AbstractListPlugin {

    private final TreeModel treeModel = new TreeModel();

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    /** The tree of the list. */
    public static class TreeModel {
        private TreeNode root;

        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode root) {
            this.root = root;
        }
    }
}
