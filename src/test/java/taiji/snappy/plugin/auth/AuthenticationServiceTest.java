package taiji.snappy.plugin.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Properties;

import org.junit.Test;

import taiji.snappy.plugin.system.webcore.service.AuthenticationService;
import taiji.snappy.toolkit.common.SecretUtils;
import taiji.snappy.webcore.model.LoginInfo;
import taiji.snappy.webcore.model.LoginResult;
import taiji.snappy.webcore.model.auth.Group;
import taiji.snappy.webcore.model.auth.Role;
import taiji.snappy.webcore.model.auth.Unit;
import taiji.snappy.webcore.model.auth.User;

/** The login service that the host calls: logins, refusals, password, theme and lookups. */
public class AuthenticationServiceTest extends AuthTestBase
{
    private String refusal(String... words) throws Exception
    {
        return ((LoginResult) call(words)).getMessage();
    }

    @Test
    public void loginGivesFunctionsRolesGroupsAndCounts() throws Exception
    {
        standardData();
        act("authUnitAction", "onModifySave", "unitId=0001", "unitCode=HQ");
        call("login", "u1", "secret");
        LoginInfo info = ((LoginResult) call("login", "u1", "secret", "--ip=10.0.0.2")).getLoginInfo();
        assertEquals("u1", info.getId());
        assertEquals(java.util.Arrays.asList("f1", "f2"), info.getFunctions());
        assertArrayEquals(new String[] {"r1"}, info.getRoles());
        assertArrayEquals(new String[] {GROUP}, info.getGroups());
        assertEquals("HQ", info.getAttribute("unitCode"));
        assertEquals("default", info.getTheme());
        assertEquals(2, info.getLoginTimes());
        assertEquals(2, user("u1").getInt("userLoginTimes"));
        assertEquals("10.0.0.2", ((User) call("getUserById", "u1")).getLoginIp());

        act("authRoleAction", "onModifySave", "roleId=r1", "roleStatus=0", "functionIds=f1");
        assertEquals(0, ((LoginResult) call("login", "u1", "secret")).getLoginInfo().getFunctions().size());
    }

    @Test
    public void loginRefusals() throws Exception
    {
        standardData();
        assertEquals("用户不存在!", refusal("login", "nobody", "secret"));
        assertEquals("使用了错误的登录密码!", refusal("login", "u1", "wrong"));
        act("authUserAction", "onModifySave", "userId=u1", "userValiddate=2999-01-01");
        assertEquals("你的帐号尚未启用，无法登录!", refusal("login", "u1", "secret"));
        act("authUserAction", "onModifySave", "userId=u1", "userValiddate=", "userExpiredate=2000-01-01");
        assertEquals("你的帐号已经过期，无法登录!", refusal("login", "u1", "secret"));
        act("authUserAction", "onModifySave", "userId=u1", "userExpiredate=", "userStatus=0");
        assertEquals("你的帐号已经被停用，无法登录!", refusal("login", "u1", "secret"));
        assertEquals("你的帐号已经被停用，无法登录!", refusal("login", "110101199001011234"));
        act("authUserAction", "onModifySave", "userId=u1", "userStatus=1");

        System.setProperty(AuthConstants.AUTH_CLIENT_IP_CHECK, "2");
        assertEquals("你不能从非信任IP访问系统", refusal("login", "u1", "secret"));
        assertEquals("你不能从非信任IP访问系统", refusal("login", "110101199001011234"));
        act("authUserAction", "onModifySave", "userId=u1", "userIp=10.0.0.1");
        assertEquals("你不能从非信任IP访问系统", refusal("login", "u1", "secret"));
        assertNull(refusal("login", "u1", "secret", "--ip=10.0.0.1"));
        System.clearProperty(AuthConstants.AUTH_CLIENT_IP_CHECK);

        System.setProperty(AuthConstants.AUTH_CLIENT_MAC_CHECK, "2");
        assertEquals("用户未设置MAC地址", refusal("login", "u1", "secret", "mac=AA:BB"));
        act("authUserAction", "onModifySave", "userId=u1", "userMac=AA-BB-CC");
        assertEquals("没有获取到客户端MAC地址", refusal("login", "u1", "secret"));
        assertEquals("你不能从非信任MAC地址访问系统", refusal("login", "u1", "secret", "mac=AA:BB:DD"));
        assertNull(refusal("login", "u1", "secret", "mac=AA:BB:CC"));

        taiji.snappy.web.action.ActionLocal.setRequest(new org.springframework.mock.web.MockHttpServletRequest());
        LoginResult noPassword = context.getBean(AuthenticationService.class).login("u1", null, properties("mac", "AA:BB:CC"));
        assertEquals("u1", noPassword.getLoginInfo().getId());
    }

    private static Properties properties(String name, String value)
    {
        Properties properties = new Properties();
        properties.setProperty(name, value);
        return properties;
    }

    @Test
    public void loginByIdNumberAndAsRole() throws Exception
    {
        standardData();
        assertEquals("u1", ((LoginResult) call("login", "110101199001011234")).getLoginInfo().getId());
        assertEquals("用户不存在!", refusal("login", "999"));

        LoginInfo asRole = ((LoginResult) call("login", "r1", "u9", "访客")).getLoginInfo();
        assertEquals("u9", asRole.getId());
        assertEquals(java.util.Arrays.asList("f1", "f2"), asRole.getFunctions());
        assertArrayEquals(new String[] {"r1"}, asRole.getRoles());
        assertEquals("没有使用系统的权限!", refusal("login", "r9", "u9", "访客"));
    }

    @Test
    public void modifyPasswordAndTheme() throws Exception
    {
        standardData();
        assertEquals("要修改的用户不存在!", call("modifyPassword", "nobody", "a", "b"));
        assertEquals("你输入的原密码不正确!", call("modifyPassword", "u1", "wrong", "new"));
        assertNull(call("modifyPassword", "u1", "secret", "new"));
        assertEquals(SecretUtils.md5("new"), user("u1").getString("userPassword"));

        call("updateUserTheme", "u1", "blue");
        assertEquals("blue", ((LoginResult) call("login", "u1", "new")).getLoginInfo().getTheme());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lookUpUsers() throws Exception
    {
        standardData();
        act("authUserAction", "onCreateSave", "userId=u2", "userName=李四", "userPassword=p", "unitId=0001",
                "roleId=r1", "userGroup=g2", "userStatus=0");
        act("authUserAction", "onCreateSave", "userId=u3", "userName=王五", "userPassword=p", "roleId=r2",
                "userGroup=g2", "userStatus=1");
        assertEquals(3, ((List<User>) call("getUsers")).size());
        User user = (User) call("getUserById", "u1");
        assertEquals("110101199001011234", user.getIdcard());
        assertArrayEquals(new String[] {GROUP}, user.getGroups());
        assertNull(call("getUserById", " "));

        List<User> byRole = (List<User>) call("getUsersByRoleId", "r1");
        assertEquals(1, byRole.size());
        assertEquals(2, ((List<User>) call("getUsersByRoleIds", "r1,r2")).size());
        assertEquals("u3", ((List<User>) call("getUsersByGroupId", "g2")).get(0).getUserId());
        assertEquals(2, ((List<User>) call("getUsersByGroupIds", GROUP + ",g2")).size());
        List<User> byUnit = (List<User>) call("getUsersByUnitId", "0001");
        assertEquals(1, byUnit.size());
        assertEquals("110101199001011234", byUnit.get(0).getIdcard());
        assertArrayEquals(new String[] {"r1"}, byUnit.get(0).getRoles());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lookUpRolesGroupsAndUnits() throws Exception
    {
        standardData();
        act("authUnitAction", "onCreateSave", "unitName=分部", "parentUnitId=0001");
        act("authRoleAction", "onCreateSave", "roleId=r2", "roleName=系统", "roleLevel=2");
        List<Role> roles = (List<Role>) call("getRoles");
        assertEquals("r2", roles.get(1).getId());
        assertEquals(2, roles.get(1).getLevel());
        assertEquals(1, roles.get(0).getLevel());

        assertEquals(GROUP, ((List<Group>) call("getGroups")).get(0).getId());
        assertEquals("管理组", ((Group) call("getGroupById", GROUP)).getName());
        assertNull(call("getGroupById", "g9"));
        assertEquals(1, ((List<Group>) call("getGroupsByUnitId", "0001")).size());
        assertNull(call("getGroupsByUnitId", "00010001"));

        List<Unit> units = (List<Unit>) call("getUnits");
        assertEquals(2, units.size());
        assertEquals("总部", units.get(1).getParentUnitName());
        assertEquals("0001", ((Unit) call("getUnitById", "0001")).getId());
        assertNull(call("getUnitById", "0009"));
        assertEquals("0001", ((Unit) call("getParentUnitById", "00010001")).getId());
        assertNull(call("getParentUnitById", "0001"));
        Unit child = ((List<Unit>) call("getChildUnitsById", "0001")).get(0);
        assertEquals("00010001", child.getId());
        assertEquals("0001", child.getParentUnitId());
    }
}
