/*
 * Stand-in for the host framework's class taiji.snappy.webcore.WebCoreConfiguration: the host's settings,
 * read from system properties (-Dkey=value).
 */
package taiji.snappy.webcore;

public class WebCoreConfiguration {

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
