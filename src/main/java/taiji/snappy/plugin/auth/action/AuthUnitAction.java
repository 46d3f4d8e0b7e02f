/*
 * Handles the unit management pages and builds the unit tree as JSON. unitTree walks
 * DIC_CASCADE_UNITS recursively through getUnitTreeNode. For type 0, each node shows its group
 * count, taken from the unit's children in DIC_UNITS, and links to that unit's group list; the
 * nodes sit under a root "单位" node that links to the unit query. For any other type, nodes carry
 * only a name and an id, and the list is returned without a root. The create and modify handlers
 * pass form values to AuthUnitService. The query, create and modify pages hide the unit code
 * fields when the AUTH_USER_UNIT_CODE property is 0 or unset.
 */
package taiji.snappy.plugin.auth.action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import taiji.snappy.db.DataObject;
import taiji.snappy.plugin.auth.AuthConstants;
import taiji.snappy.plugin.auth.service.AuthUnitService;
import taiji.snappy.web.bean.TreeNode;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.dictionary.LabelValueBean;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.WebCoreConfiguration;
import taiji.snappy.webcore.service.WebWorkAction;

/**
 * 单位的管理Action类，该类提供对系统中的单位的增加、修改、删除、查询功能
 * 
 */
public class AuthUnitAction extends WebWorkAction
{
    /**
     * Returns null so the default view for this action is shown.
     */
    public String index() throws Exception
    {
        return null;
    }

    public String unitTree()
    {
        // type 0 builds the navigation tree with links and group counts; any other value builds a
        // plain tree of names and ids.
        int type = getValues().getIntValue("type");
        Dictionary dic = DictionaryPool.getDictionary("DIC_CASCADE_UNITS");
        List<TreeNode> tree = null;
        // Without DIC_CASCADE_UNITS, tree stays null, and the type 0 root is returned with null
        // children.
        if (dic != null)
        {
            tree = getUnitTreeNode(dic, type);
        }
        if (type == 0)
        {
            TreeNode t = new TreeNode("单位", "/auth/unit.query.do?action=query", "rightFrame");
            t.setChilds(tree);
            t.setOpen(true);
            return toJsonData(t);
        }
        else
        {
            return toJsonData(tree);
        }
    }

    private List<TreeNode> getUnitTreeNode(Dictionary dic, int type)
    {
        List<TreeNode> tree = new ArrayList<TreeNode>();

        Iterator<LabelValueBean> iter = dic.iterator();
        LabelValueBean bean = null;
        String unitId = null;
        String unitName = null;
        int groupCount = 0;
        TreeNode t = null;
        while (iter.hasNext())
        {
            bean = iter.next();
            unitId = bean.getValue();
            unitName = bean.getLabel();

            // The group count is the number of children the unit has in DIC_UNITS. For example, 3
            // children give a label like "name(3)", and no children give "name(0)".
            Dictionary tempdic = DictionaryPool.getDictionary("DIC_UNITS");
            LabelValueBean obj = tempdic.get(unitId);

            if (obj.getChilds() == null)
            {
                groupCount = 0;
            }
            else
            {
                groupCount = obj.getChilds().size();
            }
            if (type == 0)
            {
                t = new TreeNode(unitName + "(" + groupCount + ")", "/auth/group.query.do?action=query&unitId=" + unitId,
                        "rightFrame");
            }
            else
            {
                t = new TreeNode(unitName).setId(unitId);
            }

            // A unit that has children in the cascade dictionary is shown expanded, and its
            // children are built with the same type.
            if (null != bean.getChilds())
            {
                t.setOpen(true);
                t.setChilds(getUnitTreeNode(bean.getChilds(), type));
            }
            tree.add(t);
        }
        return tree;
    }

    /** 查询单位的列表信息 */
    public WebPagination onQuery(int currentPage, int pageSize) throws Exception
    {
        // 对于配置为不需要使用单位编号的系统，则将单位编号相关的对象删除
        if (Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_USER_UNIT_CODE, "0")) == 0)
        {
            // The property defaults to "0", so the unit code columns are hidden unless it is set
            // to a nonzero number; a non-numeric value makes parseInt throw.
            getFunction().removeArea("unitCodeTh");
            getFunction().removeArea("unitCodeTd");
        }
        return getAuthUnitService().query(getValues(), currentPage, pageSize);
    }

    /** 添加单位前加载页面的初始化信息 */
    public String onCreateInit() throws Exception
    {
        if (Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_USER_UNIT_CODE, "0")) == 0)
        {
            getFunction().removeArea("unitCodeTr");
        }

        return null;
    }

    /** 添加新的单位 */
    public String onCreateSave() throws Exception
    {
        // createUnit returns false when the unit ID already exists; then an error is added and
        // nothing is logged.
        if (!getAuthUnitService().createUnit(getValues()))
        {
            getErrors().addError("error", "单位ID己经存在");
        }
        else
        {
            log("添加单位“" + getValues().getStringValue("unitId") + "(" + getValues().getStringValue("unitName") + ")”");
        }
        return null;
    }

    /**
     * 加载要修改的单位信息
     */
    public String onModifyInit() throws Exception
    {
        // Uses the same unit code check as the list page, but removes the form row instead of the
        // columns.
        if (Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_USER_UNIT_CODE, "0")) == 0)
        {
            getFunction().removeArea("unitCodeTr");
        }

        String unitId = getValues().getStringValue("unitId", "");
        if (!unitId.equals(""))
        {
            DataObject unit = getAuthUnitService().findUnitById(unitId);
            // A missing unit only adds a message and stays on this page, returning null rather
            // than "query".
            if (unit == null)
            {
                this.addMessage("ID为\"" + unitId + "\"的单位不存在");
            }
            else
            {
                // 在修改界面中，父单位不能修改
                getFunction().getElement("parentUnitId").setDisplayonly("true");
                // Copies the stored unit's fields into the form values so the edit page opens
                // prefilled.
                getValues().setBeanValue(unit);
            }
        }
        else
        {
            this.addMessage("未指定要修改的单位ID");
        }
        return null;
    }

    /** 修改单位信息的保存 */
    public String onModifySave() throws Exception
    {
        // The update is saved without checking that the unit exists.
        getAuthUnitService().updateUnit(getValues());
        log("修改单位“" + getValues().getStringValue("unitId") + "(" + getValues().getStringValue("unitName") + ")”");
        return null;
    }

    /** 删除单位 */
    public String onDelete() throws Exception
    {
        String unitId = getValues().getStringValue("unitId", "");
        if (!unitId.equals(""))
        {
            // deleteUnitById returns null on success, or else a message explaining the refusal,
            // which is shown instead of logging.
            String result = getAuthUnitService().deleteUnitById(unitId);
            if (result == null)
            {
                log("删除单位“" + getValues().getStringValue("unitId") + "”");
            }
            else
            {
                addMessage(result);
            }
        }
        else
        {
            addMessage("未指定要删除的单位ID");
        }
        return null;
    }

    /**
     * Stays null until set, and every handler except index and unitTree calls it.
     */
    private AuthUnitService authUnitService = null;

    public AuthUnitService getAuthUnitService()
    {
        return authUnitService;
    }

    public void setAuthUnitService(AuthUnitService authUnitService)
    {
        this.authUnitService = authUnitService;
    }
}
