/*
 * Holds a named feature with a primary value and optional aliases, all kept in one array whose
 * first slot is the primary value. The constructors reject a null or empty name or value and any
 * null alias. getValue and toString read only the primary value, while matchValue accepts any
 * entry by exact, case-sensitive equality.
 */
package com.zalnoren.tee.execution.feature;

import java.io.Serializable;

public class Feature implements Serializable {

    private static final long serialVersionUID = -4979560383527606895L;

    /** Known features. */
    public static final String TARGET_NAME    = "target.name";
    public static final String TARGET_VERSION = "target.version";
    public static final String ARCH           = "arch";
    public static final String OS_NAME        = "os.name";
    public static final String OS_VERSION     = "os.version";
    public static final String JVM_NAME       = "jvm.name";
    public static final String JVM_VERSION    = "jvm.version";

    protected String           name;
    protected String[]         values;

    public Feature(String name, String value) {
        this(name, value, null);
    }

    public Feature(String name, String value, String[] valueAliases) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("null or empty name");
        }
        this.name = name;
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("null or empty value");
        }
        // An empty alias array is treated like null, giving a one-element values array.
        if (valueAliases != null && valueAliases.length > 0) {
            values = new String[valueAliases.length + 1];
            values[0] = value;
            // Aliases are copied after the primary value, so value "true" with aliases
            // {"yes","on"} gives {"true","yes","on"}.
            for (int i = 0; i < valueAliases.length; i++) {
                if (valueAliases[i] == null) {
                    throw new IllegalArgumentException(
                            "valuaAliases can't contain null entries");
                }
                values[i + 1] = valueAliases[i];
            }
        } else {
            values = new String[] { value };
        }
    }

    public String toString() {
        return '"' + name
                + "\" = \"" +
                values[0] + '"';
    }

    public String getName() {
        return name;
    }

    /**
     * Returns only the primary value, never an alias.
     */
    public String getValue() {
        return values[0];
    }

    /**
     * Null or empty input returns false before the loop, so an empty-string alias can never be
     * matched.
     */
    public boolean matchValue(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return true;
            }
        }
        return false;
    }
}
