/*
 * Stand-in for the host program: a short example that starts the auth plug-in as the host does and runs
 * one request typed on the command line. Its start and request steps are methods, so tests boot the
 * same way.
 *
 *   BEAN METHOD [name=value ...] [--login=ID] [--level=N] [--ip=ADDRESS]   an action's method
 *   authenticationService METHOD [ARG ...] [name=value ...] [--ip=ADDRESS]  the login service
 *   dictionary NAME                                                         a pooled dictionary
 */
package taiji.snappy.host;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.mock.web.MockHttpServletRequest;

import taiji.snappy.plugin.system.webcore.service.AuthenticationService;
import taiji.snappy.web.action.ActionLocal;
import taiji.snappy.web.dictionary.Dictionary;
import taiji.snappy.web.page.PageValues;
import taiji.snappy.webcore.DictionaryPool;
import taiji.snappy.webcore.IPluginInitlization;
import taiji.snappy.webcore.model.LoginInfo;
import taiji.snappy.webcore.service.SnappydbServiceTemplate;
import taiji.snappy.webcore.service.WebWorkAction;

public class HostMain {

    /** The database when the setting snappy.db.url is not given: a file under target/. */
    public static final String DEFAULT_DB_URL = "jdbc:h2:./target/authdb;DATABASE_TO_UPPER=FALSE";

    private static SingleConnectionDataSource dataSource;

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        if (args.length < 2) {
            out.println("usage: BEAN METHOD [name=value ...] | authenticationService METHOD [ARG ...] | dictionary NAME");
            return;
        }
        ApplicationContext context = start(System.getProperty("snappy.db.url", DEFAULT_DB_URL));
        try {
            print(run(context, args), out);
        } catch (Exception e) {
            out.println("exception: " + e);
        } finally {
            // Closing the one connection closes the database, so what was stored is written out.
            dataSource.destroy();
        }
    }

    /**
     * Opens the database and runs the plug-in's schema, creates the host's context and the plug-in's
     * as its child, loads DIC_AUTH_LEVELS and calls init() on every plug-in start.
     */
    public static ApplicationContext start(String dbUrl) throws Exception {
        dataSource = new SingleConnectionDataSource(dbUrl, true);
        ScriptUtils.executeSqlScript(dataSource.getConnection(), new ClassPathResource("authdb-schema.sql"));
        SnappydbServiceTemplate.setDataSource(dataSource);

        GenericApplicationContext host = new GenericApplicationContext();
        SystemServicesStub systemServices = new SystemServicesStub();
        for (String name : new String[] {"systemModulesService", "systemMenusService", "systemItemsService"}) {
            host.getBeanFactory().registerSingleton(name, systemServices);
        }
        host.refresh();
        ApplicationContext plugin = new ClassPathXmlApplicationContext(new String[] {"snappy-plugin-auth.xml"}, host);

        Properties levels = new Properties();
        try (Reader reader = new InputStreamReader(new ClassPathResource("DIC_AUTH_LEVELS.properties").getInputStream(),
                StandardCharsets.UTF_8)) {
            levels.load(reader);
        }
        Dictionary dictionary = new Dictionary();
        for (String level : new TreeSet<String>(levels.stringPropertyNames())) {
            dictionary.add(level, levels.getProperty(level));
        }
        DictionaryPool.putDictionary("DIC_AUTH_LEVELS", dictionary);

        for (IPluginInitlization initlization : plugin.getBeansOfType(IPluginInitlization.class).values()) {
            initlization.init();
        }
        return plugin;
    }

    /** What one request gave back. */
    public static class Outcome {

        /** The action that ran, null for the login service and a dictionary. */
        public WebWorkAction action;

        public MockHttpServletRequest request;

        public Object returned;
    }

    /** Runs one request given as the words typed on the command line. */
    public static Outcome run(ApplicationContext context, String... args) throws Exception {
        String login = "admin";
        int level = 2;
        String ip = "127.0.0.1";
        List<String> words = new ArrayList<String>();
        PageValues values = new PageValues();
        Properties properties = new Properties();
        for (int i = 2; i < args.length; i++) {
            String arg = args[i];
            int equals = arg.indexOf('=');
            if (arg.startsWith("--login=")) {
                login = arg.substring(8);
            } else if (arg.startsWith("--level=")) {
                level = Integer.parseInt(arg.substring(8));
            } else if (arg.startsWith("--ip=")) {
                ip = arg.substring(5);
            } else if (equals > 0) {
                String name = arg.substring(0, equals);
                String value = arg.substring(equals + 1);
                Object old = values.getObject(name);
                values.setValue(name, old == null ? value : ArrayUtils.add(values.getStringArrayValue(name), value));
                properties.setProperty(name, value);
            } else {
                words.add(arg);
            }
        }

        Outcome outcome = new Outcome();
        outcome.request = new MockHttpServletRequest();
        outcome.request.setRemoteAddr(ip);
        ActionLocal.setRequest(outcome.request);
        if ("dictionary".equals(args[0])) {
            outcome.returned = DictionaryPool.getDictionary(args[1]);
        } else if ("authenticationService".equals(args[0])) {
            outcome.returned = callService(context.getBean(AuthenticationService.class), args[1], words, properties);
        } else {
            WebWorkAction action = (WebWorkAction) context.getBean(args[0]);
            outcome.action = action;
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setId(login);
            loginInfo.setLevel(level);
            action.setLoginInfo(loginInfo);
            action.getValues().getValues().putAll(values.getValues());
            if ("onQuery".equals(args[1])) {
                int currentPage = values.getObject("currentPage") == null ? 1 : values.getIntValue("currentPage");
                int pageSize = values.getObject("pageSize") == null ? 10 : values.getIntValue("pageSize");
                outcome.returned = action.onQuery(currentPage, pageSize);
            } else if ("onAction".equals(args[1])) {
                outcome.returned = invoke(action, action.getClass().getMethod("onAction", String.class),
                        values.getStringValue("action"));
            } else {
                outcome.returned = invoke(action, action.getClass().getMethod(args[1]));
            }
        }
        return outcome;
    }

    /** Calls the login service's method whose String arguments are the words and its Properties the pairs. */
    private static Object callService(AuthenticationService service, String name, List<String> words, Properties properties)
            throws Exception {
        for (Method method : AuthenticationService.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int strings = types.length - Collections.frequency(java.util.Arrays.asList(types), Properties.class);
            if (method.getName().equals(name) && strings == words.size()) {
                Object[] arguments = new Object[types.length];
                for (int i = 0, word = 0; i < types.length; i++) {
                    if (types[i] == Properties.class) {
                        arguments[i] = properties;
                    } else {
                        String text = words.get(word++);
                        arguments[i] = types[i] == String[].class ? text.split(",") : text;
                    }
                }
                return invoke(service, method, arguments);
            }
        }
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments");
    }

    private static Object invoke(Object target, Method method, Object... arguments) throws Exception {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Prints what a request gave back, each on lines of their own. */
    public static void print(Outcome outcome, PrintStream out) {
        WebWorkAction action = outcome.action;
        if (action == null) {
            out.println("return: " + WebWorkAction.GSON.toJson(outcome.returned));
            return;
        }
        if (outcome.returned instanceof taiji.snappy.web.pagination.WebPagination) {
            out.println("result: " + WebWorkAction.GSON.toJson(outcome.returned));
        } else {
            out.println("return: " + outcome.returned);
        }
        for (String message : action.getMessages()) {
            out.println("message: " + message);
        }
        for (Map.Entry<String, String> error : action.getErrors().entrySet()) {
            out.println("error: " + error.getKey() + ": " + error.getValue());
        }
        for (String line : action.getLogs()) {
            out.println("log: " + line);
        }
        if (action.getBody() != null) {
            out.println("body: " + action.getBody());
        }
        out.println("values: " + WebWorkAction.GSON.toJson(action.getValues().getValues()));
        for (String name : Collections.list(outcome.request.getAttributeNames())) {
            out.println("attribute " + name + ": " + WebWorkAction.GSON.toJson(outcome.request.getAttribute(name)));
        }
        for (String change : action.getFunction().getChanges()) {
            out.println("page: " + change);
        }
    }
}
