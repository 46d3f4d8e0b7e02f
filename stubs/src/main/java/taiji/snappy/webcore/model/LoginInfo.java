/*
 * Stand-in for the host framework's class taiji.snappy.webcore.model.LoginInfo: who is logged in and
 * what they may do.
 */
package taiji.snappy.webcore.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoginInfo {

    private String id;

    private String name;

    private String theme;

    private final List<String> functions = new ArrayList<String>();

    private String[] roles;

    private String[] groups;

    private String unit;

    private String[] mobiles;

    private String[] emails;

    private String idcard;

    private int type;

    private int level;

    private int loginTimes;

    private Date lastLoginTime;

    private String lastLoginIp;

    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setMobiles(String[] mobiles) {
        this.mobiles = mobiles;
    }

    public void setEmails(String[] emails) {
        this.emails = emails;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLoginTimes() {
        return loginTimes;
    }

    public void setLoginTimes(int loginTimes) {
        this.loginTimes = loginTimes;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLastLoginIp(String lastLoginIp) {
        this.lastLoginIp = lastLoginIp;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
