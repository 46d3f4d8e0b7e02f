/*
 * Manages user accounts through named statements of the "authdb" namespace: paged lookup,
 * creation, update, deletion and status changes, together with each user's role and group link
 * rows. On update, the role and group links are not merged but deleted by user id and recreated
 * from the submitted "roleId", "userGroup" and "userSubGroup" values. Each method that changes
 * users ends with loadUsers, which rebuilds the DIC_USERS dictionary from the whole user table and
 * swaps it into DictionaryPool. updateUserAuth skips that reload because it only rewrites role
 * links, which the dictionary does not hold.
 */
package taiji.snappy.plugin.auth.service.impl;

import java.util.ArrayList;
import java.util.List;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.plugin.auth.service.AuthUserService;
import taiji.snappy.toolkit.common.IPUtils;
import taiji.snappy.toolkit.common.SecretUtils;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.exception.NoRecordFoundException;
import taiji.snappy.webcore.service.SnappydbServiceTemplate;

public class AuthUserServiceImpl extends SnappydbServiceTemplate implements AuthUserService {

    public AuthUserServiceImpl() {
    }

    //分页获取用户
    @Override
    public WebPagination query(PageValues values, int currentPage, int pageSize) throws Exception {
        DataObject dataValue = new DataObject(values.getValues());
        // Filtering and paging are left to the inherited executeQuery; the page values are passed
        // through unchanged as query parameters.
        return this.executeQuery("authdb.authUser.query", dataValue, currentPage, pageSize);
    }

    @Override
    public boolean createUser(PageValues values) throws Exception {
        // The new user row is copied from every submitted value, so fields such as userPassword
        // and userIp are overwritten below before the insert.
        DataObject authUser = new DataObject(values.getValues());

        //判断用户是否已经存在
        DataObject existingUser = this.findById("authdb.authUser", values.getStringValue("userId"));
        //用户存在
        if (null != existingUser) {
            // A duplicate userId is reported by the false return rather than an exception, and
            // nothing is written or reloaded in that case.
            return false;
        }
        //否则不存在
        //加密密码
        authUser.setValue("userPassword", SecretUtils.md5(values.getStringValue("userPassword")));
        //ip装换
        if (values.getStringValue("userIp") != null && !"".equals(values.getStringValue("userIp"))) {
            // A blank or missing IP is left as submitted; only a non-empty string is converted to
            // a long before storage.
            authUser.setValue("userIp", IPUtils.ipToLong(values.getStringValue("userIp")));
        }
        //创建用户
        this.create("authdb.authUser", authUser);

        //保存授权信息
        DataObject authUserRole = null;
        // A missing "roleId" array yields null, and the loop guard then creates no role links.
        String[] roleIds = values.getStringArrayValue("roleId");
        for (int i = 0; roleIds != null && i < roleIds.length; i++) {
            //实例化每条授权信息对象
            authUserRole = new DataObject();
            authUserRole.setValue("userId", values.getStringValue("userId"));
            authUserRole.setValue("roleId", roleIds[i]);
            //保存到表
            this.create("authdb.authUserRole", authUserRole);
        }

        //保存用户关联的组
        //默认组和次级组
        DataObject authUserGroup = new DataObject();
        // The default group is always written with groupType 0, even when "userGroup" is absent.
        String groupId = values.getStringValue("userGroup");
        authUserGroup.setValue("userId", values.getStringValue("userId"));
        authUserGroup.setValue("groupId", groupId);
        authUserGroup.setValue("groupType", 0);
        this.create("authdb.authUserGroup", authUserGroup);

        String[] groupIds = values.getStringArrayValue("userSubGroup");
        for (int i = 0; groupIds != null && i < groupIds.length; i++) {
            // A sub group equal to the default group is skipped so the same group is not linked
            // twice; when no default group was given, every sub group is skipped. For example,
            // userGroup "g1" with sub groups {"g1","g2"} stores g1 as type 0 and only g2 as type
            // 1.
            if (groupId == null || groupId.equals(groupIds[i])) {
                continue;
            }
            authUserGroup = new DataObject();
            authUserGroup.setValue("userId", values.getStringValue("userId"));
            authUserGroup.setValue("groupId", groupIds[i]);
            authUserGroup.setValue("groupType", 1);
            this.create("authdb.authUserGroup", authUserGroup);
        }

        //从新加载用户信息
        this.loadUsers();
        // The reload runs before returning true, so the dictionary already contains the new user
        // when the caller continues.
        return true;
    }

    //更新用户信息
    @Override
    public void updateUser(PageValues values) throws Exception {
        String userId = values.getStringValue("userId");
        DataObject authUser = this.findUserById(userId);
        //用户不存在
        if (null == authUser) {
            //异常
            throw new NoRecordFoundException("要修改的用户已经不存在");
        }

        //更新用户信息，并保存
        String storedPassword = authUser.getString("userPassword");
        // toBean overwrites the loaded row with the form values, which can replace the stored
        // password with a blank one; that is why the stored value was read first.
        values.toBean(authUser);
        String userPassword = values.getStringValue("userPassword");
        //密码不为空时更新密码，为空时保留原密码
        if (null != userPassword && !"".equals(userPassword)) {
            //密码为MD5后的串
            if (userPassword.startsWith("<MD5>") && userPassword.endsWith("<MD5>")) {
                // A value wrapped in "<MD5>" markers is stored without hashing after the
                // five-character marker is removed from each end, e.g. "<MD5>abc<MD5>" (length 13)
                // becomes substring(5, 8) = "abc".
                authUser.setValue("userPassword", userPassword.substring(5, userPassword.length() - 5));
                //明文密码加密后入库
            } else {
                authUser.setValue("userPassword", SecretUtils.md5(userPassword));
            }
        } else {
            // A blank password field keeps the stored value instead of clearing the password.
            authUser.setValue("userPassword", storedPassword);
        }
        if (values.getStringValue("userIp") != null && !"".equals(values.getStringValue("userIp"))) {
            authUser.setValue("userIp", IPUtils.ipToLong(values.getStringValue("userIp")));
        }
        this.update("authdb.authUser", authUser);

        //更新授权信息
        this.execute("authdb.authUserRole.deleteByUserId", authUser);
        // The user's role links were deleted just above, so an absent "roleId" leaves the user
        // with no roles.
        DataObject authUserRole = null;
        String[] roleIds = values.getStringArrayValue("roleId");
        //遍历角色集合
        for (int i = 0; roleIds != null && i < roleIds.length; i++) {
            authUserRole = new DataObject();
            authUserRole.setValue("userId", values.getStringValue("userId"));
            authUserRole.setValue("roleId", roleIds[i]);
            //创建授权信息
            this.create("authdb.authUserRole", authUserRole);
        }

        //更新用户关联的组信息
        //删除组信息
        this.execute("authdb.authUserGroup.deleteByUserId", authUser);

        //默认组和次级组
        DataObject authUserGroup = new DataObject();
        String groupId = values.getStringValue("userGroup");
        authUserGroup.setValue("userId", values.getStringValue("userId"));
        authUserGroup.setValue("groupId", groupId);
        authUserGroup.setValue("groupType", 0);
        this.create("authdb.authUserGroup", authUserGroup);

        String[] groupIds = values.getStringArrayValue("userSubGroup");
        //遍历组集合
        for (int i = 0; groupIds != null && i < groupIds.length; i++) {
            if (groupId == null || groupId.equals(groupIds[i])) {
                continue;
            }
            authUserGroup = new DataObject();
            authUserGroup.setValue("userId", values.getStringValue("userId"));
            authUserGroup.setValue("groupId", groupIds[i]);
            authUserGroup.setValue("groupType", 1);
            this.create("authdb.authUserGroup", authUserGroup);
        }

        // The dictionary is rebuilt because this update may change the user's name or status.
        this.loadUsers();
    }

    @Override
    public void updateUserAuth(PageValues values) throws Exception {
        String userId = values.getStringValue("userId");
        DataObject authUser = this.findUserById(userId);
        //用户不存在
        if (null == authUser) {
            //异常
            throw new NoRecordFoundException("要授权的用户已经不存在");
        }

        //更新授权信息
        this.execute("authdb.authUserRole.deleteByUserId", authUser);
        // Unlike updateUser, the role rows here take userId from the lookup key read above, and
        // the user row and group links are left unchanged.
        DataObject authUserRole = null;
        String[] roleIds = values.getStringArrayValue("roleId");
        for (int i = 0; roleIds != null && i < roleIds.length; i++) {
            authUserRole = new DataObject();
            authUserRole.setValue("userId", userId);
            authUserRole.setValue("roleId", roleIds[i]);
            this.create("authdb.authUserRole", authUserRole);
        }
    }

    //根据用户id集合删除用户
    @Override
    public void deleteUserById(String[] userIds) throws Exception {
        // A null or empty array returns without deleting or reloading anything.
        if (null == userIds || userIds.length <= 0)
            return;
        List<DataObject> values = new ArrayList<DataObject>();
        for (int i = 0; i < userIds.length; i++) {
            DataObject dataValue = new DataObject();
            dataValue.setValue("userId", userIds[i]);
            values.add(dataValue);
        }
        //关联的表级信息一块删除
        this.execute("authdb.authUserRole.deleteByUserId", values);
        // Role and group links are deleted before the user rows, so no link row is left pointing
        // at a removed user.
        this.execute("authdb.authUserGroup.deleteByUserId", values);
        //删除用户
        this.delete("authdb.authUser", userIds);
        // The reload drops the deleted users from DIC_USERS.
        this.loadUsers();
    }

    @Override
    //单个删除
    public void deleteUserById(String userId) throws Exception {
        // The single id is wrapped in a one-element array so it goes through the same delete order
        // and reload.
        String[] userIds = new String[] {userId};
        this.deleteUserById(userIds);
    }

    //批量删除
    @Override
    public void deleteUserByQuery(PageValues values) throws Exception {
        DataObject dataValue = new DataObject();
        values.toBean(dataValue);
        // The three statements share one parameter object built from the query values; role and
        // group rows are removed before the matching users, in the same order as deleteUserById.
        this.execute("authdb.authUser.deleteRoleByQuery", dataValue);
        this.execute("authdb.authUser.deleteGroupByQuery", dataValue);
        this.execute("authdb.authUser.deleteUserByQuery", dataValue);
        this.loadUsers();
    }

    //根据id获取用户信息
    @Override
    public DataObject findUserById(String userId) throws Exception {
        return this.findById("authdb.authUser", userId);
    }

    //根据用户id集合修改用户状态
    @Override
    public void updateUserStatusByIds(String[] userIds, int status) throws Exception {
        // Only null returns early; an empty array still runs the statement with an empty list and
        // reloads the dictionary.
        if (null == userIds)
            return;
        List<DataObject> values = new ArrayList<DataObject>();

        //遍历id集合
        for (int i = 0; i < userIds.length; i++) {
            DataObject dataValue = new DataObject();
            dataValue.setValue("userId", userIds[i]);
            dataValue.setValue("userStatus", status);
            values.add(dataValue);
        }

        //修改
        this.execute("authdb.authUser.updateUserStatusById", values);
        this.loadUsers();
    }

    //批量修改
    @Override
    public void updateUserStatusByQuery(PageValues values, int status) throws Exception {
        DataObject dataValue = new DataObject();
        values.toBean(dataValue);
        // The status is added after toBean so that a submitted "userStatus" value cannot replace
        // the status argument.
        dataValue.setValue("userStatus", status);
        this.execute("authdb.authUser.updateUserStatusByQuery", dataValue);
        this.loadUsers();
    }

    @Override
    public void loadUsers() throws Exception {
        Result result = this.findAll("authdb.authUser");
        Dictionary newDictionary = new Dictionary();
        //操作用户缓存
        for (int i = 0; result != null && i < result.size(); i++) {
            // Users of every status are loaded; the status only decides how each entry is added to
            // the dictionary.
            DataObject dataValue = result.get(i);
            String userId = dataValue.getString("userId");
            String userName = dataValue.getString("userName");
            int userStatus = dataValue.getInt("userStatus");

            //不失效状态下添加用户到字典
            if (userStatus == 1) {
                newDictionary.add(userId, userName);
                //失效状态下
            } else {
                // Users whose status is anything other than 1 are still added, but with an extra
                // argument of 0.
                newDictionary.add(userId, userName, 0);
            }
        }
        //获取字典缓存中保存的用户信息，并置空
        Dictionary dictionary = DictionaryPool.getDictionary("DIC_USERS");
        //字典中保存当前用户数据
        DictionaryPool.putDictionary("DIC_USERS", newDictionary);
        // The old dictionary is cleared only after the new one is in the pool, so DIC_USERS is
        // never missing from the pool while the reload runs.
        if (dictionary != null) {
            dictionary.clear();
        }
    }

    //根据用户ID获取授权角色信息
    @Override
    public Result findRolesByUserId(String userId) {
        // The parameter object holds only userId, which is the key the findByUserId statement
        // filters on.
        DataObject dataValue = new DataObject("userId", userId);
        //获取角色信息
        return this.executeQuery("authdb.authUserRole.findByUserId", dataValue);
    }

    //根据用户id获取分组信息
    @Override
    public Result findGroupsByUserId(String userId) {
        // Rows from this query include both the default group (groupType 0) and the sub groups
        // (groupType 1) written by createUser and updateUser.
        DataObject dataValue = new DataObject("userId", userId);
        //获取分组信息
        return this.executeQuery("authdb.authUserGroup.findByUserId", dataValue);
    }
}
