/*
 * Implements the authentication service on top of the SnappydbServiceTemplate query helpers,
 * reading users, roles, groups and units through named authdb statements. Each login method runs a
 * fixed chain of account checks: existence, password where one is taken, status, validity window,
 * trusted IP and trusted MAC. On success it hands the user row to makeLoginInfo, which builds the
 * session LoginInfo from function, role, unit and group queries and writes the new login count,
 * time and IP back to the user row. The lookup methods turn DataObject rows into User, Role, Group
 * and Unit models. Client IPs come from the current request held by ActionLocal, so the login
 * paths need an active request.
 */
package taiji.snappy.plugin.auth.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.plugin.auth.AuthConstants;
import taiji.snappy.plugin.system.webcore.service.AuthenticationService;
import taiji.snappy.toolkit.common.IPUtils;
import taiji.snappy.toolkit.common.SecretUtils;
import taiji.snappy.web.action.ActionLocal;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.WebCoreConfiguration;
import taiji.snappy.webcore.model.LoginInfo;
import taiji.snappy.webcore.model.LoginResult;
import taiji.snappy.webcore.model.auth.Group;
import taiji.snappy.webcore.model.auth.Role;
import taiji.snappy.webcore.model.auth.Unit;
import taiji.snappy.webcore.model.auth.User;
import taiji.snappy.webcore.service.SnappydbServiceTemplate;

/**
 * The class has no fields, so no state is kept between calls; data flows only through arguments
 * and the statements run by the inherited executeQuery, findById, update and execute helpers.
 */
public class AuthenticationServiceImpl extends SnappydbServiceTemplate implements AuthenticationService {

	/**
	 * Logs in by identity number alone. It takes the first user row whose idNumber matches and
	 * applies the same checks as the password login, minus the password comparison.
	 */
	@Override
	public LoginResult login(String idNumber, Properties properties) throws Exception {
		DataObject user = executeQueryFirstRow("authdb.authUser.findUsersByIdNumber", new DataObject("idNumber", idNumber));
		// The remote address is read up front so the IP check below and the failure paths all use
		// the same value.
		String loginIp = ActionLocal.getRequest().getRemoteAddr();
		if (user == null)
			return new LoginResult("用户不存在!");
		// Only userStatus 1 may log in; every other value is rejected here.
		if (user.getInt("userStatus") != 1)
			return new LoginResult("你的帐号已经被停用，无法登录!");
		// userValiddate is the earliest moment a login is allowed and userExpiredate the latest; a
		// null date leaves that side of the window open.
		if (user.getDate("userValiddate") != null && user.getDate("userValiddate").getTime() > System.currentTimeMillis())
			return new LoginResult("你的帐号尚未启用，无法登录!");
		if (user.getDate("userExpiredate") != null && user.getDate("userExpiredate").getTime() < System.currentTimeMillis())
			return new LoginResult("你的帐号已经过期，无法登录!");
		// The mode comes from configuration, with the string 0 used when the property is unset; a
		// non-numeric setting makes parseInt throw NumberFormatException.
		int ipCheck = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_CLIENT_IP_CHECK, "0"));
		Long userIp = user.getLong("userIp");
		// Because && binds tighter than ||, this reads CHECK or (CHECK_BY_USER_SETTING and userIp
		// set). In CHECK mode a user without a stored IP is rejected; in per-user mode such a user
		// skips the test. The stored long is compared with IPUtils.ipToLong of the request
		// address.
		if (ipCheck == AuthConstants.CHECK || ipCheck == AuthConstants.CHECK_BY_USER_SETTING && userIp != null) {
			if (userIp == null || userIp.longValue() != IPUtils.ipToLong(loginIp))
				return new LoginResult("你不能从非信任IP访问系统");
		}
		int macCheck = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_CLIENT_MAC_CHECK, "0"));
		String userMac = user.getString("userMac");
		// Uses the same mode logic as the IP check, except that in per-user mode an empty stored
		// MAC counts as missing, just like null.
		if (macCheck == AuthConstants.CHECK || macCheck == AuthConstants.CHECK_BY_USER_SETTING && userMac != null && userMac.length() > 0) {
			String mac = properties.getProperty("mac");
			// Stored MACs may use dashes; converting them to colons lets a stored
			// AA-BB-CC-DD-EE-FF match a client value containing AA:BB:CC:DD:EE:FF.
			if (userMac != null)
				userMac = userMac.replaceAll("-", ":");
			if (mac == null || mac.length() == 0)
				return new LoginResult("没有获取到客户端MAC地址");
			if (userMac == null)
				return new LoginResult("用户未设置MAC地址");
			// indexOf is a case-sensitive substring test. The client mac property may hold several
			// addresses and passes if any part of it contains the stored one.
			if (mac.indexOf(userMac) == -1)
				return new LoginResult("你不能从非信任MAC地址访问系统");
		}
		// Every check has passed, so makeLoginInfo builds the session and records this login.
		return makeLoginInfo(user);
	}

	/**
	 * Logs in by user id and password. The row is fetched by primary key and checked in the same
	 * order as the identity-number login, with the password test placed right after the existence
	 * test.
	 */
	@Override
	public LoginResult login(String userId, String password, Properties properties) throws Exception {
		DataObject user = findById("authdb.authUser", userId);
		String loginIp = ActionLocal.getRequest().getRemoteAddr();
		if (user == null)
			return new LoginResult("用户不存在!");
		// modifyPassword stores SecretUtils.md5 of the password, so the input is hashed the same
		// way before the string comparison.
		if (password != null && !SecretUtils.md5(password).equals(user.getString("userPassword")))
			return new LoginResult("使用了错误的登录密码!");
		if (user.getInt("userStatus") != 1)
			return new LoginResult("你的帐号已经被停用，无法登录!");
		if (user.getDate("userValiddate") != null && user.getDate("userValiddate").getTime() > System.currentTimeMillis())
			return new LoginResult("你的帐号尚未启用，无法登录!");
		if (user.getDate("userExpiredate") != null && user.getDate("userExpiredate").getTime() < System.currentTimeMillis())
			return new LoginResult("你的帐号已经过期，无法登录!");
		// 判断用户是否采用指定IP登录
		int ipCheck = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_CLIENT_IP_CHECK, "0"));
		Long userIp = user.getLong("userIp");
		// As in the identity-number login, && binds before ||, so a user with no stored IP fails
		// only in CHECK mode.
		if (ipCheck == AuthConstants.CHECK || ipCheck == AuthConstants.CHECK_BY_USER_SETTING && userIp != null) {
			if (userIp == null || userIp.longValue() != IPUtils.ipToLong(loginIp))
				return new LoginResult("你不能从非信任IP访问系统");
		}
		// 判断用户是否采用指定MAC登录
		int macCheck = Integer.parseInt(WebCoreConfiguration.getProperty(AuthConstants.AUTH_CLIENT_MAC_CHECK, "0"));
		String userMac = user.getString("userMac");
		// As in the other login, stored dashes become colons and the client value must contain the
		// stored address as a substring.
		if (macCheck == AuthConstants.CHECK || macCheck == AuthConstants.CHECK_BY_USER_SETTING && userMac != null && userMac.length() > 0) {
			String mac = properties.getProperty("mac");
			if (userMac != null)
				userMac = userMac.replaceAll("-", ":");
			if (mac == null || mac.length() == 0)
				return new LoginResult("没有获取到客户端MAC地址");
			if (userMac == null)
				return new LoginResult("用户未设置MAC地址");
			if (mac.indexOf(userMac) == -1)
				return new LoginResult("你不能从非信任MAC地址访问系统");
		}
		return makeLoginInfo(user);
	}

	/**
	 * Builds a session for a given role without reading the user table. The caller supplies the id
	 * and name, functions come from the role's function rows, and nothing is written back.
	 */
	@Override
	public LoginResult login(String roleId, String userId, String userName) throws Exception {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.setId(userId);
		loginInfo.setName(userName);
		Result functionResult = executeQuery("authdb.authRoleFunction.findByRoleId", new DataObject("roleId", roleId));
		// A null result or a role with no function rows yields a failure result rather than a
		// session with no functions.
		if (functionResult == null || functionResult.size() == 0)
			return new LoginResult("没有使用系统的权限!");
		else {
			for (int i = 0; i < functionResult.size(); i++) {

				loginInfo.getFunctions().add(functionResult.get(i).getString("functionId"));
			}
			// The session holds exactly this one role and a login count of 1, because no stored
			// count is read on this path.
			loginInfo.setRoles(new String[] { roleId });
			loginInfo.setLoginTimes(1);
			loginInfo.setLastLoginTime(new Date());
			loginInfo.setLastLoginIp(ActionLocal.getRequest().getRemoteAddr());
			return new LoginResult(loginInfo);
		}
	}

	/**
	 * Turns a verified user row into a LoginResult and records the login. The final update writes
	 * the whole userInfo row, so any value set on it in this method is saved.
	 */
	private LoginResult makeLoginInfo(DataObject userInfo) throws Exception {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.setId(userInfo.getString("userId"));
		loginInfo.setName(userInfo.getString("userName"));
		// A null or empty userTheme falls back to the theme named default; updateUserTheme is what
		// stores any other value.
		if (userInfo.getString("userTheme") == null || "".equals(userInfo.getString("userTheme")))
			loginInfo.setTheme("default");
		else
			loginInfo.setTheme(userInfo.getString("userTheme"));

		// The whole user row is passed as the query parameters, so the statement can use userId or
		// any other column of it.
		Result functionResult = executeQuery("authdb.authUserRole.findFunctionsByUserId", userInfo);
		if (functionResult != null) {
			for (int i = 0; i < functionResult.size(); i++) {
				loginInfo.getFunctions().add(functionResult.get(i).getString("functionId"));
			}
		}

		DataObject value = new DataObject();
		value.setValue("userId", userInfo.getString("userId"));
		Result roleResult = executeQuery("authdb.authUserRole.findByUserId", value);
		// A null result leaves roles unset, while an empty result sets a zero-length array, so
		// callers may see either.
		if (roleResult != null) {
			String[] tempRoles = new String[roleResult.size()];
			for (int i = 0; i < roleResult.size(); i++) {
				DataObject temp = roleResult.get(i);
				tempRoles[i] = temp.getString("roleId");
			}
			loginInfo.setRoles(tempRoles);
		}

		// unitId is copied even when empty. The unit lookup and the unitCode attribute happen only
		// for a non-empty id whose unit row exists and has a code.
		String unitId = userInfo.getString("unitId");
		loginInfo.setUnit(unitId);
		if (unitId != null && unitId.length() > 0) {
			DataObject unitObject = findById("authdb.authUnit", unitId);
			if (unitObject != null) {
				String unitCode = unitObject.getString("unitCode");
				if (unitCode != null)
					loginInfo.setAttribute("unitCode", unitCode);
			}
		}
		Result groupResult = executeQuery("authdb.authUserGroup.findByUserId", value);
		if (groupResult != null) {
			String[] tempGroups = new String[groupResult.size()];
			for (int i = 0; i < groupResult.size(); i++) {
				DataObject temp = groupResult.get(i);
				tempGroups[i] = temp.getString("groupId");
			}
			loginInfo.setGroups(tempGroups);
		}

		// Mobiles and emails become one-element arrays of the stored value and are set only when
		// that value is not null.
		String mobile = userInfo.getString("userMobile");
		String mobiles[] = { mobile };
		if (mobile != null)
			loginInfo.setMobiles(mobiles);

		String email = userInfo.getString("userEmail");
		String emails[] = { email };
		if (email != null)
			loginInfo.setEmails(emails);

		loginInfo.setIdcard(userInfo.getString("userIdcard"));

		loginInfo.setType(userInfo.getInt("userType"));
		loginInfo.setLevel(userInfo.getInt("userLevel"));
		String loginIp = ActionLocal.getRequest().getRemoteAddr();
		// The session count and the stored count both come from the original userLoginTimes,
		// because userLoginTimes is read again before it is overwritten. For example, a stored 4
		// gives 5 in the session and 5 in the row.
		loginInfo.setLoginTimes(userInfo.getInt("userLoginTimes") + 1);
		Date loginTime = new Date();
		loginInfo.setLastLoginTime(loginTime);
		loginInfo.setLastLoginIp(loginIp);

		// The IP is stored as a long via IPUtils.ipToLong, the same form the IP check compares
		// against and that getUserById turns back into text with longToIP.
		userInfo.setValue("userLoginIp", IPUtils.ipToLong(loginIp));
		userInfo.setValue("userLoginTime", loginTime);
		userInfo.setValue("userLoginTimes", userInfo.getInt("userLoginTimes") + 1);

		// This update is the only write on the login path. If it throws, the exception propagates
		// and no LoginResult is returned even though all checks passed.
		update("authdb.authUser", userInfo);

		return new LoginResult(loginInfo);
	}

	@Override
	public void logout(String user) throws Exception {
	}

	/**
	 * Returns null on success and a message string on failure. The old password is hashed with
	 * SecretUtils.md5 and compared with the stored value before the new hash is written.
	 */
	@Override
	public String modifyPassword(String userId, String oldPassword, String newPassword) throws Exception {
		DataObject dataValue = findById("authdb.authUser", userId);
		if (dataValue == null)
			return "要修改的用户不存在!";
		if (dataValue != null && !SecretUtils.md5(oldPassword).equals(dataValue.getString("userPassword")))
			return "你输入的原密码不正确!";
		else {
			dataValue.setValue("userPassword", SecretUtils.md5(newPassword));
			update("authdb.authUser", dataValue);
		}
		return null;
	}

	/**
	 * Builds a User for each row of findAllUsers with two more queries per user, for roles and
	 * groups, so n users cost 1 + 2n queries. Unlike the role, group and unit lookups, no user is
	 * filtered out by status.
	 */
	@Override
	public List<User> getUsers() throws Exception {
		Result userResult = executeQuery("authdb.authUser.findAllUsers", null);
		if (userResult != null) {
			List<User> list = new ArrayList<User>();
			for (int userIndex = 0; userIndex < userResult.size(); userIndex++) {
				DataObject dataValue = userResult.get(userIndex);
				User user = new User(dataValue.getString("userId"),
						dataValue.getString("userName"));
				user.setSex(dataValue.getString("userSex"));
				user.setBorn(dataValue.getDate("userBirthday"));
				// A fresh parameter object holding only userId drives both the role and group
				// queries for this user.
				DataObject value = new DataObject();
				value.setValue("userId", user.getUserId());
				Result roleResult = executeQuery("authdb.authUserRole.findByUserId", value);
				if (roleResult != null) {
					String[] tempRoles = new String[roleResult.size()];
					for (int i = 0; i < roleResult.size(); i++) {
						DataObject temp = roleResult.get(i);
						tempRoles[i] = temp.getString("roleId");
					}
					user.setRoles(tempRoles);
				}
				Result groupResult = executeQuery("authdb.authUserGroup.findByUserId", value);
				if (groupResult != null) {
					String[] tempGroups = new String[groupResult.size()];
					for (int i = 0; i < groupResult.size(); i++) {
						DataObject temp = groupResult.get(i);
						tempGroups[i] = temp.getString("groupId");
					}
					user.setGroups(tempGroups);
				}

				String mobile = dataValue.getString("userMobile");
				String mobiles[] = { mobile };
				if (mobile != null)
					user.setMobiles(mobiles);

				String email = dataValue.getString("userEmail");
				String emails[] = { email };
				if (email != null)
					user.setEmails(emails);

				user.setIdcard(dataValue.getString("userIdcard"));

				user.setType(dataValue.getInt("userType"));
				user.setLevel(dataValue.getInt("userLevel"));
				list.add(user);
			}
			return list;
		}
		return null;
	}

	@Override
	public User getUserById(String userId) throws Exception {
		if (userId == null || "".equals(userId.trim()))
			return null;
		DataObject dataValue = findById("authdb.authUser", userId);
		if (dataValue == null)
			return null;
		else {
			User user = new User(dataValue.getString("userId"), dataValue.getString("userName"));
			user.setSex(dataValue.getString("userSex"));
			user.setBorn(dataValue.getDate("userBirthday"));
			
			DataObject value = new DataObject();
			value.setValue("userId", userId);
			Result roleResult = executeQuery("authdb.authUserRole.findByUserId", value);
			if (roleResult != null) {
				String[] tempRoles = new String[roleResult.size()];
				for (int i = 0; i < roleResult.size(); i++) {
					DataObject temp = roleResult.get(i);
					tempRoles[i] = temp.getString("roleId");
				}
				user.setRoles(tempRoles);
			}
			// Unlike getUsers, this lookup also fills the unit and the last login count, time and
			// IP.
			user.setUnit(dataValue.getString("unitId"));
			Result groupResult = executeQuery("authdb.authUserGroup.findByUserId", value);
			if (groupResult != null) {
				String[] tempGroups = new String[groupResult.size()];
				for (int i = 0; i < groupResult.size(); i++) {
					DataObject temp = groupResult.get(i);
					tempGroups[i] = temp.getString("groupId");
				}
				user.setGroups(tempGroups);
			}

			String mobile = dataValue.getString("userMobile");
			String mobiles[] = { mobile };
			if (mobile != null)
				user.setMobiles(mobiles);

			String email = dataValue.getString("userEmail");
			String emails[] = { email };
			if (email != null)
				user.setEmails(emails);
			
			user.setType(dataValue.getInt("userType"));
			user.setLevel(dataValue.getInt("userLevel"));
			user.setIdcard(dataValue.getString("userIdcard"));
			user.setLoginTimes(dataValue.getInt("userLoginTimes"));
			user.setLoginTime(dataValue.getDate("userLoginTime"));
			// A null or zero stored IP is treated as absent, so loginIp is left unset instead of
			// converting 0 through longToIP.
			if (dataValue.getLong("userLoginIp") != null && dataValue.getLong("userLoginIp").longValue() != 0) {
				user.setLoginIp(IPUtils.longToIP(dataValue.getLong("userLoginIp")));
			}
			return user;
		}
	}

	/**
	 * The single-id and array variants share one private method; the same statement receives
	 * either a String or a String[] under the roleId key.
	 */
	@Override
	public List<User> getUsersByRoleId(String roleId) throws Exception {
		DataObject value = new DataObject();
		value.setValue("roleId", roleId);
		return getUsersByRoleId(value);
	}

	@Override
	public List<User> getUsersByRoleIds(String[] roleIds) throws Exception {
		DataObject value = new DataObject();
		value.setValue("roleId", roleIds);
		return getUsersByRoleId(value);
	}

	/**
	 * Reads the user ids linked to the role or roles, then loads each user by primary key. Users
	 * that are missing or have userStatus 0 are skipped; other status values are kept, unlike
	 * login, which accepts only 1.
	 */
	private List<User> getUsersByRoleId(DataObject value) throws Exception {
		Result userResult = executeQuery("authdb.authUserRole.findUsersByRoleId", value);
		if (userResult != null) {
			List<User> list = new ArrayList<User>();
			for (int userIndex = 0; userIndex < userResult.size(); userIndex++) {
				DataObject idValue = userResult.get(userIndex);
				DataObject dataValue = findById("authdb.authUser", idValue.getString("userId"));
				if ((dataValue != null) && (dataValue.getInt("userStatus") != 0)) {
					User user = new User(dataValue.getString("userId"), dataValue.getString("userName"));
					user.setSex(dataValue.getString("userSex"));
					user.setBorn(dataValue.getDate("userBirthday"));
					// userId is set on the same parameter object that still holds roleId,
					// replacing the previous user's id on each pass, so the role and group queries
					// see both keys.
					value.setValue("userId", user.getUserId());
					Result roleResult = executeQuery("authdb.authUserRole.findByUserId", value);
					if (roleResult != null) {
						String[] tempRoles = new String[roleResult.size()];
						for (int i = 0; i < roleResult.size(); i++) {
							DataObject temp = roleResult.get(i);
							tempRoles[i] = temp.getString("roleId");
						}
						user.setRoles(tempRoles);
					}
					Result groupResult = executeQuery("authdb.authUserGroup.findByUserId", value);
					if (groupResult != null) {
						String[] tempGroups = new String[groupResult.size()];
						for (int i = 0; i < groupResult.size(); i++) {
							DataObject temp = groupResult.get(i);
							tempGroups[i] = temp.getString("groupId");
						}
						user.setGroups(tempGroups);
					}

					String mobile = dataValue.getString("userMobile");
					String mobiles[] = { mobile };
					if (mobile != null)
						user.setMobiles(mobiles);

					String email = dataValue.getString("userEmail");
					String emails[] = { email };
					if (email != null)
						user.setEmails(emails);

					user.setIdcard(dataValue.getString("userIdcard"));

					user.setType(dataValue.getInt("userType"));
					user.setLevel(dataValue.getInt("userLevel"));
					list.add(user);
				}
			}
			return list;
		}
		return null;
	}

	/**
	 * Mirrors the role variants: a String or String[] goes under groupId, and the private method
	 * does the per-user work.
	 */
	@Override
	public List<User> getUsersByGroupId(String groupId) throws Exception {
		DataObject value = new DataObject();
		value.setValue("groupId", groupId);
		return getUsersByGroupId(value);
	}

	@Override
	public List<User> getUsersByGroupIds(String[] groupIds) throws Exception {
		DataObject value = new DataObject();
		value.setValue("groupId", groupIds);
		return getUsersByGroupId(value);
	}

	/**
	 * Same flow as the role-based lookup: membership rows give user ids, each user is reloaded by
	 * primary key, and missing users or those with userStatus 0 are dropped.
	 */
	private List<User> getUsersByGroupId(DataObject value) throws Exception {
		Result userResult = executeQuery("authdb.authUserGroup.findUsersByGroupId", value);
		if (userResult != null) {
			List<User> list = new ArrayList<User>();
			for (int userIndex = 0; userIndex < userResult.size(); userIndex++) {
				DataObject idValue = userResult.get(userIndex);
				DataObject dataValue = findById("authdb.authUser", idValue.getString("userId"));
				if ((dataValue != null) && (dataValue.getInt("userStatus") != 0)) {
					User user = new User(dataValue.getString("userId"), dataValue.getString("userName"));
					user.setSex(dataValue.getString("userSex"));
					user.setBorn(dataValue.getDate("userBirthday"));
					// The caller's parameter object still holds groupId and receives each user's
					// id in turn for the role and group queries.
					value.setValue("userId", user.getUserId());
					Result roleResult = executeQuery("authdb.authUserRole.findByUserId", value);
					if (roleResult != null) {
						String[] tempRoles = new String[roleResult.size()];
						for (int i = 0; i < roleResult.size(); i++) {
							DataObject temp = roleResult.get(i);
							tempRoles[i] = temp.getString("roleId");
						}
						user.setRoles(tempRoles);
					}
					Result groupResult = executeQuery("authdb.authUserGroup.findByUserId", value);
					if (groupResult != null) {
						String[] tempGroups = new String[groupResult.size()];
						for (int i = 0; i < groupResult.size(); i++) {
							DataObject temp = groupResult.get(i);
							tempGroups[i] = temp.getString("groupId");
						}
						user.setGroups(tempGroups);
					}

					String mobile = dataValue.getString("userMobile");
					String mobiles[] = { mobile };
					if (mobile != null)
						user.setMobiles(mobiles);

					String email = dataValue.getString("userEmail");
					String emails[] = { email };
					if (email != null)
						user.setEmails(emails);

					user.setIdcard(dataValue.getString("userIdcard"));

					user.setType(dataValue.getInt("userType"));
					user.setLevel(dataValue.getInt("userLevel"));
					list.add(user);
				}
			}
			return list;
		}
		return null;
	}

	/**
	 * Reads full user rows for the unit directly, so no per-user primary-key load is needed. Rows
	 * are walked with the Result iterator rather than by index, and users with userStatus 0 are
	 * skipped.
	 */
	@Override
	public List<User> getUsersByUnitId(String unitId) throws Exception {
		DataObject parameter = new DataObject("unitId", unitId);
		Result userResult = executeQuery("authdb.authUser.findUsersByUnitId", parameter);
		if (userResult != null) {
			List<User> list = new ArrayList<User>();
			while (userResult.hasNext()) {
				DataObject dataValue = userResult.next();
				if (dataValue != null && dataValue.getInt("userStatus") != 0) {
					User user = new User(dataValue.getString("userId"), dataValue.getString("userName"));
					user.setSex(dataValue.getString("userSex"));
					user.setBorn(dataValue.getDate("userBirthday"));
					// parameter keeps unitId while userId is replaced for each user before that
					// user's role and group queries.
					parameter.setValue("userId", user.getUserId());
					Result roleResult = executeQuery("authdb.authUserRole.findByUserId", parameter);
					if (roleResult != null) {
						String[] tempRoles = new String[roleResult.size()];
						for (int i = 0; i < roleResult.size(); i++) {
							DataObject temp = roleResult.get(i);
							tempRoles[i] = temp.getString("roleId");
						}
						user.setRoles(tempRoles);
					}
					user.setUnit(dataValue.getString("unitId"));
					Result groupResult = executeQuery("authdb.authUserGroup.findByUserId", parameter);
					if (groupResult != null) {
						String[] tempGroups = new String[groupResult.size()];
						for (int i = 0; i < groupResult.size(); i++) {
							DataObject temp = groupResult.get(i);
							tempGroups[i] = temp.getString("groupId");
						}
						user.setGroups(tempGroups);
					}

					String mobile = dataValue.getString("userMobile");
					String mobiles[] = { mobile };
					if (mobile != null)
						user.setMobiles(mobiles);

					String email = dataValue.getString("userEmail");
					String emails[] = { email };
					if (email != null)
						user.setEmails(emails);

					user.setIdcard(dataValue.getString("userIdcard"));

					user.setType(dataValue.getInt("userType"));
					user.setLevel(dataValue.getInt("userLevel"));
					list.add(user);
				}
			}
			return list;
		}
		return null;
	}
	

	/**
	 * Returns null when the query result is null, and an empty list when the result has no rows.
	 */
	@Override
	public List<Role> getRoles() throws Exception {
		Result roleResult = executeQuery("authdb.authRole.findAllRoles", null);
		if (roleResult != null) {
			List<Role> list = new ArrayList<Role>();
			for (int i = 0; i < roleResult.size(); i++) {
				DataObject dataValue = roleResult.get(i);
				Role role = new Role(dataValue.getString("roleId"),
						dataValue.getString("roleName"), dataValue.getInt("roleLevel"));
				list.add(role);
			}
			return list;
		}
		return null;
	}

	@Override
	public List<Group> getGroups() throws Exception {
		Result groupResult = executeQuery("authdb.authGroup.findAllGroups", null);
		if (groupResult != null) {
			List<Group> list = new ArrayList<Group>();
			for (int i = 0; i < groupResult.size(); i++) {
				DataObject dataValue = groupResult.get(i);
				Group group = new Group(dataValue.getString("groupId"),
						dataValue.getString("groupName"));
				list.add(group);
			}
			return list;
		}
		return null;
	}

	@Override
	public Group getGroupById(String groupId) throws Exception {
		DataObject dataValue = findById("authdb.authGroup", groupId);
		if (dataValue == null)
			return null;
		else
			return new Group(dataValue.getString("groupId"), dataValue.getString("groupName"));
	}

	/**
	 * The list is created on the first row only, so a unit with no groups yields null rather than
	 * an empty list; getUnits and getChildUnitsById follow the same pattern.
	 */
	@Override
	public List<Group> getGroupsByUnitId(String unitId) throws Exception {
		Result groups = executeQuery("authdb.authGroup.findGroupsByUnitId", new DataObject("unitId", unitId));
		List<Group> groupList = null;
		while (groups.hasNext()) {
			DataObject group = groups.next();
			if (groupList == null) {
				groupList = new ArrayList<Group>();
			}
			groupList.add(new Group(group.getString("groupId"), group.getString("groupName")));
		}
		return groupList;
	}

	@Override
	public List<Unit> getUnits() throws Exception {
		Result units = findAll("authdb.authUnit");
		List<Unit> unitList = null;
		while (units.hasNext()) {
			DataObject unitObject = units.next();
			Unit unit = new Unit(unitObject.getString("unitId"), unitObject.getString("unitName"));
			unit.setParentUnitId(unitObject.getString("parentUnitId"));
			// The parent's name comes from the DIC_UNITS dictionary keyed by parent id, not from a
			// further query.
			unit.setParentUnitName(DictionaryPool.getName("DIC_UNITS", unit.getParentUnitId()));
			if (unitList == null) {
				unitList = new ArrayList<Unit>();
			}
			unitList.add(unit);
		}
		return unitList;
	}

	/**
	 * Fills only the id and name; the parent fields are set by getUnits, getParentUnitById and
	 * getChildUnitsById but not here.
	 */
	@Override
	public Unit getUnitById(String unitId) throws Exception {
		DataObject dataValue = findById("authdb.authUnit", unitId);
		if (dataValue == null)
			return null;
		else
			return new Unit(dataValue.getString("unitId"), dataValue.getString("unitName"));
	}

	@Override
	public Unit getParentUnitById(String unitId) throws Exception {
		// Takes only the first row of getParentUnit for this unit, so at most one parent is
		// returned.
		DataObject unitValue = executeQueryFirstRow("authdb.authUnit.getParentUnit", new DataObject("unitId", unitId));
		if (unitValue != null) {
			Unit unit = new Unit(unitValue.getString("unitId"), unitValue.getString("unitName"));
			unit.setParentUnitId(unitValue.getString("parentUnitId"));
			unit.setParentUnitName(DictionaryPool.getName("DIC_UNITS", unit.getParentUnitId()));
			return unit;
		}
		return null;
	}

	@Override
	public List<Unit> getChildUnitsById(String parentUnitId) throws Exception {
		// Children are matched on their parentUnitId column; as in getUnits, null is returned when
		// there are none.
		Result units = executeQuery("authdb.authUnit.getChildUnits", new DataObject("parentUnitId", parentUnitId));
		List<Unit> unitList = null;
		while (units.hasNext()) {
			DataObject unitObject = units.next();
			Unit unit = new Unit(unitObject.getString("unitId"), unitObject.getString("unitName"));
			unit.setParentUnitId(unitObject.getString("parentUnitId"));
			unit.setParentUnitName(DictionaryPool.getName("DIC_UNITS", unit.getParentUnitId()));
			if (unitList == null) {
				unitList = new ArrayList<Unit>();
			}
			unitList.add(unit);
		}
		return unitList;
	}

	/**
	 * Writes the theme through changeUserTheme without loading the user first; makeLoginInfo picks
	 * it up on the next login.
	 */
	@Override
	public void updateUserTheme(String userId, String theme) throws Exception {
		DataObject value = new DataObject();
		value.setValue("userId", userId);
		value.setValue("userTheme", theme);
		execute("authdb.authUser.changeUserTheme", value);
	}

}
