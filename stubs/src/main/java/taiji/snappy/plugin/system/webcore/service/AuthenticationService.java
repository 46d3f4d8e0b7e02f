/*
 * Stand-in for the host framework's interface taiji.snappy.plugin.system.webcore.service.AuthenticationService:
 * the login and lookup service that the host calls and an auth plug-in provides.
 */
package taiji.snappy.plugin.system.webcore.service;

import java.util.List;
import java.util.Properties;

import taiji.snappy.webcore.model.LoginResult;
import taiji.snappy.webcore.model.auth.Group;
import taiji.snappy.webcore.model.auth.Role;
import taiji.snappy.webcore.model.auth.Unit;
import taiji.snappy.webcore.model.auth.User;

public interface AuthenticationService {

    LoginResult login(String idNumber, Properties properties) throws Exception;

    LoginResult login(String userId, String password, Properties properties) throws Exception;

    LoginResult login(String roleId, String userId, String userName) throws Exception;

    void logout(String user) throws Exception;

    String modifyPassword(String userId, String oldPassword, String newPassword) throws Exception;

    List<User> getUsers() throws Exception;

    User getUserById(String userId) throws Exception;

    List<User> getUsersByRoleId(String roleId) throws Exception;

    List<User> getUsersByRoleIds(String[] roleIds) throws Exception;

    List<User> getUsersByGroupId(String groupId) throws Exception;

    List<User> getUsersByGroupIds(String[] groupIds) throws Exception;

    List<User> getUsersByUnitId(String unitId) throws Exception;

    List<Role> getRoles() throws Exception;

    List<Group> getGroups() throws Exception;

    Group getGroupById(String groupId) throws Exception;

    List<Group> getGroupsByUnitId(String unitId) throws Exception;

    List<Unit> getUnits() throws Exception;

    Unit getUnitById(String unitId) throws Exception;

    Unit getParentUnitById(String unitId) throws Exception;

    List<Unit> getChildUnitsById(String parentUnitId) throws Exception;

    void updateUserTheme(String userId, String theme) throws Exception;
}
