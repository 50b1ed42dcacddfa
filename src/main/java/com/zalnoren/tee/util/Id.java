package com.zalnoren.tee.util;

import java.io.Serializable;

import org.osgi.framework.Version;

/**
 * Identifier ({@link #getName() name} and {@link #getVersion() version}).
 */
public final class Id implements Serializable {

    /**
     * An auto generated serial version uid for this class.
     */
    private static final long serialVersionUID = -2974002952103383269L;

    /**
     * Wildcard identifier.
     */
    public static final Id WILD_CARD = new Id("*", new Version(0, 0, 0));

    /**
     * The name of the resource.
     */
    private final String name;

    /**
     * The version of the resource.
     */
    private final Version version;

    /**
     * Constructs a new instance with the given name and version.
     * 
     * @param name
     *            the name of the resource; use "*" as name if null is passed.
     * @param version
     *            the version of the resource. Use "0.0.0" if null is passed.
     */
    public Id(String name, String version) {
        // A null version string becomes 0.0.0. A malformed one makes Version throw
        // IllegalArgumentException.
        this(name, version == null ? null : new Version(version));
    }

    /**
     * Constructs a new instance with the given name and version.
     * 
     * @param name
     *            the name of the resource; use "*" as name if null is passed.
     * @param version
     *            the version of the resource. Use "0.0.0" if null is passed.
     */
    public Id(String name, Version version) {
        // A null name becomes "*", so Id(null, null) equals WILD_CARD.
        this.name = name == null ? WILD_CARD.name : name;
        this.version = version == null ? WILD_CARD.version : version;
    }
    
    /**
     * Getter for id's name.
     * 
     * @return the name of this module.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Getter for id's version.
     * 
     * @return the version of this module.
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Returns true if this object is the same as the object.
     * 
     * @param object
     *            the object to compare to; if object is not instance of this class false will be returned.
     * @return true if this and object are equals.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof Id == false) {
            return false;
        }
        Id another = (Id) object;
        // Both fields are never null after construction, so they can be dereferenced without
        // checks.
        if (!this.name.equals(another.name)) {
            return false;
        }
        if (!this.version.equals(another.version)) {
            return false;
        }
        return true;
    }

    /**
     * Returns hash code for this object.
     * 
     * @return the hash code for this object.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal ids hash alike. The result is
        // name.hashCode() + 3 * version.hashCode(), with int overflow wrapping.
        return this.name.hashCode() + this.version.hashCode() * 3;
    }

    /**
     * Returns the string representation of this object.
     * 
     * @return the string representation of this object.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.name);
        // Name and version are separated by one space, for example "* 0.0.0" for the wildcard.
        sb.append(' ');
        sb.append(this.version);
        return sb.toString();
    }
}
