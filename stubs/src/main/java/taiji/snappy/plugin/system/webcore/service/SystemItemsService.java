/*
 * Stand-in for the host framework's interface taiji.snappy.plugin.system.webcore.service.SystemItemsService.
 */
package taiji.snappy.plugin.system.webcore.service;

import java.util.List;

import taiji.snappy.db.DataObject;

public interface SystemItemsService {

    List<DataObject> findItemsByMenuId(String menuId) throws Exception;

    List<DataObject> findFunctionsByItemId(String itemId) throws Exception;
}
