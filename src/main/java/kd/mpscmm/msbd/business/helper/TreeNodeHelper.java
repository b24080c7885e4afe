package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;

/**
 * Walks a tree of TreeNode, depth first, parents before their children.
 */
public class TreeNodeHelper {

    /**
     * The nodes whose text holds the given text.
     */
    public static List<TreeNode> findNodesByText(TreeNode root, String text) {
        return getAllNodes(root).stream().filter(node -> node.getText() != null && node.getText().contains(text))
            .collect(Collectors.toList());
    }

    /**
     * The nodes with no children.
     */
    public static List<TreeNode> getLeafNodes(TreeNode root) {
        return getAllNodes(root).stream().filter(node -> node.getChildren() == null || node.getChildren().isEmpty())
            .collect(Collectors.toList());
    }

    /**
     * Every node, the root first.
     */
    public static List<TreeNode> getAllNodes(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(root);
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                nodes.addAll(getAllNodes(child));
            }
        }
        return nodes;
    }
}
