package taiji.snappy.plugin.auth.service;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;

/** 
 * <p>Title: 用户管理</p>
 * <p>Description:用户管理</p>
 */
public interface AuthUserService {
	/**
	 * 用户条件查询
	 * @param values 查询条件值
	 * @param currentPage 当前页码
	 * @param pageSize 每页记录数
	 * @return 分页对象
	 * @throws Exception 异常
	 */
	public WebPagination query(PageValues values,int currentPage,int pageSize)throws Exception;
	/**
	 * 创建用户
	 * @param values 用户参数
	 * @return  true-创建成功 false：创建失败（用户已存在）
	 * @throws Exception 异常
	 */
	public boolean createUser(PageValues values)throws Exception;
	/**
	 * 修改用户
	 * @param values 用户参数
	 * @throws Exception 异常
	 */
	public void updateUser(PageValues values)throws Exception;
	/**
	 * 更新用户权限信息
	 * @param values 用户更新变量值对象
	 * @throws Exception 异常
	 */
	public void updateUserAuth(PageValues values)throws Exception;
	
	/**
	 * 根据用户ID删除用户
	 * @param userId 用户ID
	 * @throws Exception 异常
	 */
	public void deleteUserById(String userId)throws Exception;
	/**
	 * 根据用户ID删除多个用户
	 * @param userIds 用户ID
	 * @throws Exception 异常
	 */
	public void deleteUserById(String[] userIds)throws Exception;
	
	/**
	 * 根据条件删除用户
	 * @param values 查询条件数据存放
	 * @throws Exception 异常
	 */
	public void deleteUserByQuery(PageValues values)throws Exception;
	/**
	 * 根据用户ID查询用户DO
	 * @param userId 用户ID
	 * @return 用户DO 如果不存在返回null
	 * @throws Exception 异常
	 */
	public DataObject findUserById(String userId)throws Exception;
	
	/**
	 * 根据查询条件批量禁用或启用用户信息
	 * @param values 查询条件值
	 * @param status 批量修改的用户状态，1-启用 0-禁用
	 * @throws Exception 异常
	 */
	public void updateUserStatusByQuery(PageValues values,int status)throws Exception;
	/**
	 * 根据用户id批量禁用或启用用户信息
	 * @param userIds 用户id数组集合
	 * @param status 批量修改的用户状态，1-启用 0-禁用
	 * @throws Exception 异常
	 */
	public void updateUserStatusByIds(String[] userIds,int status)throws Exception;
	/**
	 * 重新加载所有的用户
	 * 缓存Userd的数据格式
	 * 			key： USERS_USERID
	 * 			value：groupId   groupId为用户所属的机构id
	 * 
	 * 
	 * 缓存UserName的数据格式
	 * 			key： USERS_USERNAME
	 * 			value：userId
	 * 
	 * 
	 * @throws Exception 异常
	 */
	public void loadUsers()throws Exception;
	/**
	 * 获取用户的所有角色信息
	 * @param userId 用户ID
	 */
	public Result findRolesByUserId(String userId);
	/**
	 * 根据用户id获取用户的所有用户组信息
	 * @param userId 用户ID
	 */
	public Result findGroupsByUserId(String userId);
}
