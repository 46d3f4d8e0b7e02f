package taiji.snappy.plugin.auth;

/**
 * 鉴权插件的常量定义
 * 
 */
public class AuthConstants
{
    /** 客户端MAC地址检查参数 */
    public static final String AUTH_CLIENT_MAC_CHECK = "snappy.plugin.auth.client.mac.check";

    /** 客户端IP地址检查参数 */
    public static final String AUTH_CLIENT_IP_CHECK = "snappy.plugin.auth.client.ip.check";

    /** 允许用户或单位拥有多个角色的参数 */
    public static final String AUTH_USER_MULTI_ROLE = "snappy.plugin.auth.user.multi.role";

    /** 允许用户或单位拥有多个用户组的参数 */
    public static final String AUTH_USER_MULTI_GROUP = "snappy.plugin.auth.user.multi.group";

    /** 单位编号相关参数 */
    public static final String AUTH_USER_UNIT_CODE = "snappy.plugin.auth.user.unit.code";

    /** 不检查: 0 */
    public static final int NOT_CHECK = 0;

    /** 由用户自已设置是否检查: 1 */
    public static final int CHECK_BY_USER_SETTING = 1;

    /** 检查:2 */
    public static final int CHECK = 2;

}
