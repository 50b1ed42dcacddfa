package com.zalnoren.tee.execution.feature;

public class FeatureWithNegation extends Feature {

	/** Serial version UID */
	private static final long serialVersionUID = 7633735539907342555L;

	/**
	 * {@inheritDoc}
	 */
	public FeatureWithNegation(String name, String value) {
		this(name, value, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public FeatureWithNegation(String name, String value, String[] valueAliases) {
		super(name, value, valueAliases);
	}

	/**
	 * Matches values as <code>Feature.matchValue</code> with the extension
	 * that it treats the first leading '!' in input and return false if
	 * <code>Feature.matchValue</code> returns true and true if returns false.
	 * 
	 * @return true if value input matches feature values or not
	 *         depending on first character '!'.
	 */
	public boolean matchValue(String value) {
		boolean negate = false;
		if (value != null) {
			// Input is trimmed before the '!' check, so " !x" negates x. Only one leading '!' is
			// stripped.
			value = value.trim();
			if (value.length() > 0) {
				negate = value.charAt(0) == '!';
			}
			if (negate) {
				value = value.substring(1);
			}
		}
		// Null or empty input gives false. A bare "!" leaves an empty value that fails the base
		// match and so yields true.
		boolean res = super.matchValue(value);
		return negate ? !res : res;
	}
}
