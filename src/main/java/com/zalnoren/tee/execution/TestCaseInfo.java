package com.zalnoren.tee.execution;

import com.zalnoren.tee.util.Id;

import java.net.URL;

/**
 * A test case is a group of test <code>entities</code> that refer to the
 * same physical <code>tested object (TO)</code> and are based on common 
 * <code>testing technology</code>. The test case is constructed according to 
 * the <code>Test Case Project</code> structure.
 * <br>
 * The following properties defined by the project template should be visible 
 * from an instance of this interface, by implementing the appropriate getter
 * and optional setter method:
 * <ul> 
 * <li> Test Class 
 * <li> Name
 * <li> Vendor
 * <li> Description
 * <li> Owner <code>testing framework</code> id
 * <li> Target <code>feature profile</code> id
 * </ul> 
 * 
 * @see Task
 * 
 */
public interface TestCaseInfo {
	
	/**
	 * Manifest attribute set, containing the unique name of the test case.
	 */
	public static final String ATR_NAME = "TestCase-Name"; 
	
	/**
	 * Manifest attribute set, containing the version of the test case.
	 */
	public static final String ATR_VERSION = "TestCase-Version";
	
	/**
	 * Manifest attribute set, containing the name of the company or organization 
	 * that is the author of the test case.
	 */
	public static final String ATR_VENDOR = "TestCase-Vendor";
	
	/**
	 * Manifest attribute set, containing details about the test case.
	 */
	public static final String ATR_DESCIPTION = "TestCase-Description";
	
	/**
	 * Manifest attribute set, containing the name of the test class. The name of
	 * the test class is qualified according the package hierarchy.
	 */
	public static final String ATR_CLASS = "TestCase-Class";
	
	/**
	 * Manifest attribute set, containing list of the data paths - the relative paths
	 * that will be used by the test class (the test class fetches the paths as resources).
	 */
	public static final String ATR_DATA = "TestCase-Data";
	
	/**
	 * Manifest attribute set, containing the name of the testing framework. 
	 */
	public static final String ATR_TFW_NAME = "TFW-Name";
	
	/**
	 * Manifest attribute set, containing the version of the testing framework. 
	 */
	public static final String ATR_TFW_VERSION = "TFW-Version";
	
	/**
	 * Manifest attribute set, containing the name of the Feature Profile that is
	 * target of the test case.	
	 */
	public static final String ATR_TARGET_NAME = "Target-Name";
	
	/**
	 * Manifest attribute set, containing the version of the Feature Profile that is
	 * target of the test case.	
	 */
	public static final String ATR_TARGET_VERSION = "Target-Version";
	
	/**
	 * Manifest attribute set, containing the test cases.
	 */
	public static final String ATR_TCS = "Test-Cases";
	
	/**
	 * Returns <code>test case identifier</code>. This identifier is a concatenation of 
	 * name, version and vendor of the test case.
	 * 
	 * @return the test case identifier.
	 */
	public Id getId();

    /**
     * Returns the test class named by the TestCase-Class manifest attribute, qualified by its
     * package.
     */
    public String getTcClass();

	/**
	 * Returns <code>target identifier</code>. It is only the ID of the 
	 * target's <code>Feature Profile</code>.
	 * 
	 * @return the identifier of the feature profile which is the test case target.
	 */
	public Id getTargetId();
	
	/**
	 * Returns <code>testing framework identifier</code>. This identifier is the 
	 * concatenation of the name and the version of the testing framework. At the same
	 * time this is the owner identifier - the testing framework that owns the test case.
	 * 
	 * @return the  owner testing framework identifier.
	 */
	public Id getTfwId();
	
	/**
	 * Returns the <code>description</code> of the test case.
	 * 
	 * @return the <code>description</code> of the test case.
	 */
	public String getDescription();
		
	/**
	 * Returns the <code>vendor</code> of the test case.
	 * 
	 * @return the <code>vendor</code> of the test case.
	 */
	public String getVendor();
		
	/**
	 * Returns the array of <code>data relative paths</code>.
	 * 
	 * @return the array of <code>data relative paths</code>.
	 */
	public String[] getDataPaths();
	
	/**
	 * Returns the array of <code>external configurations</code> for the test case.
	 * 
	 * @return the array of <code>external configuration paths</code>.
	 */
	public String[] getExternalConfigs();

	
	public URL getJarUrl();
}
