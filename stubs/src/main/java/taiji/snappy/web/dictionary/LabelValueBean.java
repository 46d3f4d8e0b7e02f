/*
 * Stand-in for the host framework's class taiji.snappy.web.dictionary.LabelValueBean: one dictionary entry.
 */
package taiji.snappy.web.dictionary;

import java.util.Properties;

public class LabelValueBean {

    private final String value;

    private final String label;

    private final Properties properties;

    /** 1 enabled, 0 disabled. */
    private final int flag;

    private Dictionary childs;

    public LabelValueBean(String value, String label, Properties properties, Dictionary childs, int flag) {
        this.value = value;
        this.label = label;
        this.properties = properties;
        this.childs = childs;
        this.flag = flag;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public Properties getProperties() {
        return properties;
    }

    public int getFlag() {
        return flag;
    }

    public Dictionary getChilds() {
        return childs;
    }

    public void setChilds(Dictionary childs) {
        this.childs = childs;
    }
}
