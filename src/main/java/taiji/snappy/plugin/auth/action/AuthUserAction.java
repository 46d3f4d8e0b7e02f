/*
 * Handles the user-management pages: listing, creating, editing, deleting, enabling or disabling
 * users, and assigning their roles and groups. Each entry method reads the submitted form through
 * getValues(), calls the injected user, role and group services, and reports back through page
 * messages, errors and a log entry. The create, modify and authorization views also get role and
 * group dictionaries as request attributes. The create and modify views additionally call
 * initlizationUserInterface, which hides, removes or requires form rows according to configuration
 * and the logged-in user's level. The three service fields must be set through their setters
 * before any entry method runs.
 */
package taiji.snappy.plugin.auth.action;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.plugin.auth.AuthConstants;
import taiji.snappy.plugin.auth.service.AuthGroupService;
import taiji.snappy.plugin.auth.service.AuthRoleService;
import taiji.snappy.plugin.auth.service.AuthUserService;
import taiji.snappy.toolkit.common.DateUtils;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.WebCoreConfiguration;
import taiji.snappy.webcore.exception.UnknownRequestException;
import taiji.snappy.webcore.service.WebWorkAction;

/**
 * 用户Action。支持用户管理基本功能业务的Action实现
 */
public class AuthUserAction extends WebWorkAction {

	/**
	 * 查询过程
	 */
	@Override
	public WebPagination onQuery(int currentPage, int pageSize) throws Exception {
		// Overwrites any submitted userLevel with the logged-in user's level, so the query service
		// always receives the caller's level rather than a value from the form.
		getValues().setValue("userLevel", getLoginInfo().getLevel());
		return getAuthUserService().query(getValues(), currentPage, pageSize);
	}

	/**
	 * 添加用户页面初始化入口
	 * 
	 * @return 页面转向字符串，添加用户页面初始化不返回转向地址
	 * @throws Exception
	 *             添加用户页面初始化抛出异常
	 */
	public String onCreateInit() throws Exception {
		Date currentDate = new Date();

		getValues().setValue("userValiddate", currentDate);
		// Defaults the new user to being valid from now until five years later, for example from
		// the current day to the same day five years on.
		getValues().setValue("userExpiredate", DateUtils.addYear(currentDate, 5));

		// Adjusts the form rows before the dictionaries are attached, so the page reflects the
		// current configuration and login level.
		initlizationUserInterface();

		getRequest().setAttribute("AUTH_USER_ROLES", initlizationUserRoleDictionary());
		getRequest().setAttribute("AUTH_USER_GROUPS", initlizationUserGroupDictionary());

		return null;
	}

	/**
	 * 添加用户保存入口
	 * 
	 * @return 页面转向字符串，添加用户保存不返回转向地址
	 * @throws Exception
	 *             添加用户保存抛出异常
	 */
	public String onCreateSave() throws Exception {
		if (!getAuthUserService().createUser(getValues())) {
			// Rebuilds the create page so it can be shown again with the error. This also resets
			// the validity and expiry dates to fresh defaults, replacing whatever dates were
			// submitted.
			onCreateInit();
			getErrors().addError("error", "用户ID已经存在");
		} else {
			log("添加用户“" + getValues().getStringValue("userId") + "(" + getValues().getStringValue("userName") + ")”");
		}
		return null;
	}

	/**
	 * 修改用户页面初始化入口
	 * 
	 * @return 页面转向字符串，初始化成功时不返回转向地址，未指定用户或用户不存在时返回query
	 * @throws Exception
	 *             修改用户页面初始化抛出异常
	 */
	public String onModifyInit() throws Exception {
		String userId = getValues().getStringValue("userId", "");
		// An empty or missing userId skips the lookup and sends the caller back to the query page
		// with a message.
		if (userId.length() > 0) {
			DataObject user = getAuthUserService().findUserById(userId);
			if (user == null) {
				addMessage("ID为\"" + userId + "\"的用户不存在");
				return "query";
			}
			// The ID is the lookup key, so it is shown read-only while editing.
			getFunction().getElement("userId").setDisplayonly("true");
			if (user.getString("userPassword") != null && !"".equals(user.getString("userPassword"))) {
				// A non-empty stored password is wrapped in "<MD5>" markers and copied into both
				// password fields, so the form carries the stored value rather than a blank. Empty
				// or null passwords are left untouched.
				String userPassword = "<MD5>" + user.getString("userPassword") + "<MD5>";
				user.setValue("userPassword", userPassword);
				user.setValue("userRepassword", userPassword);
			}
			// The bean values are loaded first, and the role and group selections are then added
			// on top of them.
			getValues().setBeanValue(user);
			getValues().setValue("roleId", getUserRoles(userId));

			String[] groupIds = null;
			Result result = getAuthUserService().findGroupsByUserId(userId);
			while (result != null && result.hasNext()) {
				DataObject role = result.next();
				// Groups of type 0 fill the single userGroup field; if several such rows exist,
				// the last one read wins. Every other group is appended to the userSubGroup array,
				// which stays null when there are none.
				if (role.getInt("groupType") == 0) {
					getValues().setValue("userGroup", role.getString("groupId"));
				} else {
					groupIds = (String[]) ArrayUtils.add(groupIds, role.getString("groupId"));
				}
			}
			getValues().setValue("userSubGroup", groupIds);

			initlizationUserInterface();

			getRequest().setAttribute("AUTH_USER_ROLES", initlizationUserRoleDictionary());
			getRequest().setAttribute("AUTH_USER_GROUPS", initlizationUserGroupDictionary());

			return null;
		} else {
			addMessage("未指定要修改的用户");
			return "query";
		}
	}

	/**
	 * 修改用户保存入口
	 * 
	 * @return 页面转向字符串，修改用户保存不返回转向地址
	 * @throws Exception
	 *             修改用户保存抛出异常
	 */
	public String onModifySave() throws Exception {
		// No existence or duplicate check is made here; the service receives the submitted values
		// as they are.
		getAuthUserService().updateUser(getValues());
		log("修改用户“" + getValues().getStringValue("userId") + "(" + getValues().getStringValue("userName") + ")”");
		return null;
	}

	/**
	 * 设置用户界面
	 */
	private void initlizationUserInterface() {
		// Without a DIC_USER_TYPES dictionary in the pool there are no choices to offer, so the
		// user-type row is removed entirely.
		if (DictionaryPool.getDictionary("DIC_USER_TYPES") == null) {
			getFunction().removeArea("userTypeRow");
		}
		// Level 0 users never see the level row. Level 1 users get a copy of DIC_AUTH_LEVELS with
		// key "2" removed, set as a request attribute. The copy comes from cloneDictionary, so the
		// entry in the pooled dictionary is left in place.
		if (getLoginInfo().getLevel() == 0) {
			getFunction().getArea("userLevelRow").setDisplay("false");
		} else if (getLoginInfo().getLevel() == 1) {
			Dictionary dictionary = DictionaryPool.cloneDictionary("DIC_AUTH_LEVELS");
			dictionary.del("2");
			getRequest().setAttribute("DIC_AUTH_LEVELS", dictionary);
		}
		// A missing setting counts as "0". A value that is not an integer makes parseInt throw,
		// which aborts page setup.
		int ipCheck = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_CLIENT_IP_CHECK, "0"));
		if (ipCheck == AuthConstants.NOT_CHECK) {
			getFunction().removeArea("userIpRow");
		} else if (ipCheck == AuthConstants.CHECK) {
			getFunction().getElement("userIp").setRequired("true");
		}
		// The MAC row follows the MAC setting the same way: 0 removes it, 2 makes it required, and
		// any other value keeps it optional.
		int macCheck = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_CLIENT_MAC_CHECK, "0"));
		if (macCheck == AuthConstants.NOT_CHECK) {
			getFunction().removeArea("userMacRow");
		} else if (macCheck == AuthConstants.CHECK) {
			getFunction().getElement("userMac").setRequired("true");
		}
		int multiRole = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_USER_MULTI_ROLE, "0"));
		// Exactly one of the two role selectors survives: the multi-select when the setting is 1,
		// and the single select for any other value.
		if (multiRole == 1) {
			getFunction().removeArea("singleRoleSelectRow");
		} else {
			getFunction().removeArea("multiRoleSelectRow");
		}
		int multiGroup = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_USER_MULTI_GROUP, "0"));
		// With multiple groups enabled, userGroup is relabelled as the unit and default group, and
		// the extra-groups row stays; otherwise that row is removed.
		if (multiGroup == 1) {
			getFunction().getElement("userGroup").setDescription("单位及默认用户组");
		} else {
			getFunction().removeArea("userSubGroupRow");
		}
	}

	/**
	 * 获取用户的角色
	 * 
	 * @param userId
	 *            用户ID
	 * @return 用户的角色
	 */
	private String[] getUserRoles(String userId) {
		// Starts from null and grows by one element per role row, so a user with no roles yields
		// null rather than an empty array.
		String[] roleIds = null;
		Result result = getAuthUserService().findRolesByUserId(userId);
		while (result != null && result.hasNext()) {
			DataObject role = result.next();
			roleIds = (String[]) ArrayUtils.add(roleIds, role.getString("roleId"));
		}
		return roleIds;
	}

	/**
	 * 删除用户入口
	 * 
	 * @return 页面转向字符串，删除用户不返回转向地址
	 * @throws Exception
	 *             删除用户抛出异常
	 */
	public String onDelete() throws Exception {
		String userId = getValues().getStringValue("userId", "");
		if (!userId.equals("")) {
			// A user cannot delete their own account; the ID is compared with the logged-in user's
			// ID.
			if (userId.equals(getLoginInfo().getId())) {
				addMessage("不能删除当前用户");
			} else {
				getAuthUserService().deleteUserById(userId);
				log("删除用户“" + getValues().getStringValue("userId") + "”");
			}
		} else {
			addMessage("未指定要删除的用户ID");
		}
		return null;
	}

	/**
	 * 批量删除用户入口
	 * 
	 * @return 页面转向字符串，批量删除用户不返回转向地址
	 * @throws Exception
	 *             批量删除用户抛出异常
	 */
	public String onBatchDelete() throws Exception {
		// When checkAll is present, the deletion applies to every user matching the current query
		// criteria instead of only the ticked rows.
		if (getValues().getObject("checkAll") == null) {
			String[] checkItems = getValues().getStringArrayValue("checkItem");
			if (checkItems == null || checkItems.length == 0) {
				addMessage("未指定要删除的用户ID");
			} else {
				getAuthUserService().deleteUserById(checkItems);
				log("删除选中的用户");
			}
		} else {
			getAuthUserService().deleteUserByQuery(getValues());
			log("根据查询条件批量删除用户");
		}
		return null;
	}

	/**
	 * 批量操作过程。根据页面提交action命令，选中的用户进行批量的启用和停用操作
	 * 
	 * @param action
	 *            操作命令,stop表示批量停用用户,start表示批量启用用户
	 * @return 页面转向字符串
	 * @throws Exception
	 *             批量操作过程抛出异常
	 * @throws UnknownRequestException
	 *             无效的批量命令，抛出未知请求异常
	 */
	public String onAction(String action) throws Exception {
		// "stop" sets status 0 and "start" sets status 1. Each applies either to the ticked IDs
		// or, when checkAll is present, to every user matching the query. Any other command throws
		// UnknownRequestException. The method returns "success" even when nothing was selected and
		// only a message was added.
		if (action.equals("stop")) {
			if (getValues().getObject("checkAll") == null) {
				String[] checkItems = getValues().getStringArrayValue("checkItem");
				if (checkItems == null || checkItems.length == 0) {
					addMessage("未选择要停用的用户");
				} else {
					getAuthUserService().updateUserStatusByIds(checkItems, 0);
					log("停用选中的用户");
				}
			} else {
				getAuthUserService().updateUserStatusByQuery(getValues(), 0);
				log("根据查询条件批量停用用户");
			}
		} else if (action.equals("start")) {
			if (getValues().getObject("checkAll") == null) {
				String[] checkItems = getValues().getStringArrayValue("checkItem");
				if (checkItems == null || checkItems.length == 0) {
					addMessage("未选择要启用的用户");
				} else {
					getAuthUserService().updateUserStatusByIds(checkItems, 1);
					log("启用选中的用户");
				}
			} else {
				getAuthUserService().updateUserStatusByQuery(getValues(), 1);
				log("根据查询条件批量启用用户");
			}
		} else {
			throw new UnknownRequestException();
		}
		return "success";
	}

	/**
	 * 用户授权入口
	 * 
	 * @return 页面转向字符串。当处于授权页面期间，会返回null
	 * @throws Exception
	 *             用户授权入口抛出异常
	 */
	public String auth() throws Exception {
		String userId = getValues().getStringValue("userId", "");
		String method = getValues().getStringValue("method", "");
		if (!userId.equals("")) {
			DataObject user = getAuthUserService().findUserById(userId);
			if (user == null) {
				addMessage("ID为\"" + userId + "\"的用户不存在");
				return "query";
			}

			// When method is "save", the authorization is stored and the method returns before any
			// form data is loaded. Only other requests reach the loading steps below.
			if ("save".equals(method)) {
				getAuthUserService().updateUserAuth(getValues());
				log("用户授权“" + getValues().getStringValue("userId") + "(" + getValues().getStringValue("userName") + ")”");
				addMessage("授权成功");
				return "success";
			}

			// Unlike the modify page, this view does not run initlizationUserInterface, so no rows
			// are hidden or required here.
			getValues().setBeanValue(user);

			getRequest().setAttribute("AUTH_USER_ROLES", initlizationUserRoleDictionary());
			getRequest().setAttribute("AUTH_USER_GROUPS", initlizationUserGroupDictionary());

			getValues().setValue("roleId", getUserRoles(userId));
			return null;
		} else {
			addMessage("未指定要授权的用户ID");
			return "query";
		}
	}

	/**
	 * 用户ID检测。异步脚本过程，检测用户ID是否已经在系统中使用。
	 * 
	 * @return 服务过程
	 * @throws Exception
	 *             用户ID检测过程中抛出异常
	 */
	public String userIdCheck() throws Exception {
		String userId = getValues().getStringValue("userId");
		DataObject user = getAuthUserService().findUserById(userId);
		// Writes "true" when no user with this ID exists, meaning the ID is free, and "false"
		// otherwise. The response body carries the answer, not the returned string.
		if (user == null) {
			outTextData("true");
		} else {
			outTextData("false");
		}
		return "hh";
	}

	/**
	 * 初始化用户可赋角色字典项
	 * 
	 * @return 用户可赋角色字典项
	 */
	private Dictionary initlizationUserRoleDictionary() {
		Dictionary userRoleDictionary = new Dictionary();

		Result result = getAuthRoleService().findAllValidRoles();
		while (result != null && result.hasNext()) {
			DataObject dataValue = result.next();
			Properties properties = new Properties();
			// Each role entry keeps its level as a string property, for example a level of 2 is
			// stored as "2".
			properties.setProperty("roleLevel", String.valueOf(dataValue.getInt("roleLevel")));
			userRoleDictionary.add(dataValue.getString("roleId"), dataValue.getString("roleName"), properties);
		}

		return userRoleDictionary;
	}

	/**
	 * 初始化用户组字典项
	 * 
	 * @return 用户组字典项
	 */
	private Dictionary initlizationUserGroupDictionary() {
		Dictionary userGroupDictionary = new Dictionary();

		Result result = getAuthGroupService().findAllValidGroups();
		while (result != null && result.hasNext()) {
			DataObject dataValue = result.next();
			Properties properties = new Properties();
			// Each group entry carries its unitId as a property.
			properties.setProperty("unitId", dataValue.getString("unitId"));
			userGroupDictionary.add(dataValue.getString("groupId"), dataValue.getString("groupName"), properties);
		}

		return userGroupDictionary;
	}

	/**
	 * Filled in by the setters below; each is null until its setter is called, and the entry
	 * methods depend on it having been set.
	 */
	private AuthUserService authUserService = null;
	private AuthRoleService authRoleService = null;
	private AuthGroupService authGroupService = null;

	/**
	 * 获取用户管理授权服务对象
	 * 
	 * @return 用户管理授权服务对象
	 */
	public AuthUserService getAuthUserService() {
		return authUserService;
	}

	/**
	 * 设置用户管理授权服务对象
	 * 
	 * @param authUserService
	 *            用户管理授权服务对象
	 */
	public void setAuthUserService(AuthUserService authUserService) {
		this.authUserService = authUserService;
	}

	/**
	 * 获取角色管理授权服务对象
	 * 
	 * @return 角色管理授权服务对象
	 */
	public AuthRoleService getAuthRoleService() {
		return authRoleService;
	}

	/**
	 * 设置角色管理授权服务对象
	 * 
	 * @param authRoleService
	 *            角色管理授权服务对象
	 */
	public void setAuthRoleService(AuthRoleService authRoleService) {
		this.authRoleService = authRoleService;
	}

	/**
	 * 获取用户组管理授权服务对象
	 * 
	 * @return 用户组管理授权服务对象
	 */
	public AuthGroupService getAuthGroupService() {
		return authGroupService;
	}

	/**
	 * 设置用户组管理授权服务对象
	 * 
	 * @param authGroupService
	 *            用户组管理授权服务对象
	 */
	public void setAuthGroupService(AuthGroupService authGroupService) {
		this.authGroupService = authGroupService;
	}
}
