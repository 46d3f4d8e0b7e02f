/*
 * Drives the role actions through the host runner and reads stored function links back through
 * AuthRoleService. The "--level" argument sets the login level the actions see. That level decides
 * which roles are listed, whether the level columns or the level row are shown, and which levels
 * the create form offers. Function lists are written on create and on modify, and the tests check
 * them for duplicates, order and removal.
 */
package taiji.snappy.plugin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.host.HostMain;
import taiji.snappy.plugin.auth.service.AuthRoleService;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.service.WebWorkAction;

/** Roles: query by level, the create form, create, modify and delete with their functions. */
public class AuthRoleActionTest extends AuthTestBase
{
    /**
     * Collects the function IDs linked to a role in the order the service result yields them. An
     * empty list means the role has no functions.
     */
    private List<String> functions(String roleId) throws Exception
    {
        List<String> functionIds = new ArrayList<String>();
        Result result = context.getBean(AuthRoleService.class).findRoleFunctionByRoleId(roleId);
        while (result.hasNext())
        {
            functionIds.add(result.next().getString("functionId"));
        }
        return functionIds;
    }

    @Test
    public void queryLimitedToTheLoginLevel() throws Exception
    {
        // Creates roles r0, r1 and r2 at levels 0, 1 and 2.
        for (int level = 0; level < 3; level++)
        {
            act("authRoleAction", "onCreateSave", "roleId=r" + level, "roleName=角色", "roleStatus=1", "roleLevel=" + level);
        }
        // At login level 1, two roles come back even though roleLevel=2 is also passed, and no
        // column changes are made. At level 0, only r0 is listed and both level cells are removed.
        HostMain.Outcome query = run("authRoleAction", "onQuery", "roleLevel=2", "--level=1");
        assertEquals(2, ((WebPagination) query.returned).getTotalRows());
        assertTrue(query.action.getFunction().getChanges().isEmpty());

        query = run("authRoleAction", "onQuery", "--level=0");
        assertEquals("r0", ((WebPagination) query.returned).getRows().get(0).getString("roleId"));
        assertEquals(1, ((WebPagination) query.returned).getTotalRows());
        assertEquals(Arrays.asList("area roleLevelTh removed", "area roleLevelTd removed"),
                query.action.getFunction().getChanges());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void createFormByLevel() throws Exception
    {
        // Login level 1 gets a trimmed copy of the level dictionary in the request, with two
        // entries and no "2", while the pooled DIC_AUTH_LEVELS keeps all three.
        HostMain.Outcome form = run("authRoleAction", "onCreateInit", "--level=1");
        // The modules attribute nests menus, then items, then a dictionary of functions. The item
        // flag joins the module, menu and item positions, as "module0menu0item1" for the second
        // item of the first menu of the first module.
        List<DataObject> modules = (List<DataObject>) form.request.getAttribute("modules");
        assertEquals(2, modules.size());
        DataObject menu = ((List<DataObject>) modules.get(0).get("menus")).get(0);
        DataObject item = ((List<DataObject>) menu.get("items")).get(1);
        assertEquals("module0menu0item1", item.getString("itemFlag"));
        assertEquals("维护用户", ((Dictionary) item.get("functions")).get("userEdit").getLabel());
        Dictionary levels = (Dictionary) form.request.getAttribute("DIC_AUTH_LEVELS");
        assertEquals(2, levels.size());
        assertNull(levels.get("2"));
        assertEquals(3, dictionary("DIC_AUTH_LEVELS").size());

        // Levels 0 and 2 get no level dictionary, and level 0 also hides the level row.
        form = run("authRoleAction", "onCreateInit", "--level=0");
        assertEquals(Arrays.asList("area roleLevelRow display=false"), form.action.getFunction().getChanges());
        assertNull(form.request.getAttribute("DIC_AUTH_LEVELS"));
        assertNull(run("authRoleAction", "onCreateInit", "--level=2").request.getAttribute("DIC_AUTH_LEVELS"));
    }

    @Test
    public void createStoresEachFunctionOnce() throws Exception
    {
        // f1 is sent twice but stored once, and first-seen order is kept, so the stored list is
        // f1, f2.
        WebWorkAction action = act("authRoleAction", "onCreateSave", "roleId=r1", "roleName=管理员", "roleStatus=1",
                "functionIds=f1", "functionIds=f2", "functionIds=f1");
        assertEquals(Arrays.asList("添加角色“r1(管理员)”"), action.getLogs());
        List<String> stored = functions("r1");
        assertEquals(Arrays.asList("f1", "f2"), stored);

        // A duplicate role ID yields a form error and prepares the form data again. The stored
        // role keeps its first name.
        HostMain.Outcome again = run("authRoleAction", "onCreateSave", "roleId=r1", "roleName=重复");
        assertEquals("角色ID己经存在,请重新输入!", again.action.getErrors().get("error"));
        assertNotNull(again.request.getAttribute("modules"));
        assertEquals("管理员", context.getBean(AuthRoleService.class).findRoleById("r1").getString("roleName"));
    }

    @Test
    public void modifyJoinsAndReplacesFunctions() throws Exception
    {
        act("authRoleAction", "onCreateSave", "roleId=r1", "roleName=管理员", "functionIds=f1", "functionIds=f2");
        HostMain.Outcome init = run("authRoleAction", "onModifyInit", "roleId=r1");
        // The edit form joins the stored function IDs with "|".
        assertEquals("f1|f2", init.action.getValues().getStringValue("functionIds"));
        assertEquals("管理员", init.action.getValues().getStringValue("roleName"));
        assertTrue(init.action.getFunction().getChanges().contains("element roleId displayonly=true"));
        assertNotNull(init.request.getAttribute("modules"));

        // Saving replaces the whole list: the duplicated f3 becomes the only function, and a later
        // save without functionIds leaves the role with none.
        act("authRoleAction", "onModifySave", "roleId=r1", "roleName=主管", "functionIds=f3", "functionIds=f3");
        assertEquals(Arrays.asList("f3"), functions("r1"));
        assertEquals("主管", context.getBean(AuthRoleService.class).findRoleById("r1").getString("roleName"));
        act("authRoleAction", "onModifySave", "roleId=r1");
        assertTrue(functions("r1").isEmpty());
        assertEquals("query", run("authRoleAction", "onModifyInit", "roleId=nope").returned);
    }

    @Test
    public void deleteOnlyARoleNobodyHolds() throws Exception
    {
        standardData();
        // u1 holds r1, so deletion is refused and both function links stay.
        assertEquals(Arrays.asList("角色己经被使用不能删除！"), act("authRoleAction", "onDelete", "roleId=r1").getMessages());
        assertEquals(2, functions("r1").size());
        assertEquals("未指定要删除的角色ID", act("authRoleAction", "onDelete").getMessages().get(0));
        assertEquals("未指定要修改的角色", act("authRoleAction", "onModifyInit").getMessages().get(0));

        // Saving authorization with no roleId strips u1 of its roles. After that, r1 and its
        // function links can be deleted.
        act("authUserAction", "auth", "userId=u1", "method=save");
        assertEquals(Arrays.asList("删除角色“r1”"), act("authRoleAction", "onDelete", "roleId=r1").getLogs());
        assertNull(context.getBean(AuthRoleService.class).findRoleById("r1"));
        assertTrue(functions("r1").isEmpty());
    }
}
