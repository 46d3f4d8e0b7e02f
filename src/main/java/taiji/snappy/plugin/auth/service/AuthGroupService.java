package taiji.snappy.plugin.auth.service;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;

/** 
 * <p>Description:用户组配置管理</p>
 */
public interface AuthGroupService {
	/**
	 * 根据条件查询用户组信息
	 * @param values 查询条件数据存放
	 * @param currentPage 当前页码
	 * @param pageSize 每页记录数
	 * @return 分页对象
	 * @throws Exception 异常
	 */
	public WebPagination query(PageValues values,int currentPage,int pageSize) throws Exception;
	/**
	 * 创建用户组
	 * @param values 组配置参数
	 * @return true-创建成功；false-创建失败
	 * @throws Exception 异常
	 */
	public boolean createGroup(PageValues values)throws Exception;
	/**
	 * 修改用户组
	 * @param values 组配置参数
	 * @throws Exception 异常
	 */
	public void updateGroup(PageValues values)throws Exception;
	/**
	 * 根据组ID查询用户组DO
	 * @param groupId 组ID
	 * @return 用户组DO 如果用户组没有查到返回null
	 * @throws Exception 异常
	 */
	public DataObject findGroupById(String groupId)throws Exception;
	/**
	 * 根据用户组ID删除用户组
	 * @param groupId 用户组ID
	 * @return 提示信息，如果信息为空表示删除成功，否则为要显示的错误信息
	 * @throws Exception 异常
	 */
	public String deleteGroupById(String groupId)throws Exception;
	/**
	 * 加载用户组缓存字典,未启用的用户组以禁用状态加载
	 * key:groupId(用户组ID),name:groupName(用户组名称) properties:unitId(所属机构id),childDictionary:null
	 */
	public void loadGroups()throws Exception;
	/**
	 * Returns only the enabled user groups (groupStatus 1). Unlike loadGroups, which keeps
	 * disabled groups in the cache marked disabled, groups with any other status are left out
	 * here.
	 */
	public Result findAllValidGroups();
}
