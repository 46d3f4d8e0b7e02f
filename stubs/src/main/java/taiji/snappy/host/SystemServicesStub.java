/*
 * Stand-in for the host's system services (modules, menus, items and their functions), which the host
 * program provides as the beans systemModulesService, systemMenusService and systemItemsService. It
 * reads them from the data file system-functions.json in stubs/.
 */
package taiji.snappy.host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import taiji.snappy.db.DataObject;
import taiji.snappy.plugin.system.webcore.service.SystemItemsService;
import taiji.snappy.plugin.system.webcore.service.SystemMenusService;
import taiji.snappy.plugin.system.webcore.service.SystemModulesService;

public class SystemServicesStub implements SystemModulesService, SystemMenusService, SystemItemsService {

    /** Modules, each with its menus, each with its items, each with its functions. */
    private final List<Map<String, Object>> modules;

    public SystemServicesStub() throws Exception {
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/system-functions.json"), StandardCharsets.UTF_8)) {
            modules = new Gson().fromJson(reader, new TypeToken<List<Map<String, Object>>>() {}.getType());
        }
    }

    public List<DataObject> findAllValidModules() {
        return records(modules);
    }

    public List<DataObject> findMenusByModuleId(String moduleId) {
        return records(childrenOf(modules, "moduleId", moduleId, "menus"));
    }

    public List<DataObject> findItemsByMenuId(String menuId) {
        return records(childrenOf(modules, "menuId", menuId, "items"));
    }

    public List<DataObject> findFunctionsByItemId(String itemId) {
        return records(childrenOf(modules, "itemId", itemId, "functions"));
    }

    /** The child list of the record, at any depth, whose idField is id; null when none. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> childrenOf(List<Map<String, Object>> records, String idField, String id,
            String childField) {
        for (Map<String, Object> record : records) {
            if (id.equals(record.get(idField))) {
                return (List<Map<String, Object>>) record.get(childField);
            }
            for (Object value : record.values()) {
                List<Map<String, Object>> found = value instanceof List
                        ? childrenOf((List<Map<String, Object>>) value, idField, id, childField) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** New records with the plain fields, so the caller may add to them. */
    private static List<DataObject> records(List<Map<String, Object>> source) {
        List<DataObject> records = new ArrayList<DataObject>();
        for (int i = 0; source != null && i < source.size(); i++) {
            DataObject record = new DataObject();
            for (Map.Entry<String, Object> field : source.get(i).entrySet()) {
                if (!(field.getValue() instanceof List)) {
                    record.setValue(field.getKey(), field.getValue());
                }
            }
            records.add(record);
        }
        return records;
    }
}
