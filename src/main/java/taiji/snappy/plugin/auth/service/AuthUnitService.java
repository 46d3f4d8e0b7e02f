package taiji.snappy.plugin.auth.service;

import taiji.snappy.db.DataObject;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;

/** 
 * <p>Title: 单位管理</p>
 */
public interface AuthUnitService {
	/**
	 * 单位条件查询
	 * @param values 查询条件数据
	 * @param currentPage 当前页码
	 * @param pageSize 每页记录数
	 * @return 分页对象
	 * @throws Exception 异常
	 */
	public WebPagination query(PageValues values,int currentPage,int pageSize)throws Exception;
	/**
	 * 创建单位
	 * @param values 要创建的单位参数
	 * @return true-创建成功；否则创建失败
	 * @throws Exception 异常
	 */
	public boolean createUnit(PageValues values)throws Exception;
	/**
	 * 修改单位
	 * @param values 要修改的单位信息参数
	 * @throws Exception 异常
	 */
	public void updateUnit(PageValues values)throws Exception;
	/**
	 * 根据单位ID删除单位，单位被用户、子单位或用户组引用时不删除
	 * @param unitId 单位ID
	 * @return 提示信息，如果提示为空则表示删除后单位成功，否则为提示信息
	 * @throws Exception 异常
	 */
	public String deleteUnitById(String unitId)throws Exception;
	/**
	 * 根据单位ID查询单位信息
	 * @param unitId 单位ID
	 * @return Dataobject实例对象，如果单位不存在，返回null
	 * @throws Exception 异常
	 */
	public DataObject findUnitById(String unitId)throws Exception;
	/**
	 * 判定单位是否有用户组引用
	 * @param unitId 单位ID
	 * @return true-有用户组引用；否则无引用
	 * @throws Exception 异常
	 */
	public boolean existGroups(String unitId)throws Exception;
	
	/**
	 * 加载有层级关系的单位,key:unitId(单位id)，value:unitName(单位名称)，properties:null,childDictionary:所有子单位
	 * @throws Exception 异常
	 * 
	 */
	public void loadCascadeUnits()throws Exception;
	
	/**
	 * 加载单位所有的用户组,
	 * key:unitId(单位id)，value:unitName(单位名称)，properties:null,childDictionary:所有用户组，key:groupId(用户组ID)，value:groupName(用户组名称)，properties:null，childDictionary:null
	 * @throws Exception 异常
	 */
	public void loadUnitGroups()throws Exception;
	
	/**
	 * 加载单位所有的用户,
	 * @throws Exception 
	 * key:unitId(单位id)，value:unitName(单位名称)，properties:null,childDictionary:所有用户，key:userId(用户ID)，value:userName(用户名称)，properties:null，childDictionary:null
	 */
	public void loadUnitUsers()throws Exception;
}
