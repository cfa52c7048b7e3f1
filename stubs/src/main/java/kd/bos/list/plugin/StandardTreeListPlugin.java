// Stand-in of the platform, not the platform: a list with a tree (control "treeview") whose focused node filters
// the rows through buildTreeListFilter.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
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

    /** The platform's tree list builds its tree when the list is set up. */
    @Override
    public void initialize() {
        super.initialize();
        initializeTree(new EventObject(this));
    }

    /** The platform's tree list adds the filter of the focused node (the root at first) to the list's. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TreeView tree = getControl("treeview");
        String focus = tree.getTreeState().getFocusNodeId();
        if (focus == null) {
            focus = treeModel.getRoot() == null ? "" : treeModel.getRoot().getId();
        }
        BuildTreeListFilterEvent tf = new BuildTreeListFilterEvent(this, focus, new ArrayList<>());
        buildTreeListFilter(tf);
        e.getQFilters().addAll(tf.getQfilters());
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
