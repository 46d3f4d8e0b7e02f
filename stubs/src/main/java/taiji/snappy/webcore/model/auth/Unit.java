/*
 * Stand-in for the host framework's class taiji.snappy.webcore.model.auth.Unit.
 */
package taiji.snappy.webcore.model.auth;

public class Unit {

    private final String id;

    private final String name;

    private String parentUnitId;

    private String parentUnitName;

    public Unit(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getParentUnitId() {
        return parentUnitId;
    }

    public void setParentUnitId(String parentUnitId) {
        this.parentUnitId = parentUnitId;
    }

    public String getParentUnitName() {
        return parentUnitName;
    }

    public void setParentUnitName(String parentUnitName) {
        this.parentUnitName = parentUnitName;
    }
}
