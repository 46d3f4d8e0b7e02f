package taiji.snappy.plugin.auth;

import org.junit.After;
import org.junit.Before;
import org.springframework.context.ApplicationContext;

import taiji.snappy.db.DataObject;
import taiji.snappy.host.HostMain;
import taiji.snappy.plugin.auth.service.AuthUserService;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.service.WebWorkAction;

/**
 * Boots the plug-in as the host example does, on a new in-memory database for each test, and runs
 * requests as they are typed on the host's command line.
 */
public abstract class AuthTestBase
{
    /** The group that the first group of unit 0001 gets. */
    protected static final String GROUP = "00010000000000000000000000000001";

    private static int databases = 0;

    protected String dbUrl;

    protected ApplicationContext context;

    @Before
    public void boot() throws Exception
    {
        dbUrl = "jdbc:h2:mem:auth" + (++databases) + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";
        context = HostMain.start(dbUrl);
    }

    @After
    public void clearSettings()
    {
        for (String name : new String[] {AuthConstants.AUTH_CLIENT_IP_CHECK, AuthConstants.AUTH_CLIENT_MAC_CHECK,
                AuthConstants.AUTH_USER_MULTI_ROLE, AuthConstants.AUTH_USER_MULTI_GROUP, AuthConstants.AUTH_USER_UNIT_CODE})
        {
            System.clearProperty(name);
        }
    }

    protected HostMain.Outcome run(String... args) throws Exception
    {
        return HostMain.run(context, args);
    }

    /** Runs an action's method and gives the action back. */
    protected WebWorkAction act(String... args) throws Exception
    {
        return run(args).action;
    }

    /** Calls the login service with the typed words. */
    protected Object call(String... words) throws Exception
    {
        String[] args = new String[words.length + 1];
        args[0] = "authenticationService";
        System.arraycopy(words, 0, args, 1, words.length);
        return run(args).returned;
    }

    protected Dictionary dictionary(String name)
    {
        return DictionaryPool.getDictionary(name);
    }

    protected DataObject user(String userId) throws Exception
    {
        return context.getBean(AuthUserService.class).findUserById(userId);
    }

    /** Unit 0001 with group GROUP, role r1 with functions f1 and f2, and user u1 (password secret) holding both. */
    protected void standardData() throws Exception
    {
        act("authUnitAction", "onCreateSave", "unitName=总部");
        act("authGroupAction", "onCreateSave", "unitId=0001", "groupName=管理组", "groupStatus=1");
        act("authRoleAction", "onCreateSave", "roleId=r1", "roleName=管理员", "roleStatus=1", "roleLevel=1",
                "functionIds=f1", "functionIds=f2");
        act("authUserAction", "onCreateSave", "userId=u1", "userName=张三", "userPassword=secret", "unitId=0001",
                "roleId=r1", "userGroup=" + GROUP, "userStatus=1", "userIdcard=110101199001011234");
    }
}
