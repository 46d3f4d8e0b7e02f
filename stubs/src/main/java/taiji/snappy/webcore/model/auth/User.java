/*
 * Stand-in for the host framework's class taiji.snappy.webcore.model.auth.User.
 */
package taiji.snappy.webcore.model.auth;

import java.util.Date;

public class User {

    private final String userId;

    private final String userName;

    private String sex;

    private Date born;

    private String[] roles;

    private String[] groups;

    private String unit;

    private String[] mobiles;

    private String[] emails;

    private String idcard;

    private int type;

    private int level;

    private int loginTimes;

    private Date loginTime;

    private String loginIp;

    public User(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setBorn(Date born) {
        this.born = born;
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

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLoginTimes(int loginTimes) {
        this.loginTimes = loginTimes;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }
}
