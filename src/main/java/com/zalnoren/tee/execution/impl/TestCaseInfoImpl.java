package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.util.Id;

import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Basic implementation of the <i><code>TestCaseInfo</code></i> interface.
 */
public class TestCaseInfoImpl implements TestCaseInfo {

	/** The Id of the test case. */
	private final Id tcId;
	/** The id of te tfw. */
	private final Id tfwId;
	/** The Id of the target, in which the test case should be run. */
	private final Id targetId;

	/** The vendor of the test case */
	private final String tcVendor;
	/** The Description of the test case. */
	private final String tcDescription;
	/** The Class, which runs the test execution of the test case. */
	private final String tcClass;

	/** The URL of the test case. */
	private final URL tcUrl;

	/** All test datas for the test execution. */
	private final String[] tcDataPaths;

	/** All external configuration files for the test execution. */
	private final String[] externalConfigs;

	/**
	 * Initializes all references from the specified manifest attributes.
	 *
	 * @param tcUrl The URL of the test case.
	 * @param atr The attributes of the manifest,
	 *              where the test information is stored.
	 * @param externalConfigs All external configuration files for
	 *        the test execution.This value could be null.
	 */
	public TestCaseInfoImpl(URL tcUrl, Map atr, String[] externalConfigs) {
		// tcUrl is required. atr must also be non-null because it is read directly.
		if (tcUrl == null) {
			throw new IllegalArgumentException("tcUrl");
		}
		this.tcUrl = tcUrl;

		tcId = new Id((String) atr.get(ATR_NAME), (String) atr.get(ATR_VERSION));
		tfwId = new Id((String) atr.get(ATR_TFW_NAME), (String) atr.get(ATR_TFW_VERSION));
		targetId = new Id((String) atr.get(ATR_TARGET_NAME), (String) atr.get(ATR_TARGET_VERSION));

		tcVendor = (String) atr.get(ATR_VENDOR);
		tcDescription = (String) atr.get(ATR_DESCIPTION);
		tcClass = (String) atr.get(ATR_CLASS);

		/*
		 * Split the data list on spaces, comas and tabulations.
		 */
		String dataList = (String) atr.get(ATR_DATA);
		if (dataList != null) {
			// Comma, space and tab are all delimiters, and repeated delimiters yield no empty
			// entries. For example, "a.txt, b.txt\tc.txt" gives three paths.
			StringTokenizer tokens = new StringTokenizer(dataList, ", \t");
			tcDataPaths = new String[tokens.countTokens()];
			int index = 0;
			while (tokens.hasMoreTokens()) {
				tcDataPaths[index] = tokens.nextToken();
				index++;
			}
		} else {
			// A missing TestCase-Data attribute gives an empty array, never null.
			tcDataPaths = new String[0];
		}

		if (externalConfigs != null) {
			this.externalConfigs = externalConfigs;
		} else {
			// A null externalConfigs is stored as an empty array, so getExternalConfigs never
			// returns null.
			this.externalConfigs = new String[0];
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getTcClass()
	 */
	public String getTcClass() {
		return tcClass;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getId()
	 */
	public Id getId() {
		return tcId;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getTargetId()
	 */
	public Id getTargetId() {
		return targetId;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getTfwId()
	 */
	public Id getTfwId() {
		return tfwId;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getDescription()
	 */
	public String getDescription() {
		return tcDescription;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getVendor()
	 */
	public String getVendor() {
		return tcVendor;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getDataPaths()
	 */
	public String[] getDataPaths() {
		return tcDataPaths;
	}

	/**
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getExternalConfigs()
	 */
	public String[] getExternalConfigs() {
		return externalConfigs;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.TestCaseInfo#getJarUrl()
	 */
	public URL getJarUrl() {
		return tcUrl;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "TestCaseInfo[ testCase=" + tcId
		       + ", tfw=" + tfwId
		       + ", target=" + targetId
		       + " ]";
	}

}
