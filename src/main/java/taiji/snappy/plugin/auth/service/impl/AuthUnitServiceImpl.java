/*
 * Manages units in authdb.authUnit, which form a tree through parentUnitId. It rebuilds three
 * pooled dictionaries from the database: DIC_CASCADE_UNITS for the unit tree, DIC_UNITS for units
 * with their groups, and DIC_UNIT_USERS for units with their users. Create, update and delete each
 * write the table and then run all three loaders in the same order. Unit IDs extend the parent's
 * ID with a four-digit sequence and are generated under a static lock.
 */
package taiji.snappy.plugin.auth.service.impl;

import java.util.Iterator;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.plugin.auth.service.AuthUnitService;
import taiji.snappy.toolkit.common.NumberUtils;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.dictionary.LabelValueBean;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.exception.NoRecordFoundException;
import taiji.snappy.webcore.service.SnappydbServiceTemplate;

public class AuthUnitServiceImpl extends SnappydbServiceTemplate implements AuthUnitService {


	/**
	 * Static monitor shared by all instances; it keeps the max-ID read and the insert together, so
	 * concurrent creates under one parent cannot reuse an ID.
	 */
	private static Object lock=new Object();
	/**
	 * 单位条件查询
	 * @param values 查询条件数据
	 * @param currentPage 当前页码
	 * @param pageSize 每页记录数 
	 * @return 分页对象
	 * @throws Exception 异常
	 */
	public WebPagination query(PageValues values, int currentPage, int pageSize)throws Exception {
		DataObject dataValue=new DataObject();
		values.toBean(dataValue);
		return this.executeQuery("authdb.authUnit.query", dataValue, currentPage, pageSize);
	}

	/**
	 * 创建单位
	 * @param values 要创建的单位参数
	 * @return true-创建成功；否则创建失败 
	 * @throws Exception 异常
	 */
	public boolean createUnit(PageValues values) throws Exception {
		//添加锁的原因是防止同时多人创建单位，获取的单位ID相同后面创建会失败
		synchronized(lock){
		  String parentUnitId=values.getStringValue("parentUnitId","");
		  DataObject maxUnit=this.executeQueryFirstRow("authdb.authUnit.findMaxUnitId", new DataObject("parentUnitId",parentUnitId));
		  String unitId=null;
		  // The last four characters of the current highest child ID are incremented and the rest
		  // is kept as prefix, so "00010003" becomes "00010004". An ID of four or fewer characters
		  // has an empty prefix, so "0009" becomes "0010". Those last four characters must parse
		  // as a long.
		  if(maxUnit!=null && maxUnit.get("unitId")!=null){
			  unitId=maxUnit.getString("unitId");
			  String prefix="";
			  if(unitId.length()>4){
				  prefix=unitId.substring(0,unitId.length()-4);
			  }
			  unitId=prefix+NumberUtils.format(Long.parseLong(unitId.substring(unitId.length()-4,unitId.length()))+1, "0000");
		  }else{
			  // This is the parent's first child, so its ID is the parent's ID plus "0001". Parent
			  // "0001" gives "00010001", and the empty default for a top-level unit gives "0001".
			  unitId=parentUnitId+"0001";
		  }
		  DataObject unit=new DataObject();
		  values.setValue("unitId", unitId);
		  values.toBean(unit);
		  // New units always start enabled, whatever status was submitted.
		  unit.setValue("unitStatus", 1);
		  this.create("authdb.authUnit", unit); 
		  // All three dictionaries are reloaded inside the lock, because a new unit appears in the
		  // tree and as a key in both the group map and the user map.
		  this.loadCascadeUnits();
		  this.loadUnitGroups();
		  this.loadUnitUsers();
		}
		return true;
	}

	/**
	 * 修改单位
	 * @param values 要修改的单位信息参数
	 * @throws Exception 异常
	 */
	public void updateUnit(PageValues values) throws Exception {
		String unitId=values.getStringValue("unitId");
		DataObject dataValue=this.findUnitById(unitId);
		// Loading the stored row first turns a vanished unit into NoRecordFoundException before
		// anything is written.
		if(dataValue==null)throw new NoRecordFoundException("要修改的单位已经不存在");
		values.toBean(dataValue);
		this.update("authdb.authUnit", dataValue);
		this.loadCascadeUnits();
		this.loadUnitGroups();
		this.loadUnitUsers();
	}

	/**
	 * 根据单位ID删除单位，单位被用户、子单位或用户组引用时不删除
	 * @param unitId 单位ID
	 * @return 提示信息，如果提示为空则表示删除后单位成功，否则为提示信息 
	 * @throws Exception 异常
	 */
	public String deleteUnitById(String unitId) throws Exception {
		// Checks for users, then child units, then groups; the first reference found returns the
		// same message without deleting. Null is returned only after the delete and all reloads.
		Result result=this.executeQuery("authdb.authUser.findUsersByUnitId", new DataObject("unitId",unitId));
		if(result.hasNext())return "单位己经被引用不能删除！";
		Result childUnits=this.executeQuery("authdb.authUnit.getChildUnits", new DataObject("parentUnitId",unitId));
		if(childUnits.hasNext())return "单位己经被引用不能删除！";
		if(this.existGroups(unitId))return "单位己经被引用不能删除！";
		
		this.delete("authdb.authUnit", unitId);
		this.loadCascadeUnits();
		this.loadUnitGroups();
		this.loadUnitUsers();
		
		return null;
	}

	/**
	 * 根据单位ID查询单位信息
	 * @param unitId 单位ID
	 * @return Dataobject实例对象，如果单位不存在，返回null 
	 * @throws Exception 异常
	 */
	public DataObject findUnitById(String unitId) throws Exception {
		return this.findById("authdb.authUnit", unitId);
	}

	/**
	 * 判定单位是否有用户组引用
	 * @param unitId 单位ID
	 * @return true-有用户组引用；否则无引用 
	 * @throws Exception 异常
	 */
	public boolean existGroups(String unitId) throws Exception {
		// Only the first row is fetched, since a single group is enough to count as a reference.
		if(this.executeQueryFirstRow("authdb.authGroup.findGroupsByUnitId", new DataObject("unitId",unitId))==null)
			return false;
		return true;
	}
	
	/**
	 * 加载有层级关系的单位,key:unitId(单位id)，value:unitName(单位名称)，properties:null,childDictionary:所有子单位
	 * @throws Exception
	 */
	public void loadCascadeUnits() throws Exception {
		Result result=this.executeQuery("authdb.authUnit.findAllUnits", null);
		Dictionary newDictionary=new Dictionary();
		while(result.hasNext()){
		  DataObject dataValue=result.next();
		  String unitId=dataValue.getString("unitId");
		  String unitName=dataValue.getString("unitName");
		  String parentUnitId=dataValue.getString("parentUnitId");
		  int unitStatus=dataValue.getInt("unitStatus");
		  // A null parentUnitId marks a top-level unit. Status 1 is added as enabled, and any
		  // other status is added with the 0 argument.
		  if(parentUnitId==null){
			  if(unitStatus==1){
				  newDictionary.add(unitId, unitName);
			  }else{
				  newDictionary.add(unitId, unitName,0);
			  }
		  }else{
			  // The parent is looked up with getFromAll among entries already added, so
			  // findAllUnits must return each parent before its children. A unit whose parent has
			  // not been added yet is left out of the tree.
			  LabelValueBean lvb=newDictionary.getFromAll(parentUnitId);
			  if(lvb!=null){
				  Dictionary childDictionary=lvb.getChilds();
				  // A parent gets its child dictionary only when its first child arrives.
				  if(childDictionary==null){
					  childDictionary=new Dictionary();
					  lvb.setChilds(childDictionary);
				  }
				  if(unitStatus==1){
					  childDictionary.add(unitId, unitName);
				  }else{
					  childDictionary.add(unitId, unitName,0);
				  }
			  }
		  }
		}//end while
		// The new tree is published before the old one is cleared, so the pool never serves a
		// half-built dictionary.
		Dictionary oldDictionary=DictionaryPool.getDictionary("DIC_CASCADE_UNITS");
		DictionaryPool.putDictionary("DIC_CASCADE_UNITS", newDictionary);
		if(oldDictionary!=null){
			oldDictionary.clear();
		} 
	}
	
	/**
	 * 加载单位所有的用户组,
	 * key:unitId(单位id)，value:unitName(单位名称)，properties:null,childDictionary:所有用户组，key:groupId(用户组ID)，value:groupName(用户组名称)，properties:null，childDictionary:null
	 * @throws Exception
	 */
	public void loadUnitGroups() throws Exception {
		// Each row pairs a unit with one of its groups. A row whose groupId is null still
		// registers its unit, with an empty child dictionary.
		Result result=this.executeQuery("authdb.authUnit.findAllUnitGroups", null);
		Dictionary newDictionary=new Dictionary();
		while(result.hasNext()){
		  DataObject dataValue=result.next();
		  String unitId=dataValue.getString("unitId");
		  String unitName=dataValue.getString("unitName");
		  int unitStatus=dataValue.getInt("unitStatus");
		  String groupId=dataValue.getString("groupId");
		  String groupName=dataValue.getString("groupName");
		  int groupStatus=dataValue.getInt("groupStatus");
		  Dictionary groups=null;
		  // The first row for a unit creates its entry and fixes its enabled state from that row.
		  // Later rows for the same unit only add groups to the existing child dictionary.
		  if(newDictionary.get(unitId)==null){
			  //单位里还没有用户组
			  groups=new Dictionary();
			  if(unitStatus==1){
				  newDictionary.add(unitId, unitName, groups);
			  }else{
				  newDictionary.add(unitId, unitName, groups,0);
			  }
		  }else{
			  groups=newDictionary.get(unitId).getChilds();
		  }
		  if(groupId!=null){
			  if(groupStatus==1){
				  groups.add(groupId, groupName);
			  }else{
				  groups.add(groupId, groupName,0);
			  }
		  }
		}
		Dictionary oldDictionary=DictionaryPool.getDictionary("DIC_UNITS");
		DictionaryPool.putDictionary("DIC_UNITS", newDictionary);
		if(oldDictionary!=null){
			oldDictionary.clear();
		} 
	}


	
	/**
	 * 加载单位所有的用户,
	 * key:unitId(单位id)，value:unitName(单位名称)，properties:null,childDictionary:所有用户，key:userId(用户ID)，value:userName(用户名称)，properties:null，childDictionary:null
	 * @throws Exception
	 */
	public void loadUnitUsers() throws Exception {
		// Same shape as loadUnitGroups but with users: a null userId still registers the unit,
		// with an empty user dictionary.
		Result result=this.executeQuery("authdb.authUser.findUnitUser", null);
		Dictionary newDictionary=new Dictionary();
		while(result.hasNext()){
		  DataObject unitUser=result.next();
		  String userId=unitUser.getString("userId");
		  String userName=unitUser.getString("userName");
		  int userStatus=unitUser.getInt("userStatus");
		  String unitId=unitUser.getString("unitId");
		  String unitName=unitUser.getString("unitName");
		  int unitStatus=unitUser.getInt("unitStatus");
		  Dictionary users=null;
		  if(newDictionary.get(unitId)==null){
			  //单位里还没有用户
			  users=new Dictionary();
			  if(unitStatus==1){
				  newDictionary.add(unitId, unitName, users);
			  }else{
				  newDictionary.add(unitId, unitName, users,0);
			  }
		  }else{
			  users=newDictionary.get(unitId).getChilds();
		  }
		  if(userId!=null){
			  if(userStatus==1){
				  users.add(userId, userName);
			  }else{
				  users.add(userId, userName,0);
			  }
		  }
		}
		// The same swap-then-clear order as the other loaders keeps DIC_UNIT_USERS populated for
		// readers throughout the reload.
		Dictionary oldDictionary=DictionaryPool.getDictionary("DIC_UNIT_USERS");
		DictionaryPool.putDictionary("DIC_UNIT_USERS", newDictionary);
		if(oldDictionary!=null){
			oldDictionary.clear();
		} 
		
	}
}
