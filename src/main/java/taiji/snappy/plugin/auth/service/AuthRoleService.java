package taiji.snappy.plugin.auth.service;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;

/** 
 * <p>Title: 角色管理</p>
 * <p>Description:角色管理</p>
 */
public interface AuthRoleService {
	/**
	 * 角色查询
	 * @param values PageValues值对象
	 * @param currentPage int 当前页数
	 * @param pageSize int 每页的记录数
	 * @return 分页对象
	 */
	public WebPagination query(PageValues values,int currentPage,int pageSize)throws Exception;
	/**
	 * 创建角色，对应的角色功能表同时添加
	 * @param values PageValues值对象
	 * @return true:创建成功 false:创建失败
	 * @throws Exception
	 */
	public boolean createRole(PageValues values)throws Exception;
	/**
	 * 更新角色，对应的角色功能表同时操作
	 * @param values PageValues值对象
	 * @throws Exception
	 */
	public void updateRole(PageValues values)throws Exception;
	/**
	 * 查询角色信息
	 * @param roleId 角色ID
	 * @throws Exception
	 */
	public DataObject findRoleById(String roleId)throws Exception;
	/**
	 * 根据角色ID删除角色
	 *  @return 提示信息，如果信息为空表示删除成功，否则为要显示的错误信息
	 * @throws Exception
	 */
	public String deleteRoleById(String roleId)throws Exception;
	/**
	 * 根据角色ID查询角色功能关联信息
	 * @throws Exception
	 */
	public Result findRoleFunctionByRoleId(String roleId)throws Exception;
	/**
	 * 查询所有状态为启用的角色
	 */
	public Result findAllValidRoles();
}
