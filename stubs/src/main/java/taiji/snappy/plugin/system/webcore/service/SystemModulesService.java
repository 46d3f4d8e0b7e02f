/*
 * Stand-in for the host framework's interface taiji.snappy.plugin.system.webcore.service.SystemModulesService.
 */
package taiji.snappy.plugin.system.webcore.service;

import java.util.List;

import taiji.snappy.db.DataObject;

public interface SystemModulesService {

    List<DataObject> findAllValidModules() throws Exception;
}
