/*
 * Manages user groups in authdb.authGroup and keeps two in-memory dictionaries in step with the
 * table. Each create, update or delete writes the database first. It then rebuilds DIC_GROUPS
 * through loadGroups and calls the injected AuthUnitService to rebuild its unit-to-group
 * dictionary, so authUnitService must be set before any write. New group IDs combine the owning
 * unit's ID with a four-digit sequence and are generated under a static lock.
 */
package taiji.snappy.plugin.auth.service.impl;

import java.util.List;
import java.util.Properties;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.db.model.Expression;
import taiji.snappy.plugin.auth.service.AuthGroupService;
import taiji.snappy.plugin.auth.service.AuthUnitService;
import taiji.snappy.toolkit.common.NumberUtils;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.exception.NoRecordFoundException;
import taiji.snappy.webcore.service.SnappydbServiceTemplate;

public class AuthGroupServiceImpl extends SnappydbServiceTemplate implements AuthGroupService {

	/**
	 * Static, so one monitor serializes createGroup across all instances in the JVM. It covers the
	 * max-ID read, the insert and the cache reloads together, so two concurrent callers cannot
	 * compute the same next ID.
	 */
	private static Object lock=new Object();
	private AuthUnitService authUnitService=null;
	/**
	 * 根据条件查询用户组信息
	 * @param values 查询条件数据存放
	 * @param currentPage 当前页码
	 * @param pageSize 每页记录数 
	 * @return 分页对象
	 * @throws Exception 异常
	 */
	public WebPagination query(PageValues values, int currentPage, int pageSize)throws Exception {
		DataObject dataValue=new DataObject(values.getValues());
		return this.executeQuery("authdb.authGroup.query", dataValue, currentPage,pageSize);
	}
	/**
	 * 创建用户组
	 * @param values 组配置参数
	 * @return true-创建成功；false-创建失败 
	 * @throws Exception 异常
	 */
	public boolean createGroup(PageValues values) throws Exception {
		//加锁防止同时多人创建用户组时获取到相同的用户组ID
		synchronized(lock){
		   String unitId=values.getStringValue("unitId","");
		   //获取单位下当前最大的groupId,如果没有则根据单位ID生成
		   DataObject dataValue=this.executeQueryFirstRow("authdb.authGroup.findMaxGroupIdInUnit", new DataObject("unitId",unitId));
		   String groupId=null;
		   // A group ID is 28 characters of unit part followed by a 4-digit sequence. Only a
		   // stored maximum of at least 32 characters is incremented here, so prefix+"0007"
		   // becomes prefix+"0008".
		   if(dataValue!=null && dataValue.get("groupId")!=null && dataValue.getString("groupId").length()>=32){
			  groupId=dataValue.getString("groupId");
			  //前28位为单位部分
			  String prefix=groupId.substring(0,28);
			  groupId=prefix+NumberUtils.format(Long.parseLong(groupId.substring(28,32))+1, "0000");
		   }else{
			   // Otherwise the 28-character unit part is derived from unitId. A shorter ID is
			   // parsed as a number, so it must be numeric, and is scaled by 10^(28-length) to
			   // move its digits to the front of the 28-digit pattern. A longer ID is cut to its
			   // first 28 characters. Either way the sequence starts at 0001.
			   if(unitId.length()<28){
				   groupId=NumberUtils.format(Long.parseLong(unitId)*Math.pow(10, 28-unitId.length()), "0000000000000000000000000000")+"0001";
			   }else{
				   groupId=unitId.substring(0,28)+"0001";   
			   }
		   }
		   //执行创建操作
		   values.setValue("groupId", groupId);
		   DataObject authGroup=new DataObject();
		   values.toBean(authGroup);
		   this.create("authdb.authGroup",authGroup);
		   this.loadGroups();
		   this.getAuthUnitService().loadUnitGroups();
		}
		return true;
	}
	/**
	 * 修改用户组
	 * @param values 组配置参数
	 * @throws Exception 异常
	 */
	public void updateGroup(PageValues values) throws Exception {
		String groupId=values.getStringValue("groupId");
		DataObject dataValue=this.findGroupById(groupId);
		// Loading the stored row first makes a vanished group fail with NoRecordFoundException
		// before anything is written.
		if(dataValue==null)throw new NoRecordFoundException("要修改的功能配置已经不存在");
		values.toBean(dataValue);
		this.update("authdb.authGroup", dataValue);
		this.loadGroups();
		this.getAuthUnitService().loadUnitGroups();
	}

	/**
	 * 根据组ID查询用户组DO
	 * @param groupId 组ID
	 * @return 用户组DO 如果用户组没有查到返回null
	 * @throws Exception 异常
	 */
	public DataObject findGroupById(String groupId) throws Exception {
		return this.findById("authdb.authGroup", groupId);
	}

	/**
	 * 根据用户组ID删除用户组
	 * @param groupId 用户组ID
	 * @return 提示信息，如果信息为空表示删除成功，否则为要显示的错误信息 
	 * @throws Exception 异常
	 */
	public String deleteGroupById(String groupId) throws Exception {
		 DataObject parameter=new DataObject("groupId",groupId);
		 Result result=this.executeQuery("authdb.authUserGroup.findUsersByGroupId", parameter);
		 // A group still linked to any user is not deleted; the message is returned rather than
		 // thrown, and null signals success.
		 if(result.hasNext())return "用户组己经被使用不能删除！";
		 this.execute("authdb.authUserGroup.deleteByGroupId", parameter);
		 this.delete("authdb.authGroup", parameter);
		 this.loadGroups();
		 this.getAuthUnitService().loadUnitGroups();
		 return null;
	}
	
	/**
	 * 加载用户组缓存字典,未启用的用户组以禁用状态加载
	 * key:groupId(用户组ID),name:groupName(用户组名称) properties:unitId(所属机构id),childDictionary:null
	 */
	public void loadGroups()throws Exception {
		Result result=this.findAll("authdb.authGroup");
		Dictionary newDictionary=new Dictionary();
		for(int i=0;result!=null && i<result.size();i++){
		  DataObject dataValue=result.get(i);
		  String unitId=dataValue.getString("unitId");
		  String groupId=dataValue.getString("groupId");
		  String groupName=dataValue.getString("groupName");
		  int groupStatus=dataValue.getInt("groupStatus");
		  Properties properties=new Properties();
		  properties.setProperty("unitId", unitId);
		  // Only status 1 is loaded as enabled; any other status value is added with the extra 0
		  // argument, which the interface describes as the disabled state.
		  if(groupStatus==1){
			  newDictionary.add(groupId, groupName, properties);
		  }else{
			  newDictionary.add(groupId, groupName, properties, 0);
		  }
		}
		// The new dictionary is published before the old one is cleared, so lookups through the
		// pool never see an empty dictionary in the middle of a reload.
		Dictionary dictionary=DictionaryPool.getDictionary("DIC_GROUPS");
		DictionaryPool.putDictionary("DIC_GROUPS", newDictionary);
		if(dictionary!=null){
		  dictionary.clear();
		} 
	}

	/**
	 * 查询所有状态为启用的用户组
	 */
	public Result findAllValidGroups() {
		return this.find("authdb.authGroup", Expression.eq("groupStatus", 1));
	}
	public AuthUnitService getAuthUnitService() {
		return authUnitService;
	}
	public void setAuthUnitService(AuthUnitService authUnitService) {
		this.authUnitService = authUnitService;
	}

}
