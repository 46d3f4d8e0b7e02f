/*
 * Manages roles in authdb.authRole together with their function links in authdb.authRoleFunction.
 * Create and update write the role row, then one link row per distinct submitted functionId.
 * Update first deletes every existing link, so the submitted list replaces the old one. Deletion
 * is refused while any user still holds the role.
 */
package taiji.snappy.plugin.auth.service.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.db.model.Expression;
import taiji.snappy.plugin.auth.service.AuthRoleService;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.exception.NoRecordFoundException;
import taiji.snappy.webcore.service.SnappydbServiceTemplate;

/** 
 * <p>Title: 角色管理</p>
 * <p>Description:角色管理</p>
 */
public class AuthRoleServiceImpl extends SnappydbServiceTemplate implements AuthRoleService {

	/**
	 * 角色查询
	 * @param values PageValues值对象
	 * @param currentPage int 当前页数
	 * @param pageSize int 每页的记录数
	 * @return 分页对象
	 */
	public WebPagination query(PageValues values, int currentPage, int pageSize)throws Exception{
		DataObject dataValue=new DataObject(values.getValues());
		return this.executeQuery("authdb.authRole.query", dataValue, currentPage,pageSize);
	}
	/**
	 * 创建角色，对应的角色功能表同时添加
	 * @param values PageValues值对象
	 * @return true:创建成功 false:创建失败 
	 * @throws Exception
	 */
	public boolean createRole(PageValues values) throws Exception{
		DataObject dataValue=new DataObject();
		values.toBean(dataValue);
		DataObject oldRole=this.findById("authdb.authRole", values.getStringValue("roleId"));
		// An existing roleId makes creation return false without writing anything.
		if(oldRole!=null)return false;
		this.create("authdb.authRole", dataValue);
		
		String [] functionIds=this.removeRepeatData(values.getStringArrayValue("functionIds"));
		if(functionIds!=null&&!"".equals(functionIds)){
			for(int i=0;i<functionIds.length;i++){
				// The same DataObject, still holding the role's fields, is reused for each link
				// row; only functionId changes on each pass.
				dataValue.setValue("functionId",functionIds[i]);
				this.create("authdb.authRoleFunction", dataValue);
			}
		}
		return true;
	}

	/**
	 * 更新角色，对应的角色功能表同时操作
	 * @param values PageValues值对象
	 * @throws Exception
	 */
	public void updateRole(PageValues values) throws Exception {
		String roleId=values.getStringValue("roleId");
		DataObject dataValue=this.findRoleById(roleId);
		if(dataValue==null)throw new NoRecordFoundException("要修改的功能配置已经不存在");
		values.toBean(dataValue);
		this.update("authdb.authRole", dataValue);

		// All old links are removed before the new list is written, so a request with no
		// functionIds leaves the role with no functions.
		this.execute("authdb.authRole.deleteFunctionByRoleId", dataValue);
		String [] functionIds=this.removeRepeatData(values.getStringArrayValue("functionIds"));
		if(functionIds!=null&&!"".equals(functionIds)){
			for(int i=0;i<functionIds.length;i++){
				dataValue.setValue("functionId",functionIds[i]);
				this.create("authdb.authRoleFunction", dataValue);
			}
		}
	}
	
	/**
	 * Drops duplicate IDs by using them as HashMap keys; null or empty input is returned
	 * unchanged. Order is not kept: {"a","b","a"} yields the two keys a and b in whatever order
	 * the map iterates.
	 */
	private String [] removeRepeatData(String [] data){
		if(data==null||data.length==0)return data;
		Map<String,String>map=new HashMap<String,String>();
		for(int i=0;i<data.length;i++){
			map.put(data[i], "");
		}
		String [] newdata=new String[map.size()];
		int i=0;
		for(Iterator<String> it=map.keySet().iterator();it.hasNext();){
			newdata[i]=it.next();
			i=i+1;
		}
		return newdata;
	}
	/**
	 * 查询角色信息
	 * @param roleId 角色ID
	 * @throws Exception
	 */
	public DataObject findRoleById(String roleId) throws Exception {
		return this.findById("authdb.authRole", roleId);
	}

	/**
	 * 根据角色ID删除角色
	 * @return 提示信息，如果信息为空表示删除成功，否则为要显示的错误信息 
	 * @throws Exception
	 */
	public String deleteRoleById(String roleId) throws Exception {
		DataObject parameter=new DataObject("roleId",roleId);
		Result result=this.executeQuery("authdb.authUserRole.findUsersByRoleId", parameter);
		// Any user-role link blocks deletion and returns the message. Otherwise the user links,
		// the function links and then the role row are removed, and null signals success.
		if(result.hasNext())return "角色己经被使用不能删除！";
		this.execute("authdb.authUserRole.deleteByRoleId", parameter);
		this.execute("authdb.authRoleFunction.deleteByRoleId", parameter);
		this.delete("authdb.authRole", parameter);
		return null;
	}
	/**
	 * 根据角色ID查询角色功能关联信息
	 * @throws Exception
	 */
	public Result findRoleFunctionByRoleId(String roleId) throws Exception {
		return this.executeQuery("authdb.authRoleFunction.findByRoleId", new DataObject("roleId",roleId));
	}
	/**
	 * 查询所有状态为启用的角色
	 */
	public Result findAllValidRoles() {
		return this.find("authdb.authRole", Expression.eq("roleStatus", 1));
	}
}
