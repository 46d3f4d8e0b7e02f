/*
 * Stand-in for the host framework's class taiji.snappy.webcore.model.auth.Role.
 */
package taiji.snappy.webcore.model.auth;

public class Role {

    private final String id;

    private final String name;

    private final int level;

    public Role(String id, String name, int level) {
        this.id = id;
        this.name = name;
        this.level = level;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }
}
