/*
 * Stand-in for the host framework's class taiji.snappy.webcore.service.WebWorkAction: the base of an
 * action. It holds one request's values, messages, errors, operation log lines and written body, and
 * records what the action did to the page; no page is rendered. The host reads all of it back.
 */
package taiji.snappy.webcore.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import taiji.snappy.web.action.ActionLocal;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.web.pagination.WebPagination;
import taiji.snappy.webcore.model.LoginInfo;

public class WebWorkAction {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final PageValues values = new PageValues();

    private LoginInfo loginInfo;

    private final List<String> messages = new ArrayList<String>();

    private final Errors errors = new Errors();

    private final List<String> logs = new ArrayList<String>();

    private final PageFunction function = new PageFunction();

    private String body;

    public PageValues getValues() {
        return values;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public HttpServletRequest getRequest() {
        return ActionLocal.getRequest();
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Errors getErrors() {
        return errors;
    }

    /** Writes an operation log line. */
    public void log(String text) {
        logs.add(text);
    }

    public List<String> getLogs() {
        return logs;
    }

    public PageFunction getFunction() {
        return function;
    }

    public void outTextData(String text) {
        body = text;
    }

    public String toJsonData(Object object) {
        body = GSON.toJson(object);
        return null;
    }

    public String getBody() {
        return body;
    }

    public WebPagination onQuery(int currentPage, int pageSize) throws Exception {
        return null;
    }

    /** The errors of a request, a field name to its message. */
    public static class Errors extends LinkedHashMap<String, String> {

        public void addError(String field, String message) {
            put(field, message);
        }
    }

    /** The page's areas and elements; it only records what is done to them. */
    public static class PageFunction {

        private final List<String> changes = new ArrayList<String>();

        public List<String> getChanges() {
            return changes;
        }

        public Part getElement(String name) {
            return new Part("element " + name);
        }

        public Part getArea(String name) {
            return new Part("area " + name);
        }

        public void removeArea(String name) {
            changes.add("area " + name + " removed");
        }

        public void createCheck(String area, String name, String dictionaryName) {
            changes.add("check " + name + " from " + dictionaryName + (area == null ? "" : " in area " + area));
        }

        public class Part {

            private final String name;

            Part(String name) {
                this.name = name;
            }

            public void setDisplayonly(String value) {
                changes.add(name + " displayonly=" + value);
            }

            public void setRequired(String value) {
                changes.add(name + " required=" + value);
            }

            public void setDescription(String value) {
                changes.add(name + " description=" + value);
            }

            public void setDisplay(String value) {
                changes.add(name + " display=" + value);
            }
        }
    }
}
