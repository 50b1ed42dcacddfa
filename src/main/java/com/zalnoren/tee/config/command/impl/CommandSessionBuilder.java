package com.zalnoren.tee.config.command.impl;

import static com.zalnoren.tee.config.ConfigConstants.ACTION_INSTALL;
import static com.zalnoren.tee.config.ConfigConstants.ACTION_INSTALL_START;
import static com.zalnoren.tee.config.ConfigConstants.ACTION_START;
import static com.zalnoren.tee.config.ConfigConstants.ACTION_STOP;
import static com.zalnoren.tee.config.ConfigConstants.ACTION_UNINSTALL;
import static com.zalnoren.tee.config.ConfigConstants.ATTRIBUTE;
import static com.zalnoren.tee.config.ConfigConstants.ATTRIBUTE_CARDINALITY;
import static com.zalnoren.tee.config.ConfigConstants.BUNDLE;
import static com.zalnoren.tee.config.ConfigConstants.BUNDLE_ACTION;
import static com.zalnoren.tee.config.ConfigConstants.BUNDLE_ACTION_DELAY;
import static com.zalnoren.tee.config.ConfigConstants.BUNDLE_OBJCLASS;
import static com.zalnoren.tee.config.ConfigConstants.FEATURE;
import static com.zalnoren.tee.config.ConfigConstants.PROPERTY;

import com.zalnoren.tee.config.command.CommandException;
import com.zalnoren.tee.config.command.CommandSession;
import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.TargetException;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.feature.FeatureMap;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tree.Tree;
import com.zalnoren.tee.tree.TreeList;
import com.zalnoren.tee.tree.TreeNode;
import com.zalnoren.tee.tree.TreeNodeIterator;
import com.zalnoren.tee.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * This class is responsible for building a command session based on configuration files.
 */
public class CommandSessionBuilder {
    
    /** Prefix for tc jar entries found in the config. */
    private static final String TCJAR_PREFIX = "tcjar://";

    /** The OSGi Test Engine session. */
    private final OsgiTarget target;
    
    /**
     * Creates a new builder.
     * 
     * @param target The OSGi Test Engine session for which the builder is associated.
     */
    public CommandSessionBuilder(OsgiTarget target) {
        this.target = target;
    }
    
    /**
     * Creates a new session.
     * 
     * @return The new empty command session; not null.
     */
    public CommandSession newSession() {
        // Each call gives a separate, empty session bound to the same target.
        return new CommandSessionImpl(target);
    }
    
    /**
     * Builds a command session on the provided session from configurations.
     * 
     * @param session The base command session to be enhanced with commands for
     *  the provided configurations; not <code>null</code>.
     * @param configs The test case configurations; maybe <code>null</code>.
     * @param tci The test case information.
     * @throws TargetException if the configurations provided cannot be build into 
     *  executable commands.
     */
    public void buildSession(CommandSession session, TreeList configs, TestCaseInfo tci) 
        throws TargetException {
        
        // A null list of configurations adds nothing to the session.
        if (configs == null) {
            return;
        }
        
        // Configurations are processed from last to first, so the last one in the list is applied
        // first.
        for (int i = configs.getSize() - 1; i >= 0; i--) {
            buildSession(session, configs.get(i), tci);
        }
    }
    
    /**
     * Expands commands for the provided configuration on the provided session.
     * 
     * @param result The base command session, i.e. the session which is to be 
     *  enhanced with more commands from this configuration; not <code>null</code>.
     * @param config Description of the configurations hierarchy which is the 
     *  base for building the session; not <code>null</code>.
     * @param tci The test case information.
     * @throws TargetException if provided configuration cannot be build into 
     *  executable commands.
     */
    private void buildSession(CommandSession result, Tree config, TestCaseInfo tci) 
        throws TargetException {
        
        if (LogManager.isDebugEnabled()) {
            LogManager.debug("[OSGi TE] Setting up configuration: " + config, null);
        }
        
        TreeNode root = config.getRoot();
        // A feature mismatch on the root fails the whole configuration, while one on a bundle node
        // only skips that bundle.
        String checkMessage = checkRequiredFeatures(root);
        
        if (checkMessage != null) {
            throw new TargetException(
                "Test case required feature mismatch: " + checkMessage);
        }

        // System properties from the root are applied before any bundle is set up.
        buildPropCommands(config.getRoot(), result);
        TreeNodeIterator bundleConfigList = root.getIterator(BUNDLE);
        
        while (bundleConfigList.hasNext()) {
            TreeNode bundleConfig = bundleConfigList.getNext();
            checkMessage = checkRequiredFeatures(bundleConfig);
            
            if (checkMessage != null) {
                if (LogManager.isDebugEnabled()) {
                    LogManager.debug("[OSGi TE] Bundle \"" + 
                                     bundleConfig.getStringContent() + "\"" + 
                                     " has unmatched required feature: " + 
                                     checkMessage + "; skipping setup.", null); 
                }
                
                // A skipped bundle gets no commands at all, neither properties nor object classes.
                continue;
            }
            buildBundleCommands(bundleConfig, result, tci);   
        }
    }
    
    /**
     * Checks whether all <code>feature</code> nodes in the provided tree match the 
     * expected platform features.
     * 
     * @param config Description of the feature nodes which should be matched.
     * @return A string describing the first feature which does not match or 
     *  <code>null</code> if there is no mismatch.
     */
    private String checkRequiredFeatures(TreeNode config) {
        FeatureMap features = target.getFeatureMap();
        TreeNodeIterator ftrs = config.getIterator(FEATURE);
        
        while (ftrs.hasNext()) {
            TreeNode node = ftrs.getNext();
            String name = node.getStringContent();
            // The expected value is taken from the first child of the feature node.
            String value = node.getChild(0).getStringContent();
            
            if (!features.match(name, value)) {
                // For example: "swtTookKit" != "DefaultSwtToolkit".
                return '"' + name + "\" != \"" + value + '"';  
            }
        }
        
        // Null means every feature matched, including the case of no feature nodes.
        return null;
    }
    
    /**
     * Extracts definitions of system properties to be configured from a tree and
     * represents these as {@link SetSystemPropertyCommand} objects added to a session.
     * 
     * @param config Description of connection based TC configurations from which 
     *  SetSystemPropertyCommand should be create and added to the session; 
     *  not <code>null</code>.
     * @param session The session to which the created commands are to be added; 
     *  not <code>null</code>.
     * @throws CommandException If the property setup cannot be done.
     */
    private static void buildPropCommands(TreeNode config, CommandSession session) 
        throws CommandException {
        TreeNodeIterator props = config.getIterator(PROPERTY);
        
        while (props.hasNext()) {
            TreeNode propNode = props.getNext();
            String key = propNode.getStringContent();
            String value = propNode.getChild(0).getStringContent();
            // Each property becomes a command on the session, in document order.
            SetSystemPropertyCommand.execute(session, key, value);                        
        }
    }
    
    /**
     * Parses a tree representing a bundle configuration on specifications of an 
     * actions that should be performed on a given bundle with a specifications 
     * of a delay after the bundle action is performed.  
     * 
     * @param bundleConfig The tree description to be parsed; not <code>null</code>.
     * @param session The session to which commands for bundle setup are to be added; 
     *  not <code>null</code>.
     * @param tci The test case information.
     * @return Always <code>true</code>.
     * @throws CommandException If this bundle configuration cannot be done.
     */
    private boolean buildBundleCommands(TreeNode bundleConfig, CommandSession session,
                                        TestCaseInfo tci) throws CommandException {
        String bundleName = bundleConfig.getStringContent();
        
        if (bundleName == null) {
            // An unchecked exception, so it is not covered by the declared CommandException.
            throw new IllegalArgumentException("Bundle is not specified!");
        }
        
        TreeNode actionNode = bundleConfig.getFirstChild(BUNDLE_ACTION, true);
        String bundleAction = (actionNode != null) ? actionNode.getStringContent() : null;
        TreeNode delayNode = bundleConfig.getFirstChild(BUNDLE_ACTION_DELAY, true);
        // A missing delay node means no wait.
        long delay = (delayNode != null) ? delayNode.getLongContent() : 0;
        
        if (LogManager.isDebugEnabled()) {
            LogManager.debug("[OSGi TE] Setting up bundle " + "\"" + bundleName + 
                             "\", action=\"" + bundleAction + "\", delay=" + delay, null);
        }
        
        // A missing action defaults to install and start.
        if (ACTION_INSTALL_START.equals(bundleAction) || bundleAction == null) {
            installAndStartBundle(session, bundleName, bundleConfig, tci, true, true);
        } else if (ACTION_INSTALL.equals(bundleAction)) {
            installAndStartBundle(session, bundleName, bundleConfig, tci, true, false);
        } else if (ACTION_START.equals(bundleAction)) {
            installAndStartBundle(session, bundleName, bundleConfig, tci, false, true);
        } else if (ACTION_STOP.equals(bundleAction)) {
            StopBundleCommand.execute(session, bundleName); 
        } else if (ACTION_UNINSTALL.equals(bundleAction)) {
            UninstallBundleCommand.execute(session, bundleName);
        } else {
            // Action names are matched exactly; any other value fails with an unchecked exception.
            throw new IllegalArgumentException("Unkown bundle action " + bundleAction);    
        }
        
        // Zero or negative delays skip the wait; the delay is in milliseconds.
        if (delay > 0) {
            if (LogManager.isDebugEnabled()) {
                LogManager.debug("[OSGi TE] Performing action delay: ", null);
            }
            // wait needs this object's monitor; an interrupt ends the delay early and is dropped.
            synchronized (this) {
                try {
                    wait(delay);
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
        
        return true;
    }
    
    /**
     * Adds commands that set up a particular bundle.
     * 
     * @param session The session to which commands for bundle setup 
     *  are to be added; not <code>null</code>.
     * @param bundleName The bundle name; not <code>null</code>.
     * @param bundleConfig The configuration description of the bundle; not <code>null</code>.
     * @param tci The test case information.
     * @param doInstall Whether bundle install command should be added.
     * @param doStart Whether bundle start command should be added.
     * @throws CommandException if a specific bundle cannot be set up.
     */
    private void installAndStartBundle(CommandSession session, String bundleName, 
                                       TreeNode bundleConfig, TestCaseInfo tci, 
                                boolean doInstall, boolean doStart) throws CommandException {
        // A bundle already found by name is never installed again, whatever the action.
        Bundle bundle = target.findBundle(bundleName);
        
        if (bundle == null) {
            if (doInstall) {         
                InputStream in = null;
                
                try {
                    if (bundleName.startsWith(TCJAR_PREFIX)) {
                        String tcEntryName =
                            bundleName.substring(TCJAR_PREFIX.length());
                        in = Util.openJarEntry(tci.getJarUrl(), tcEntryName);
                    }
                    
                    bundle = InstallBundleCommand.execute(session, bundleName, in);
                } catch (IOException e) {
                    throw new CommandException("Error installing bundle: " + 
                                               bundleName, e);
                } finally {
                    // The stream is closed after the install whether it succeeded or not; a close
                    // failure is ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                } 
            } else {
                // Reached for the start action on a bundle that is not found by name.
                bundle = StartBundleCommand.execute(session, bundleName);
            }
        } else {
            // An existing bundle with its own property nodes is stopped first so the properties
            // are in place before it runs again.
            if (bundleConfig.getIterator(PROPERTY).hasNext()) {
                // stop the bundle before its properties are set
                StopBundleCommand.execute(session, bundle);
            }
        }
        // Bundle properties are applied after install or stop and before the start below.
        buildPropCommands(bundleConfig, session);
        
        // After an install, start only if the bundle is not already active; for the start action,
        // always start. An existing bundle stopped above is restarted by install&start and start,
        // but stays stopped under install.
        if (doStart && (!doInstall || bundle.getState() != Bundle.ACTIVE)) {   
            StartBundleCommand.execute(session, bundle);
        }
        // Object classes are bound to the bundle's location, so they are set up once the bundle
        // exists.
        buildOcdCommands(bundle.getLocation(), bundleConfig, session);
    }
    
    /**
     * Adds commands to the provided session that change configuration 
     * data into the provided bundle configuration configuration data 
     * specifications.   
     * 
     * @param location The location of the bundle; maybe <code>null</code>
     * @param bundleConfig The tree description to be parsed.
     * @param session The session to which commands for changing the OSGi 
     *  configuration data are to be added.
     * @throws CommandException If the setup cannot be done, for example it is 
     *  not possible to create a configuration data for an OCD.
     */
    private static void buildOcdCommands(String location, 
                                         TreeNode bundleConfig, CommandSession session) 
        throws CommandException {
        TreeNodeIterator iter = bundleConfig.getIterator(BUNDLE_OBJCLASS);
     
        while (iter.hasNext()) {           
            TreeNode ocd = iter.getNext();
            String ocdId = ocd.getStringContent();
            Dictionary propsToChange = new Hashtable();
            
            TreeNodeIterator attrs = ocd.getIterator(ATTRIBUTE);
            
            while (attrs.hasNext()) {
                TreeNode attribute = attrs.getNext();
                // Every attribute needs a cardinality node: 0 reads one value, a positive number a
                // fixed-size array, a negative one a vector.
                int cardinality = attribute.getFirstChild(
                    ATTRIBUTE_CARDINALITY, true).getIntContent();
                Object value = null, array[];
                Vector vector;
                
                // The single value is the first child that is not the cardinality node; with no
                // such child it stays null.
                if (cardinality == 0) {
                    for (int k = 0; k < attribute.getSize(); k++) {
                        TreeNode child = attribute.getChild(k); 
                        
                        if (!child.getModelNodeName().equals(ATTRIBUTE_CARDINALITY)) {
                            value = child.getContent();
                            break;    
                        }
                    }
                } else if (cardinality > 0) {
                    // array with fixed length
                    array = new Object[cardinality];
                    int n = 0;
                    for (int k = 0; k < attribute.getSize(); k++) {
                        TreeNode child = attribute.getChild(k);
                        
                        if (!child.getModelNodeName().equals(ATTRIBUTE_CARDINALITY)) {
                            array[n++] = child.getContent();
                        }
                    }
                    // ConfigurationAdmin takes arrays of the values' own type, not Object[]
                    value = (n > 0 ? java.lang.reflect.Array.newInstance(array[0].getClass(), cardinality) : array);
                    System.arraycopy(array, 0, value, 0, n);
                } else {
                    // vector
                    vector = new Vector(-cardinality);
                    
                    // For cardinality -5 the vector starts with capacity 5 but grows to hold every
                    // value child.
                    for (int k = 0; k < attribute.getSize(); k++) {
                        TreeNode child = attribute.getChild(k);
                        
                        if (!child.getModelNodeName().equals(ATTRIBUTE_CARDINALITY)) {
                            vector.addElement(child.getContent());
                        }
                    }
                    value = vector;
                }
                // A null value here, from cardinality 0 without a value child, makes Hashtable.put
                // throw.
                propsToChange.put(attribute.getStringContent(), value);
            }
            
            if (LogManager.isDebugEnabled()) {
                LogManager.debug(ocdId + " := " + propsToChange, null);
            }
            // One change command per object class, each bound to the bundle's location.
            ChangeOcdCommand.execute(session, location, ocdId, propsToChange);
        }
    }
}
