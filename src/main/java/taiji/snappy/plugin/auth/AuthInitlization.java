/*
 * Loads users, cascaded units, unit groups, unit users and groups into the memory of the injected
 * services when init is called at system start. The three services must be set through the setters
 * before init runs, because init calls straight into them. Init makes its calls in a fixed
 * sequence: the user load first, then the three unit loads, then the group load.
 */
package taiji.snappy.plugin.auth;

import taiji.snappy.plugin.auth.service.AuthGroupService;
import taiji.snappy.plugin.auth.service.AuthUnitService;
import taiji.snappy.plugin.auth.service.AuthUserService;
import taiji.snappy.webcore.IPluginInitlization;

/**
 * 鉴权插件的初始化类，用于在系统启动时将系统中的用户、单位、用户组等信息加载到service的内存中
 * 
 */
public class AuthInitlization implements IPluginInitlization
{

    /** 鉴权插件的初始化，用于在系统启动时将系统中的用户、单位、用户组等信息加载到service的内存中 */
    public void init() throws Exception
    {
        // Each load is a separate call, and any exception is passed up unchanged, so a failure in
        // one load skips every load after it.
        getAuthUserService().loadUsers();
        getAuthUnitService().loadCascadeUnits();
        getAuthUnitService().loadUnitGroups();
        getAuthUnitService().loadUnitUsers();
        getAuthGroupService().loadGroups();
    }

    /**
     * Stays null until the setter is called, and init uses all three services without a null
     * check.
     */
    private AuthUserService authUserService = null;

    private AuthUnitService authUnitService = null;

    private AuthGroupService authGroupService = null;

    public AuthUserService getAuthUserService()
    {
        return authUserService;
    }

    public void setAuthUserService(AuthUserService authUserService)
    {
        this.authUserService = authUserService;
    }

    public AuthGroupService getAuthGroupService()
    {
        return authGroupService;
    }

    public void setAuthGroupService(AuthGroupService authGroupService)
    {
        this.authGroupService = authGroupService;
    }

    public AuthUnitService getAuthUnitService()
    {
        return authUnitService;
    }

    public void setAuthUnitService(AuthUnitService authUnitService)
    {
        this.authUnitService = authUnitService;
    }
}
