/*
 * Handles listing, creating, editing and deleting roles through the injected AuthRoleService, and
 * shapes the pages by the logged-in user's level. The create and modify pages both go through
 * onCreateInit. That method attaches a module, menu, item and function tree built by
 * getSystemModuleList from the three system services, and it limits which role levels can be
 * chosen. onModifyInit also loads the role's current function IDs as one "|"-joined string, so the
 * tree's checkboxes start with those functions ticked.
 */
package taiji.snappy.plugin.auth.action;

import java.util.List;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.plugin.auth.service.AuthRoleService;
import taiji.snappy.plugin.system.webcore.service.SystemItemsService;
import taiji.snappy.plugin.system.webcore.service.SystemMenusService;
import taiji.snappy.plugin.system.webcore.service.SystemModulesService;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.service.WebWorkAction;

/**
 * 角色的管理Action类，该类提供对系统中的角色的增加、修改、删除、查询功能
 * 
 */
public class AuthRoleAction extends WebWorkAction
{

    @Override
    public WebPagination onQuery(int currentPage, int pageSize) throws Exception
    {
        // Users at level 0 do not get the role-level column in the list.
        if (getLoginInfo().getLevel() == 0)
        {
            getFunction().removeArea("roleLevelTh");
            getFunction().removeArea("roleLevelTd");
        }

        // Writes the user's own level into the query values, replacing any submitted roleLevel, so
        // the service query always receives it.
        getValues().setValue("roleLevel", getLoginInfo().getLevel());

        return getAuthRoleService().query(getValues(), currentPage, pageSize);
    }

    /** 添加角色前加载页面的初始化信息，这主要是加载用户在创建时可以选择的功能模块等信息 */
    public String onCreateInit() throws Exception
    {
        getRequest().setAttribute("modules", getSystemModuleList());

        // 根据当前用户的级别限制可选的角色级别
        if (getLoginInfo().getLevel() == 0)
        {
            getFunction().getArea("roleLevelRow").setDisplay("false");
        }
        else if (getLoginInfo().getLevel() == 1)
        {
            // A level 1 user gets a cloned DIC_AUTH_LEVELS with the entry "2" removed, put on the
            // request under the same name; at level 0 the level row is hidden instead.
            Dictionary dic = DictionaryPool.cloneDictionary("DIC_AUTH_LEVELS");
            dic.del("2");
            getRequest().setAttribute("DIC_AUTH_LEVELS", dic);
        }
        return null;
    }

    /** 添加新的角色 */
    public String onCreateSave() throws Exception
    {
        if (!getAuthRoleService().createRole(getValues()))
        {
            // On a duplicate ID, runs onCreateInit again so the redisplayed create page gets the
            // module tree and the level limits back.
            onCreateInit();
            getErrors().addError("error", "角色ID己经存在,请重新输入!");
        }
        else
        {
            log("添加角色“" + getValues().getStringValue("roleId") + "("
                    + getValues().getStringValue("roleName") + ")”");
        }
        return null;
    }

    /** 加载要修改的角色信息，如果指定的角色不存在，则进入列表显示页面(query)，否则进入修改页面(modify) */
    public String onModifyInit() throws Exception
    {
        String roleId = getValues().getStringValue("roleId", "");
        // An empty or missing roleId sends the user back to the list page with a message.
        if (roleId.length() > 0)
        {
            DataObject role = getAuthRoleService().findRoleById(roleId);
            if (role == null)
            {
                this.addMessage("ID为\"" + roleId + "\"的角色不存在");
                return "query";
            }
            else
            {
                getValues().setBeanValue(role);
                // 修改页面中，角色ID不可修改
                getFunction().getElement("roleId").setDisplayonly("true");
            }
        }
        else
        {
            this.addMessage("未指定要修改的角色");
            return "query";
        }

        // 借用添加角色的初始化
        onCreateInit();

        // Joins the role's function IDs with "|". For example, rows f1, f2 and f3 give "f1|f2|f3",
        // and a null or empty result gives "".
        StringBuffer functionIds = new StringBuffer();

        Result result = getAuthRoleService().findRoleFunctionByRoleId(roleId);

        // A null result is treated as a role that has no functions.
        while (result != null && result.hasNext())
        {
            DataObject obj = result.next();
            if (functionIds.length() == 0)
            {
                functionIds.append(obj.getString("functionId"));
            }
            else
            {
                functionIds.append("|").append(obj.getString("functionId"));
            }
        }
        getValues().setValue("functionIds", functionIds.toString());
        return null;
    }

    /** 修改角色信息的保存 */
    public String onModifySave() throws Exception
    {
        // The update is saved without checking that the role exists.
        getAuthRoleService().updateRole(getValues());
        log("修改角色“" + getValues().getStringValue("roleId") + "("
                + getValues().getStringValue("roleName") + ")”");
        return null;
    }

    /**
     * Builds the permission tree. Each module gets a flag such as "module2", each menu a flag such
     * as "module2menu0", and each item a flag such as "module2menu0item1" (the second item of the
     * first menu of the third module), so every node has a unique key on the page. Modules carry
     * their menus under "menus", menus carry their items under "items", and items carry a
     * functionId-to-functionName Dictionary under "functions". A null list from a service skips
     * its loop, but the null is still stored.
     */
    private List<DataObject> getSystemModuleList() throws Exception
    {

        List<DataObject> modules = getSystemModulesService().findAllValidModules();

        DataObject menuObject = null;
        String moduleFlag = null;
        String menuFlag = null;
        String itemFlag = null;
        List<DataObject> menuList = null;
        List<DataObject> itemList = null;
        List<DataObject> functionList = null;

        DataObject item = null;
        DataObject function = null;
        Dictionary dic = null;
        for (int i = 0; modules != null && i < modules.size(); i++)
        {
            item = modules.get(i);
            moduleFlag = "module" + i;
            item.setValue("moduleFlag", moduleFlag);

            menuList = getSystemMenusService().findMenusByModuleId(item.getString("moduleId"));

            for (int j = 0; menuList != null && j < menuList.size(); j++)
            {
                menuObject = menuList.get(j);
                menuFlag = moduleFlag + "menu" + j;
                menuObject.setValue("menuFlag", menuFlag);
                itemList = getSystemItemsService().findItemsByMenuId(menuObject.getString("menuId"));
                for (int k = 0; itemList != null && k < itemList.size(); k++)
                {
                    DataObject itemObject = itemList.get(k);
                    itemFlag = menuFlag + "item" + k;
                    itemObject.setValue("itemFlag", itemFlag);
                    functionList = getSystemItemsService().findFunctionsByItemId(itemObject.getString("itemId"));
                    // A new Dictionary for each item keeps each item's functions apart from the
                    // others.
                    dic = new Dictionary();
                    for (int l = 0; functionList != null && l < functionList.size(); l++)
                    {
                        function = functionList.get(l);
                        dic.add(function.getString("functionId"), function.getString("functionName"));
                    }
                    itemObject.setValue("functions", dic);
                }
                menuObject.setValue("items", itemList);
            }
            item.setValue("menus", menuList);
        }
        return modules;
    }

    /** 删除角色 */
    public String onDelete() throws Exception
    {
        String roleId = getValues().getStringValue("roleId", "");
        if (!roleId.equals(""))
        {
            // deleteRoleById returns null on success, or else an error message that is shown to
            // the user.
            String errorMessage = getAuthRoleService().deleteRoleById(roleId);
            if (errorMessage == null)
            {
                log("删除角色“" + getValues().getStringValue("roleId") + "”");
            }
            else
            {
                addMessage(errorMessage);
            }
        }
        else
        {
            addMessage("未指定要删除的角色ID");
        }
        return null;
    }

    /**
     * Set through the setter together with the three system services, which getSystemModuleList
     * relies on.
     */
    private AuthRoleService authRoleService = null;

    private SystemModulesService systemModulesService = null;

    private SystemMenusService systemMenusService = null;

    private SystemItemsService systemItemsService = null;

    public AuthRoleService getAuthRoleService()
    {
        return authRoleService;
    }

    public void setAuthRoleService(AuthRoleService authRoleService)
    {
        this.authRoleService = authRoleService;
    }

    public SystemModulesService getSystemModulesService()
    {
        return systemModulesService;
    }

    public void setSystemModulesService(SystemModulesService systemModulesService)
    {
        this.systemModulesService = systemModulesService;
    }

    public SystemMenusService getSystemMenusService()
    {
        return systemMenusService;
    }

    public void setSystemMenusService(SystemMenusService systemMenusService)
    {
        this.systemMenusService = systemMenusService;
    }

    public SystemItemsService getSystemItemsService()
    {
        return systemItemsService;
    }

    public void setSystemItemsService(SystemItemsService systemItemsService)
    {
        this.systemItemsService = systemItemsService;
    }

}
