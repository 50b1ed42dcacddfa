package com.zalnoren.tee.execution.feature;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Features keyed by name, at most one per name. The content is only filled in the constructor.
 */
public class FeatureMap implements Serializable {

    private static final long serialVersionUID = -7433118982249903731L;

    private final Dictionary  features;
    /**
     * Cached toString result. The map only changes in the constructor, so the cache never goes
     * stale.
     */
    private String            stringed;

    /**
     * 
     * @param features
     *            array with available features.
     * @throws IllegalArgumentException
     *             if input array is null or empty or contains
     *             null entries or if contains duplicates.
     */
    public FeatureMap(Feature[] features) {
        if (features == null || features.length == 0) {
            throw new IllegalArgumentException("null or empty features dictionary");
        }
        // Hashtable keeps no order, so toString and getList return features in hash order, not
        // input order.
        this.features = new Hashtable(features.length);
        for (int i = 0; i < features.length; i++) {
            Feature feature = features[i];
            if (feature == null) {
                throw new IllegalArgumentException(
                        "feature list contains null on position " + i);
            }
            // add throws on a repeated name, which aborts construction.
            add(feature);
        }
    }

    /**
     * A compact but readable string representation with support for lazy
     * initialization.
     * 
     * @return a compact one line string representation.
     */
    public String toString() {
        if (stringed == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("{ ");
            for (Enumeration nameEnum = features.keys(); nameEnum
                    .hasMoreElements();) {
                // Each entry prints via Feature.toString, e.g. { "arch" = "a1" }.
                sb
                        .append(features.get(nameEnum.nextElement()))
                        .append(
                                ' ');
            }
            sb.append('}');
            stringed = sb.toString();
        }
        return stringed;
    }

    public Feature get(String name) {
        return (Feature) features.get(name);
    }

    public Feature[] getList() {
        Feature[] res = new Feature[features.size()];
        Enumeration vals = features.elements();
        int index = 0;
        while (vals.hasMoreElements()) {
            res[index] = (Feature) vals.nextElement();
            index++;
        }
        return res;
    }

    public int getSize() {
        return features.size();
    }

    /**
     * @param feature
     *            the feature to match.
     * @return true if feature has name inside this map and if that feature has
     *         value equals to value passed; false if feature is null.
     */
    public boolean match(Feature feature) {
        // Matches the other feature's primary value only; its aliases are ignored.
        return feature != null && match(feature.getName(), feature.getValue());
    }

    /**
     * @param name
     *            the name of feature.
     * @param value
     *            the value to match.
     * @return true if this map contains feature with name: name and it the value
     *         feature has equals value(.equals).
     */
    public boolean match(String name, String value) {
        // Hashtable.get throws NullPointerException on a null name.
        Feature feature = (Feature) features.get(name);
        return feature != null && feature.matchValue(value);
    }

    private void add(Feature feature) {
        String name = feature.getName();
        // Feature guarantees a non-empty name, so Hashtable's rejection of null keys never
        // triggers here.
        if (features.get(name) != null) {
            throw new IllegalArgumentException("Duplicate feature: " + name);
        }
        features.put(name, feature);
    }
}
