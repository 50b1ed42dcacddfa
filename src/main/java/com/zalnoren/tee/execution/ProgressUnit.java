package com.zalnoren.tee.execution;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * A type safe enum like class that specifies the unit by which the progress of
 * an operation is measured.
 * 
 */
public final class ProgressUnit implements Serializable {

	/**
	 * Version ID.
	 */
	private static final long serialVersionUID = 5083695058989872626L;

	/**
	 * A constant that represents a progress measured in <i>milliseconds</i>.
	 */
	public static final ProgressUnit MS = new ProgressUnit("ms", -1, null, true);

	/**
	 * A constant that represents a progress measured in <i>seconds</i>.
	 */
	public static final ProgressUnit SEC = new ProgressUnit("sec", 1000, MS, true);

	/**
	 * A constant that represents a progress measured in <i>minutes</i>.
	 */
	public static final ProgressUnit MIN = new ProgressUnit("min", 60, SEC, true);

	/**
	 * A constant that represents a progress measured in <i>hours</i>.
	 */
	public static final ProgressUnit HOUR = new ProgressUnit("hour", 60, MIN, true);

	/**
	 * A constant that represents a progress measured in <i>days</i>.
	 */
	public static final ProgressUnit DAY = new ProgressUnit("day", 24, HOUR, true);

	/**
	 * A constant that represents a progress measured as number of <i>passes</i>.
	 */
	public static final ProgressUnit PASS = new ProgressUnit("pass", -1, null, false);

	/**
	 * Order must match declaration order, since readResolve and asCannonical index this array by
	 * ordinal.
	 */
	private static final ProgressUnit[] VALUES =
			{ MS, SEC, MIN, HOUR, DAY, PASS };

	private static final Map LOOKUP = new Hashtable(VALUES.length);
	
	static {
		for (int i = 0; i < VALUES.length; i++) {
			// Keys are lower-cased so valueOf matches any case.
			LOOKUP.put(VALUES[i].name.toLowerCase(), VALUES[i]);
		}
	}

	/**
	 * This runs after the constants are built, which took ordinals 0 to 5 starting from the
	 * default zero; resetting it leaves them as they are.
	 */
	private static int nextOrdinal = 0;

	private final int ordinal = nextOrdinal++;

	/**
	 * Only the ordinal is serialized; these fields come back through readResolve.
	 */
	private final transient String name;
	private final transient int smallerNum;
	private final transient ProgressUnit smaller;
	private final transient boolean isTime;

	/**
	 * Private constructor that initializes the constant object.
	 * 
	 * @param name
	 *            the name by which the constant can be retrieved using the
	 *            {@link #toString() toString} and {@link #valueOf(String)
	 *            valueOf} methods.
	 * @param smallerNum
	 *            the number of units directly smaller than the current one
	 *            needed to make this unit.
	 * @param smaller
	 *            the unit directly smaller than the current.
	 * @param isTime
	 *            if <code>true</code> then this unit mesures time, otherwise
	 *            if <code>false</code> is not a time unit.
	 */
	private ProgressUnit(String name, int smallerNum, ProgressUnit smaller, boolean isTime) {
		this.name = name;
		this.smallerNum = smallerNum;
		this.smaller = smaller;
		this.isTime = isTime;
	}

	/**
	 * Returns the name of the current ProgressUnit.
	 *	
	 * @return the name of the current ProgressUnit.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Checks if this progress unit measures time.
	 * 
	 * @return <code>true</code> if the current progress unit measures time,
	 * 			and <code>false</code> otherwise.
	 */
	public boolean isTimeUnit() {
		return isTime;
	}

	/**
	 * <p>
	 * Returns the time in milliseconds corresponding to the quantity specified
	 * in the smallest time unit measureable (milliseconds).
	 * 
	 * <p>
	 * If the current <code>ProgressUnit</code> has no smaller unit the quantity
	 * is returned unchanged.
	 * 
	 * @param quantity
	 *            the number of units measured in the current time unit.
	 * @return the time in milliseconds corresponding to the quantity.
	 */
	public long asSmallest(long quantity) {
		// Walks down the chain to milliseconds, e.g. 2 HOUR becomes 120 MIN, 7200 SEC, 7200000 ms.
		// PASS and MS return the quantity unchanged; very large quantities overflow long without
		// notice.
		return (smaller != null) ? smaller.asSmallest(quantity * smallerNum) : quantity;
	}

	/**
	 * Returns the <code>ProgressUnit</code> associated with the specified
	 * string.
	 * 
	 * <p>
	 * The lookup is case-insensitive.
	 * 
	 * @param s
	 *            string representing a <code>ProgressUnit</code>.
	 * 
	 * @return The <code>ProgressUnit</code> object that represents
	 *         the progress unit associated with the specified name.
	 * 
	 * @throws IllegalArgumentException
	 *             if there is not such <code>ProgressUnit</code>.
	 */
	public static ProgressUnit valueOf(String s) {
		// A null name throws NullPointerException, not IllegalArgumentException.
		ProgressUnit res = (ProgressUnit)LOOKUP.get(s.toLowerCase());
		if (res == null) {
			throw new IllegalArgumentException("Progress unit \"" + s + "\" does not exist");
		}
		return res;
	}

	/**
	 * Returns the canonical instance of <code>ProgressUnit</code>. If the
	 * specified unit has a <code>null</code> name, the constant with the
	 * same ordinal is returned, otherwise the unit itself.
	 * 
	 * @param unit
	 *            the instance of <code>ProgressUnit</code> to resolve.
	 * @return the instance of <code>ProgressUnit</code> with a non-null name.
	 */
	public static ProgressUnit asCannonical(ProgressUnit unit) {
		// A null name marks an instance whose transient fields were not restored.
		return unit.name == null ? VALUES[unit.ordinal] : unit; 
	}

	/**
	 * Resolves a deserialized instance to the constant with the same ordinal.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Keeps deserialized units identical to the constants, so == comparisons hold.
		return VALUES[ordinal];
	}
}
