/*
 * Handles the web requests for listing, creating, editing and deleting user groups. Form values
 * from getValues() go to the injected AuthGroupService, and results come back as errors, messages
 * or log entries. Handlers return null to stay on the current view, or "query" to go to the list
 * page when the group to edit is missing or not given. unitGroups builds a checkbox list of
 * groups, taken either from one unit's children in DIC_UNITS or from all of DIC_GROUPS, and puts
 * it on the request as GROUPS.
 */
package taiji.snappy.plugin.auth.action;

import java.util.Iterator;

import taiji.snappy.db.DataObject;
import taiji.snappy.plugin.auth.service.AuthGroupService;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.dictionary.LabelValueBean;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.service.WebWorkAction;

/**
 * 用户组的管理Action类，该类提供对系统中的用户组的增加、修改、删除、查询功能
 * 
 */
public class AuthGroupAction extends WebWorkAction
{

    /** 查询用户组的列表信息 */
    public WebPagination onQuery(int currentPage, int pageSize) throws Exception
    {
        // The submitted form values act as the query filter, and the paging arguments are passed
        // through unchanged.
        return getAuthGroupService().query(getValues(), currentPage, pageSize);
    }

    /** 添加新的用户组 */
    public String onCreateSave() throws Exception
    {
        // createGroup returns false when the group ID already exists; in that case only an error
        // is added and nothing is logged.
        if (!getAuthGroupService().createGroup(getValues()))
        {
            getErrors().addError("error", "组ID己经存在");
        }
        else
        {
            log("添加用户组“" + getValues().getStringValue("groupId") + "("
                    + getValues().getStringValue("groupName") + ")”");
        }
        return null;
    }

    /**
     * 加载要修改的用户组信息，如果指定的用户组不存在，则进入列表显示页面(query)，否则进入修改页面(modify)
     */
    public String onModifyInit() throws Exception
    {
        // A missing groupId defaults to "", so the single empty check below covers both an absent
        // parameter and a blank one.
        String groupId = getValues().getStringValue("groupId", "");
        if (!groupId.equals(""))
        {
            DataObject group = getAuthGroupService().findGroupById(groupId);
            if (group == null)
            {
                this.addMessage("ID为\"" + groupId + "\"的用户组不存在");
                return "query";
            }
            else
            {
                // Copies the stored group's fields into the form values so the edit page opens
                // prefilled.
                getValues().setBeanValue(group);
                // 修改页面中，用户组ID不可修改
                getFunction().getElement("groupId").setDisplayonly("true");
            }
        }
        else
        {
            this.addMessage("未指定要修改的用户组ID");
            return "query";
        }
        return null;
    }

    /** 修改用户组信息的保存 */
    public String onModifySave() throws Exception
    {
        // The update is saved without checking that the group exists, and the log line uses the
        // submitted groupId and groupName.
        getAuthGroupService().updateGroup(getValues());
        log("修改用户组“" + getValues().getStringValue("groupId") + "("
                + getValues().getStringValue("groupName") + ")”");
        return null;
    }

    /** 删除用户组 */
    public String onDelete() throws Exception
    {
        String groupId = getValues().getStringValue("groupId", "");
        if (!groupId.equals(""))
        {
            // deleteGroupById returns null on success, or else a message saying why the group was
            // not deleted; that message is shown to the user instead of writing a log entry.
            String result = getAuthGroupService().deleteGroupById(groupId);
            if (result == null)
            {
                log("删除用户组“" + getValues().getStringValue("groupId") + "”");
            }
            else
            {
                addMessage(result);
            }
        }
        else
        {
            addMessage("未指定要删除的用户组ID");
        }
        return null;
    }

    /**
     * 返回单位对应的用户组
     */
    public String unitGroups() throws Exception
    {
        // The checkbox field name comes from the "name" parameter and defaults to "groupId"; the
        // same key is used below to store the preselected values.
        String id = getValues().getStringValue("name", "groupId");
        String unitId = getValues().getStringValue("unitId", "");
        boolean isAll = Boolean.valueOf(getValues().getStringValue("selected", "false"));

        // Registers a checkbox element whose options are read from the GROUPS request attribute,
        // which is set at the end of this method.
        getFunction().createCheck(null, id, "GROUPS");

        Dictionary dic = null;

        // With a unitId, only the groups listed as children of that unit are offered; if DIC_UNITS
        // is not in the pool, dic stays null.
        if (!"".equals(unitId))
        {
            Dictionary tempDic = DictionaryPool.getDictionary("DIC_UNITS");
            if (tempDic != null)
            {
                dic = tempDic.getChilds(unitId);
            }
        }
        else
        {
            dic = DictionaryPool.getDictionary("DIC_GROUPS");
        }

        // When selected is true, all values are joined with "|", for example "g1|g2|g3", so every
        // box starts checked. An empty dic leaves groups null, and null is what gets stored; a null
        // dic stores nothing.
        if (isAll && dic != null)
        {
            Iterator<LabelValueBean> iter = dic.iterator();

            String groups = null;
            LabelValueBean label = null;
            while (iter.hasNext())
            {
                label = iter.next();
                if (groups == null)
                {
                    groups = label.getValue();
                }
                else
                {
                    groups += ("|" + label.getValue());
                }
            }
            getValues().setValue(id, groups);
        }

        // The attribute is set even when dic is null, so the page must handle a null GROUPS.
        getRequest().setAttribute("GROUPS", dic);
        return null;
    }

    private AuthGroupService authGroupService = null;

    public AuthGroupService getAuthGroupService()
    {
        return authGroupService;
    }

    public void setAuthGroupService(AuthGroupService authGroupService)
    {
        this.authGroupService = authGroupService;
    }
}
