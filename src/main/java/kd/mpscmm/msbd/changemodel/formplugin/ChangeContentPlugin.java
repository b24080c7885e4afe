/*
 * Runs a page opened from a bill view, whose page id arrives as the parentPageId custom parameter.
 * The page shows the bill's change log as a tree and highlights changed fields on the parent bill.
 * initTreeView rebuilds the tree either for all versions or only the latest, based on the
 * isallversion checkbox. It also refreshes the version label and the field marks, then caches the
 * tree as JSON under the page id plus _searchNodes. The search, expand and collapse handlers read
 * that cache back instead of querying the tree control. Closing the page clears the marks on the
 * parent.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.business.helper.TreeNodeHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeContentHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.XlogTreeBuilder;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ChangeContentPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These keys match the cases handled in click.
        this.addClickListeners(new String[]{"collapse"});
        this.addClickListeners(new String[]{"refresh"});
        this.addClickListeners(new String[]{"expand"});

        TreeView treeView = (TreeView) getView().getControl("changetreeview");
        treeView.addTreeNodeClickListener(this);

        Search search = (Search) getControl("treesearch");
        search.addEnterListener(this);
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
        // getViewNoPlugin returns the parent view without running its plugins. If the parent page
        // is gone, the page binds with no bill data and no tree.
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);

        if (parentView == null) {
            return ;
        }

        DynamicObject bill = parentView.getModel().getDataEntity(true);
        // initTreeView later compares against billpkid, and removes the node keyed by this stored
        // id before it adds a new root.
        this.getModel().setValue("billpkid", bill.getPkValue());
        this.getModel().setValue("billname", bill.getDataEntityType().getName());

        this.initTreeView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Each change row that CommonUtils.isRealChanged accepts triggers its own rebuild, and
        // only the isallversion field reacts.
        for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
                continue;
            }

            switch (fieldName) {
                case "isallversion":
                    this.initTreeView();
                    break;
            }
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        // Blank text is ignored, so an empty search leaves the tree as it is.
        String text = e.getText();
        if (StringUtils.isNotBlank(text)) {
            TreeView treeView = (TreeView) this.getView().getControl("changetreeview");
            if (treeView == null) {
                return;
            }

            String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
            // The search runs on the cached copy of the last built tree, so it only finds nodes
            // from the most recent initTreeView.
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(searchNodesCacheKey), TreeNode.class);
            if (root == null) {
                return;
            }

            List<TreeNode> nodes = TreeNodeHelper.findNodesByText(root, text);
            if (nodes != null) {
                for (TreeNode node : nodes) {
                    // For a match that has children, each child is shown so that its contents
                    // appear. For a match with no children, the node itself is shown. Each match
                    // is then focused in turn.
                    if (node.getChildren() != null) {
                        for (TreeNode child : node.getChildren()) {
                            treeView.showNode(child.getId());
                        }
                    } else  {
                        treeView.showNode(node.getId());
                    }
                    treeView.focusNode(node);
                }
            }
        }
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();

        TreeView treeView = (TreeView) this.getView().getControl("changetreeview");
        switch (key) {
            case "refresh":
                this.initTreeView();
                break;
            case "expand":
                if (treeView == null) {
                    return;
                }

                String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
                String rootStr = this.getPageCache().get(searchNodesCacheKey);
                if (rootStr == null) {
                    return;
                }
                TreeNode root = SerializationUtils.fromJsonString(rootStr, TreeNode.class);
                if (root == null) {
                    return;
                }
                // Showing each leaf opens every path down to it, which expands the whole tree.
                List<TreeNode> leafNodes = TreeNodeHelper.getLeafNodes(root);
                for (TreeNode node : leafNodes) {
                    treeView.showNode(node.getId());
                }
                break;
            case "collapse":
                if (treeView == null) {
                    return;
                }

                searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
                rootStr = this.getPageCache().get(searchNodesCacheKey);
                if (rootStr == null) {
                    return;
                }
                root = SerializationUtils.fromJsonString(rootStr, TreeNode.class);
                if (root == null) {
                    return;
                }
                List<TreeNode> allNodes = TreeNodeHelper.getAllNodes(root);
                for (TreeNode node : allNodes) {
                    // The root is skipped so that it stays expanded and the first level remains
                    // visible.
                    if (!root.getId().equals(node.getId())) {
                        treeView.collapse(node.getId());
                    }
                }
                break;
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);

        DynamicObject bill = parentView.getModel().getDataEntity(true);
        // The field map is fetched again with the current isallversion value, so the marks cleared
        // match the set that was last applied.
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(bill.getDataEntityType().getName());
        Boolean isAllVersion = (Boolean) this.getModel().getValue("isallversion");
        Map<String, Map<String, List<String>>> logFieldsMap = XlogHelper.getLogFieldsMap(bill.getPkValue(), xlogEntityId, isAllVersion);

        ChangeContentHelper.clearChangeFieldMark(parentView, logFieldsMap);

        // The parent view was changed from this page's request, so its actions must be sent along
        // for the client to see the cleared marks.
        this.getView().sendFormAction(parentView);
    }


    private void initTreeView() {
        Boolean isAllVer = (Boolean) this.getModel().getValue("isallversion");

        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (parentView == null) {
            return ;
        }

        DynamicObject bill = parentView.getModel().getDataEntity(true);
        if (bill == null) {
            return ;
        }

        Map<String, Integer> rowIdSeqMap = XlogHelper.getEntryIdSeqMap(bill);
        XlogTreeBuilder builder = new XlogTreeBuilder(bill.getPkValue(), bill.getDataEntityType().getName(), rowIdSeqMap);

        TreeView treeView = (TreeView) this.getView().getControl("changetreeview");

        // billId is read before the model is updated. deleteNode therefore removes the tree for
        // the previously shown bill even when the parent now holds a different bill.
        String billId = (String) this.getModel().getValue("billpkid");
        if (!bill.getPkValue().equals(billId)) {
            this.getModel().setValue("billpkid", bill.getPkValue());
            this.getModel().setValue("billname", bill.getDataEntityType().getName());
        }
        treeView.deleteNode(billId);

        String xlogEntityId = ChangeModelHelper.getXlogEntityId(bill.getDataEntityType().getName());
        Map<String, Object> latestVersion = XlogHelper.getLatestVersion(bill.getPkValue(), xlogEntityId);
        // The latest log stores the version the bill was changed from. Adding 1 gives the current
        // version, so a last logged version of 2 makes the label read 第3版.
        Integer srcBillVersion = (Integer)latestVersion.get("srcbillversion");
        srcBillVersion = srcBillVersion + 1;
        Label label= (Label) this.getView().getControl("versioninfo");
        label.setText(String.format(ResManager.loadKDString("版本信息(第%1$s版)", "ChangeContentPlugin_0", "mpscmm-msbd-changemodel", new Object[0]), srcBillVersion));

        // The map covering all versions is always loaded. In latest-only mode it is used to clear
        // every older mark first, so that only the latest change's fields stay highlighted.
        Map<String, Map<String, List<String>>> logFieldsMap = XlogHelper.getLogFieldsMap(bill.getPkValue(), xlogEntityId, true);
        TreeNode root;
        if (Boolean.TRUE.equals(isAllVer)) {
            root = builder.buildAllVerTree();
            ChangeContentHelper.markChangeField(parentView, logFieldsMap);
            Label changeLabel= (Label) this.getView().getControl("changelabel");
            changeLabel.setText(String.format(ResManager.loadKDString("全部变更", "ChangeContentPlugin_1", "mpscmm-msbd-changemodel", new Object[0]), srcBillVersion));
        } else {
            root = builder.buildLastestVerTree();
            ChangeContentHelper.clearChangeFieldMark(parentView, logFieldsMap);

            Map<String, Map<String, List<String>>> latestLogFieldsMap = XlogHelper.getLogFieldsMap(bill.getPkValue(), xlogEntityId, false);
            ChangeContentHelper.markChangeField(parentView, latestLogFieldsMap);

            Label changeLabel= (Label) this.getView().getControl("changelabel");
            changeLabel.setText(String.format(ResManager.loadKDString("最近一次变更", "ChangeContentPlugin_2", "mpscmm-msbd-changemodel", new Object[0]), srcBillVersion));
        }

        // The cache is written only when a root was built.
        if (root != null) {
            treeView.addNode(root);
            treeView.expand(root.getId());

            String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
            this.getPageCache().put(searchNodesCacheKey, SerializationUtils.toJsonString(root));
        }

        // This pushes the mark changes made on the parent view to the client.
        this.getView().sendFormAction(parentView);
    }
}
