/*
 * Stand-in for the host framework's class taiji.snappy.web.action.ActionLocal: the current thread's
 * request, set by the host for each request.
 */
package taiji.snappy.web.action;

import javax.servlet.http.HttpServletRequest;

public class ActionLocal {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
