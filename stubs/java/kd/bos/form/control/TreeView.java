// Stand-in of the host platform: a tree view. It keeps its nodes, which of them are expanded, and
// the focused one. Showing a node expands every node above it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private String focused;

    public TreeView(String key) {
        super(key);
    }

    /**
     * The listener is dropped in this stub. The platform's tree view keeps it and calls it when a
     * node is clicked.
     */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        index(node);
    }

    private void index(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::index);
        }
    }

    public void deleteNode(String id) {
        TreeNode node = nodes.get(id);
        if (node != null) {
            roots.remove(node);
            unindex(node);
        }
    }

    private void unindex(TreeNode node) {
        nodes.remove(node.getId());
        expanded.remove(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::unindex);
        }
    }

    public void expand(String id) {
        expanded.add(id);
    }

    public void collapse(String id) {
        expanded.remove(id);
    }

    public void showNode(String id) {
        TreeNode node = nodes.get(id);
        while (node != null && nodes.containsKey(node.getParentid())) {
            expanded.add(node.getParentid());
            node = nodes.get(node.getParentid());
        }
    }

    public void focusNode(TreeNode node) {
        this.focused = node.getId();
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public Set<String> getExpanded() {
        return expanded;
    }

    public String getFocused() {
        return focused;
    }
}
