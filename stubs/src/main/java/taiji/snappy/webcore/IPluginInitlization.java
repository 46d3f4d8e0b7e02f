/*
 * Stand-in for the host framework's interface taiji.snappy.webcore.IPluginInitlization: a plug-in's start,
 * called by the host.
 */
package taiji.snappy.webcore;

public interface IPluginInitlization {

    void init() throws Exception;
}
