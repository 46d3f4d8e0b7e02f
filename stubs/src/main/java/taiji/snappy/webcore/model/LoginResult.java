/*
 * Stand-in for the host framework's class taiji.snappy.webcore.model.LoginResult: a refusal's message or
 * the LoginInfo of a login.
 */
package taiji.snappy.webcore.model;

public class LoginResult {

    private String message;

    private LoginInfo loginInfo;

    public LoginResult(String message) {
        this.message = message;
    }

    public LoginResult(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public String getMessage() {
        return message;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }
}
