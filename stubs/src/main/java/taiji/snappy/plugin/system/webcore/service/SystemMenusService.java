/*
 * Stand-in for the host framework's interface taiji.snappy.plugin.system.webcore.service.SystemMenusService.
 */
package taiji.snappy.plugin.system.webcore.service;

import java.util.List;

import taiji.snappy.db.DataObject;

public interface SystemMenusService {

    List<DataObject> findMenusByModuleId(String moduleId) throws Exception;
}
