/*
 * Stand-in for the host framework's class taiji.snappy.web.bean.TreeNode: a node of a tree written out
 * as JSON.
 */
package taiji.snappy.web.bean;

import java.util.List;

public class TreeNode {

    private String id;

    private final String name;

    private String url;

    private String target;

    private boolean open;

    private List<TreeNode> childs;

    public TreeNode(String name) {
        this.name = name;
    }

    public TreeNode(String name, String url, String target) {
        this.name = name;
        this.url = url;
        this.target = target;
    }

    public TreeNode setId(String id) {
        this.id = id;
        return this;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setChilds(List<TreeNode> childs) {
        this.childs = childs;
    }
}
