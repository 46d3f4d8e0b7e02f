/*
 * Drives the user actions through the host runner and checks stored rows through AuthUserService,
 * together with DIC_USERS. System properties named in AuthConstants switch form rows and required
 * fields on and off. The "--level" and "--login" arguments give the login level and user ID the
 * actions see. Passwords are stored as MD5 hashes and shown wrapped in <MD5> markers, so a form
 * sent back unchanged keeps the stored hash. Group links carry a type: 0 for the default group
 * from userGroup and 1 for sub-groups from userSubGroup.
 */
package taiji.snappy.plugin.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import taiji.snappy.db.DataObject;
import taiji.snappy.host.HostMain;
import taiji.snappy.plugin.auth.service.AuthUserService;
import taiji.snappy.toolkit.common.SecretUtils;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.exception.UnknownRequestException;
import taiji.snappy.webcore.service.WebWorkAction;

/** Users: query, the form, create, modify, delete, batches, authorization and the ID check. */
public class AuthUserActionTest extends AuthTestBase
{
    /**
     * Users a, b and c sit in units 0001, 0002 and 0002 at levels 0, 2 and 1. None of them is
     * given a status.
     */
    private void createUsers() throws Exception
    {
        act("authUnitAction", "onCreateSave", "unitName=总部");
        act("authUnitAction", "onCreateSave", "unitName=分部");
        act("authUserAction", "onCreateSave", "userId=a", "userName=张一", "userPassword=p", "unitId=0001", "userLevel=0");
        act("authUserAction", "onCreateSave", "userId=b", "userName=张二", "userPassword=p", "unitId=0002", "userLevel=2");
        act("authUserAction", "onCreateSave", "userId=c", "userName=李三", "userPassword=p", "unitId=0002", "userLevel=1");
    }

    /**
     * Returns the user's group IDs for one link type, 0 for the default group or 1 for sub-groups,
     * in the order the service lists them.
     */
    private List<String> groups(String userId, int groupType)
    {
        List<String> groupIds = new java.util.ArrayList<String>();
        for (DataObject link : context.getBean(AuthUserService.class).findGroupsByUserId(userId))
        {
            if (link.getInt("groupType") == groupType)
            {
                groupIds.add(link.getString("groupId"));
            }
        }
        return groupIds;
    }

    @Test
    public void queryLimitedToTheLoginLevel() throws Exception
    {
        createUsers();
        // At login level 1, two of the three users are listed even though userLevel=2 is also
        // passed.
        WebPagination page = (WebPagination) run("authUserAction", "onQuery", "userLevel=2", "--level=1").returned;
        assertEquals(2, page.getTotalRows());
        // Unit 0002 combined with the name filter 张 matches only b, so the total is one row.
        page = (WebPagination) run("authUserAction", "onQuery", "unitId=0002", "userName=张", "pageSize=1").returned;
        assertEquals(1, page.getTotalRows());
        assertEquals("b", page.getRows().get(0).getString("userId"));
    }

    @Test
    public void createFormBySettings() throws Exception
    {
        // With no settings and login level 1, the form drops the type, IP, MAC, multi-role and
        // sub-group rows. It gets a level dictionary without "2" while the pooled one keeps three,
        // and it gets the role list.
        HostMain.Outcome form = run("authUserAction", "onCreateInit", "--level=1");
        assertEquals(Arrays.asList("area userTypeRow removed", "area userIpRow removed", "area userMacRow removed",
                "area multiRoleSelectRow removed", "area userSubGroupRow removed"), form.action.getFunction().getChanges());
        assertNull(((Dictionary) form.request.getAttribute("DIC_AUTH_LEVELS")).get("2"));
        assertEquals(3, dictionary("DIC_AUTH_LEVELS").size());
        assertNotNull(form.request.getAttribute("AUTH_USER_ROLES"));
        // The expiry date defaults to more than four years after the valid date. Four times 365
        // days is 126,144,000,000 milliseconds.
        Date expire = (Date) form.action.getValues().getObject("userExpiredate");
        assertTrue(expire.getTime() - ((Date) form.action.getValues().getObject("userValiddate")).getTime() > 4L * 365 * 86400000);

        System.setProperty(AuthConstants.AUTH_CLIENT_IP_CHECK, "2");
        System.setProperty(AuthConstants.AUTH_CLIENT_MAC_CHECK, "2");
        System.setProperty(AuthConstants.AUTH_USER_MULTI_ROLE, "1");
        System.setProperty(AuthConstants.AUTH_USER_MULTI_GROUP, "1");
        // With both client checks at 2 and both multi settings at 1, login level 0 hides the level
        // row, makes IP and MAC required, drops the single-role row and relabels userGroup. The
        // sublist skips the first change.
        assertEquals(Arrays.asList("area userLevelRow display=false", "element userIp required=true",
                "element userMac required=true", "area singleRoleSelectRow removed",
                "element userGroup description=单位及默认用户组"),
                act("authUserAction", "onCreateInit", "--level=0").getFunction().getChanges().subList(1, 6));

        // IP check 1 leaves the IP field untouched, while MAC check 0 removes the MAC row.
        System.setProperty(AuthConstants.AUTH_CLIENT_IP_CHECK, "1");
        System.setProperty(AuthConstants.AUTH_CLIENT_MAC_CHECK, "0");
        List<String> changes = act("authUserAction", "onCreateInit").getFunction().getChanges();
        assertTrue(changes.contains("area userMacRow removed"));
        assertTrue(changes.toString(), changes.stream().noneMatch(c -> c.contains("userIp")));
    }

    @Test
    public void createStoresPasswordIpRolesAndGroups() throws Exception
    {
        standardData();
        act("authGroupAction", "onCreateSave", "unitId=0001", "groupName=乙", "groupStatus=1");
        String second = "00010000000000000000000000000002";
        WebWorkAction action = act("authUserAction", "onCreateSave", "userId=u2", "userName=李四", "userPassword=pw",
                "userIp=10.0.0.1", "roleId=r1", "userGroup=" + GROUP, "userSubGroup=" + GROUP, "userSubGroup=" + second);
        assertEquals(Arrays.asList("添加用户“u2(李四)”"), action.getLogs());
        DataObject stored = user("u2");
        assertEquals(SecretUtils.md5("pw"), stored.getString("userPassword"));
        assertEquals(Long.valueOf(167772161L), stored.getLong("userIp"));
        assertEquals("r1", context.getBean(AuthUserService.class).findRolesByUserId("u2").get(0).getString("roleId"));
        assertEquals(Arrays.asList(GROUP), groups("u2", 0));
        assertEquals(Arrays.asList(second), groups("u2", 1));
        assertEquals("李四", dictionary("DIC_USERS").get("u2").getLabel());

        // A duplicate ID yields a form error and leaves the stored user as it was.
        HostMain.Outcome again = run("authUserAction", "onCreateSave", "userId=u2", "userName=重复", "userPassword=x");
        assertEquals("用户ID已经存在", again.action.getErrors().get("error"));
        assertEquals("李四", user("u2").getString("userName"));
    }

    @Test
    public void modifyFormShowsPasswordRolesAndGroups() throws Exception
    {
        standardData();
        // Gives u1 the sub-group g2 before the edit form is read.
        act("authUserAction", "onModifySave", "userId=u1", "userName=张三", "roleId=r1", "userGroup=" + GROUP,
                "userSubGroup=g2");
        HostMain.Outcome form = run("authUserAction", "onModifyInit", "userId=u1");
        // Both password fields show the stored hash between <MD5> markers, never the plain text.
        String wrapped = "<MD5>" + SecretUtils.md5("secret") + "<MD5>";
        assertEquals(wrapped, form.action.getValues().getStringValue("userPassword"));
        assertEquals(wrapped, form.action.getValues().getStringValue("userRepassword"));
        assertArrayEquals(new String[] {"r1"}, form.action.getValues().getStringArrayValue("roleId"));
        assertEquals(GROUP, form.action.getValues().getStringValue("userGroup"));
        assertArrayEquals(new String[] {"g2"}, form.action.getValues().getStringArrayValue("userSubGroup"));
        assertNotNull(form.request.getAttribute("AUTH_USER_GROUPS"));
        // An unknown ID sends the caller back to "query", and a missing ID gives a message
        // instead.
        assertEquals("query", run("authUserAction", "onModifyInit", "userId=nope").returned);
        assertEquals("未指定要修改的用户", act("authUserAction", "onModifyInit").getMessages().get(0));
    }

    @Test
    public void modifySavesPasswordRolesAndGroups() throws Exception
    {
        standardData();
        act("authRoleAction", "onCreateSave", "roleId=r2", "roleName=二");
        // A wrapped password is stored as the text inside the markers, without hashing it again.
        // Roles and the default group are replaced, and sub-groups that are not sent are removed.
        act("authUserAction", "onModifySave", "userId=u1", "userPassword=<MD5>abc<MD5>", "roleId=r2", "userGroup=g9");
        assertEquals("abc", user("u1").getString("userPassword"));
        assertEquals("r2", context.getBean(AuthUserService.class).findRolesByUserId("u1").get(0).getString("roleId"));
        assertEquals(1, context.getBean(AuthUserService.class).findRolesByUserId("u1").size());
        assertEquals(Arrays.asList("g9"), groups("u1", 0));
        assertTrue(groups("u1", 1).isEmpty());

        // A plain password is hashed before it is stored. A save with no userPassword, or with an
        // empty one, keeps the existing hash.
        act("authUserAction", "onModifySave", "userId=u1", "userPassword=new", "userName=王五");
        assertEquals(SecretUtils.md5("new"), user("u1").getString("userPassword"));
        assertEquals("王五", dictionary("DIC_USERS").get("u1").getLabel());
        WebWorkAction action = act("authUserAction", "onModifySave", "userId=u1", "userName=王六");
        assertEquals(Arrays.asList("修改用户“u1(王六)”"), action.getLogs());
        assertEquals(SecretUtils.md5("new"), user("u1").getString("userPassword"));
        act("authUserAction", "onModifySave", "userId=u1", "userPassword=");
        assertEquals(SecretUtils.md5("new"), user("u1").getString("userPassword"));
    }

    @Test
    public void deleteAnotherUserButNotItself() throws Exception
    {
        standardData();
        // "--login=u1" makes u1 the current user, so deleting u1 is refused. Without that
        // argument, the user, its cache entry, its group links and its roles are all removed.
        assertEquals(Arrays.asList("不能删除当前用户"), act("authUserAction", "onDelete", "userId=u1", "--login=u1").getMessages());
        assertNotNull(user("u1"));
        assertEquals("未指定要删除的用户ID", act("authUserAction", "onDelete").getMessages().get(0));

        assertEquals(Arrays.asList("删除用户“u1”"), act("authUserAction", "onDelete", "userId=u1").getLogs());
        assertNull(user("u1"));
        assertNull(dictionary("DIC_USERS").get("u1"));
        assertTrue(groups("u1", 0).isEmpty());
        assertEquals(0, context.getBean(AuthUserService.class).findRolesByUserId("u1").size());
    }

    @Test
    public void batchDeleteCheckedOrByQuery() throws Exception
    {
        createUsers();
        assertEquals("未指定要删除的用户ID", act("authUserAction", "onBatchDelete").getMessages().get(0));
        // Without checkAll, the checked IDs decide what is deleted: a goes even though it is in
        // 0001, not in the unitId 0002 also sent.
        act("authUserAction", "onBatchDelete", "checkItem=a", "checkItem=b", "unitId=0002");
        assertNull(user("a"));
        assertNull(user("b"));
        assertNotNull(user("c"));

        act("authUserAction", "onCreateSave", "userId=d", "userName=李四", "userPassword=p", "unitId=0001");
        // With checkAll=1, the query filter decides instead: c in 0002 is deleted, while the
        // checked d stays and is the only cached user left.
        act("authUserAction", "onBatchDelete", "checkAll=1", "checkItem=d", "unitId=0002");
        assertNull(user("c"));
        assertNotNull(user("d"));
        assertEquals(1, dictionary("DIC_USERS").size());
    }

    @Test
    public void batchStopAndStart() throws Exception
    {
        createUsers();
        // c was never stopped and never had a status set, yet it already reads 0.
        assertEquals("success", run("authUserAction", "onAction", "action=stop", "checkItem=a", "checkItem=b").returned);
        assertEquals(0, user("a").getInt("userStatus"));
        assertEquals(0, dictionary("DIC_USERS").get("b").getFlag());
        assertEquals(0, user("c").getInt("userStatus"));

        // checkAll with the name filter 张 starts a and b but not c.
        act("authUserAction", "onAction", "action=start", "checkAll=1", "userName=张");
        assertEquals(1, user("a").getInt("userStatus"));
        assertEquals(1, user("b").getInt("userStatus"));
        assertEquals(0, user("c").getInt("userStatus"));
        assertEquals("未选择要启用的用户", act("authUserAction", "onAction", "action=start").getMessages().get(0));
        // An unknown action value throws UnknownRequestException and changes nothing, so a still
        // exists.
        try
        {
            act("authUserAction", "onAction", "action=remove", "checkItem=a");
            org.junit.Assert.fail();
        }
        catch (UnknownRequestException e)
        {
            assertNotNull(user("a"));
        }
    }

    @Test
    public void authorizeShowsAndSavesRoles() throws Exception
    {
        standardData();
        act("authRoleAction", "onCreateSave", "roleId=r2", "roleName=二", "roleStatus=1");
        // The authorization view preselects the role u1 holds and lists both roles.
        HostMain.Outcome shown = run("authUserAction", "auth", "userId=u1");
        assertArrayEquals(new String[] {"r1"}, shown.action.getValues().getStringArrayValue("roleId"));
        assertEquals(2, ((Dictionary) shown.request.getAttribute("AUTH_USER_ROLES")).size());

        // Saving replaces the held roles with r2 alone and reports success.
        WebWorkAction saved = act("authUserAction", "auth", "userId=u1", "method=save", "roleId=r2", "userName=张三");
        assertEquals(Arrays.asList("授权成功"), saved.getMessages());
        assertEquals(1, context.getBean(AuthUserService.class).findRolesByUserId("u1").size());
        assertEquals("r2", context.getBean(AuthUserService.class).findRolesByUserId("u1").get(0).getString("roleId"));
        assertEquals("query", run("authUserAction", "auth", "userId=nope").returned);
    }

    @Test
    public void userIdCheck() throws Exception
    {
        standardData();
        // The body is "false" when the ID is already taken and "true" when it is free.
        assertEquals("false", act("authUserAction", "userIdCheck", "userId=u1").getBody());
        assertEquals("true", act("authUserAction", "userIdCheck", "userId=u9").getBody());
    }
}
