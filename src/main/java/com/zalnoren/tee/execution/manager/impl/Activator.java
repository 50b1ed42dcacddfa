package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.impl.OsgiTargetImpl;
import com.zalnoren.tee.execution.impl.PackageRefresher;
import com.zalnoren.tee.execution.impl.TestExecutorImpl;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.logging.impl.LogServiceLogger;
import com.zalnoren.tee.tfw.TestingFramework;
import com.zalnoren.tee.tfw.osgi.OsgiTestingFramework;
import com.zalnoren.tee.tree.model.Model;
import com.zalnoren.tee.tree.model.ModelSpace;
import com.zalnoren.tee.util.Util;
import com.zalnoren.tee.util.osgi.FrameworkAccessProxy;
import com.zalnoren.tee.util.xml.ModelConvertor;
import com.zalnoren.util.common.PropertyUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceRegistration;

/**
 * <p>Activator class for the Execution management service.</p>
 *
 * @see org.osgi.framework.BundleActivator
 */
public final class Activator implements BundleActivator, FrameworkListener {
    /** Defines whether we should automatically run one or more projects upon startup. */
    private static final String PROP_AUTO = "tee.sa.osgi.auto";
    /** Semicolon-separated paths to the project(s) to run automatically. */
    private static final String PROP_AUTO_PROJECTS = "tee.sa.osgi.auto.projects";
    /** Default file for auto projects. */
    private static final String DEF_AUTO_PROJECTS = "auto_project.xml";
    /** Defines whether to exit after processing the automatically run projects. */
    private static final String PROP_AUTO_EXIT = "tee.sa.osgi.auto.exit";
    /** Defines the timeout for waiting test suites to finish. */
    private static final String PROP_AUTO_EXIT_TIMEOUT = "tee.sa.osgi.auto.exit.timeout";
    /** Event manager. */
    private EventManager eventManager;
    /** The list of models that should be registered. */
    private static final String [] MODELS = new String [] {
        "osgi_config_model.xml",
        "project_model.xml",
    };
    /** The bundle context of the TEE. */
    private BundleContext bundleContext;
    /** The names of the registered models. */
    private List models;
    /** The management service registration object. */
    private ServiceRegistration mgmtReg;
    /** The registered management service. */
    private TeeManager managementService;
    /** The test executor. */
    private TestExecutorImpl testExecutor;
    /** The registration of TEE's own testing framework. */
    private ServiceRegistration tfwReg;
    /** If <code>true</code>, activation is already performed, and only waiting for framework start is in progress. */
    private boolean activationCommenced;

    /**
     * This method initializes the TEE bundle. If the framework has not fully started yet,
     * the management service is registered only when the framework start event arrives.
     * Thus, if the <code>start()</code> method finishes successfully, the management service may not be immediately available.
     *
     * @param bundleContext the bundle context of the TEE
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     * @throws Exception if the initialization fails due to some exception (closes the event manager and the log manager after logging the exception)
     */
    public void start(BundleContext bundleContext) throws Exception {
        // catch any errors that may occur while initializing
        try {
            // load system properties
            StandAloneSysProps.initialize(bundleContext);

            // initialize the logger
            // this line must be called as early as possible in order to start properly logging all the events of the application
            LogManager.init(new LogServiceLogger(bundleContext));

            // initialize the event manager
            eventManager = new EventManager();

            // keep the bundle context for later use
            this.bundleContext = bundleContext;
            // initialize the OSGi access proxy
            FrameworkAccessProxy.setUp(bundleContext);

            PackageRefresher.initInstance(bundleContext);

            // Only when the framework vendor is Eclipse is package refresh switched on through the
            // standalone property.
            String vendor = bundleContext.getProperty(Constants.FRAMEWORK_VENDOR);
            if (vendor.equalsIgnoreCase("Eclipse")) {
                StandAloneSysProps.TEE_EXECUTION_OSGI_REFRESHPACKAGES.setValue(Boolean.TRUE.toString());
            }

            // register all the models
            registerModels();

            // register TEE's own testing framework
            tfwReg = bundleContext.registerService(TestingFramework.class.getName(), new OsgiTestingFramework(), null);

            // initialize the test executor
            testExecutor = new TestExecutorImpl(new OsgiTargetImpl(bundleContext));

            // if we've not fully started yet, register the framework listener to continue when we fully start
            bundleContext.addFrameworkListener(this);
            // The listener is added before the system bundle is checked. This means a STARTED event
            // that arrives in between is not missed. performStart() ignores a second call, so
            // handling both paths is harmless.
            if (bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID).getState() == Bundle.ACTIVE) {
                // the framework is started, we're most probably started as a bundle
                performStart();
                // deregister the listener
                bundleContext.removeFrameworkListener(this);
            }
        }

        // clean up on error
        catch (Throwable t) {
            // TODO: how to handle a situation in which the *log sub-system* is up, but the runner initialization failed? how to notify the user that STARTING has failed?
            cleanUp(t); // re-throw the error
        }
    }

    /**
     * Release the bundle.
     *
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception {
        // The service is unregistered before the executor closes, so clients cannot reach a closed
        // executor through it. The finally block closes the event manager and logger even if a
        // step above throws.
        try {
            bundleContext.removeFrameworkListener(this);

            // unregister the management service
            if (mgmtReg != null) {
                mgmtReg.unregister();
                mgmtReg = null;
                managementService = null;
            }
            // close the test executor
            testExecutor.close();
            testExecutor = null;
            tfwReg.unregister();
            tfwReg = null;
            // unregister the models
            unregisterModels();
            // clean the package refresher
            PackageRefresher.ruinInstance();
            // clean the OSGi access proxy
            FrameworkAccessProxy.tearDown();

            this.bundleContext = null;
        } finally {
            cleanUp(null);
        }
    }

    /**
     * Only STARTED is handled. The listener is removed whatever the outcome, and failures are
     * logged rather than thrown.
     */
    public void frameworkEvent(FrameworkEvent frameworkEvent) {
        // OSGi is fully started now
        if (frameworkEvent.getType() == FrameworkEvent.STARTED) {
            try {
                performStart();
            } catch (Exception e) {
                if (LogManager.isErrorEnabled())
                    LogManager.error("Failed to activate TEE!", e);
            } finally {
                // clean up
                bundleContext.removeFrameworkListener(this);
            }
        }
    }

    /**
     * Performs the required activation actions (register management service, run auto projects).
     */
    private void performStart() {
        // The flag is checked and set under this monitor, so start() and the STARTED event cannot
        // both register the service.
        synchronized (this) {
            if (activationCommenced)
                return;
            else
                activationCommenced = true;
        }

        //register the management service
        managementService = new TeeManagerImpl(bundleContext, testExecutor);
        // managementService is assigned before registration because processAutoProjects() passes
        // it to the auto thread.
        mgmtReg = bundleContext.registerService(TeeManager.class.getName(), managementService, null);

        // deploy and run auto projects
        processAutoProjects();
    }

    /**
     * Closes the event manager and the log manager.
     * Logs the given cause for failure, if the logger is initialized, and re-throws it wrapped in an exception.
     */
    private void cleanUp(Throwable t) throws Exception {
        // The event manager is closed first. The logger is closed in finally even if that fails.
        // The cause goes to the log while it is open, otherwise to standard error.
        try {
            // close the event manager
            if (eventManager != null) {
                eventManager.close();
                eventManager = null;
            }
        }
        finally {
            // close the log manager
            if (!LogManager.isClosed()) {
                if (t != null)
                    LogManager.error("Error while starting bundle!", t);
                LogManager.close();
            }
            else
                if (t != null)
                    t.printStackTrace();
            // A non-null cause is always rethrown wrapped, so start() fails. With null, the method
            // returns normally.
            if (t != null)
                // re-throw the error wrapped in an exception
                throw new Exception(t);
        }
    }

    /**
     * Registers all the models, placed as resources in the bundle jar,
     * in the models repository.
     *
     * @throws Exception if an error occurred
     */
    private void registerModels() throws Exception {
        // Names are recorded in registration order for unregisterModels(). If a later model fails,
        // the names added earlier stay recorded.
        models = new ArrayList(MODELS.length);
        ModelConvertor modelConvertor = Util.getModelConvertor();
        for (int i = 0; i < MODELS.length; i++)
            registerModel(modelConvertor, MODELS[i]);
    }

    /**
     * Registers a single model.
     *
     * @param modelConvertor the convertor used to import the model
     * @param model the name of the model to register
     * @throws Exception if an error occurred while registering the model
     */
    private void registerModel(ModelConvertor modelConvertor, String model) throws Exception {
        URL url = bundleContext.getBundle().getResource(model);
        Model m = (Model)modelConvertor.importStructure(url);
        // The name is recorded because removal from ModelSpace is done by name.
        models.add(m.getName());
        ModelSpace.add(m);
    }

    /**
     * Unregisters all the <code>Model</code>s registered using
     * {@link #registerModels()} method and removes them from
     * {@link com.zalnoren.tee.tree.model.ModelSpace model space}.
     *
     * @throws Exception if an error occurred while unregistering a model
     */
    private void unregisterModels() throws Exception {
        for (Iterator it = models.iterator(); it.hasNext(); ) {
            String name = (String)it.next();
            ModelSpace.remove(name);
        }

        models.clear();
        models = null;
    }

    /**
     * Searches for the "tee.sa.osgi.auto*" properties and, if asked,
     * creates and starts a special thread for adding and starting
     * auto projects.
     */
    private void processAutoProjects() {
        boolean auto = PropertyUtils.getBoolean(bundleContext, PROP_AUTO);

        // Auto projects run only when the auto property is true.
        if (!auto) return;

        String projectsStr = PropertyUtils.getProperty(bundleContext, PROP_AUTO_PROJECTS, DEF_AUTO_PROJECTS);
        // StringTokenizer drops empty tokens, and each path is trimmed. For example, "a.xml;
        // b.xml;;c.xml" gives [a.xml, b.xml, c.xml]. If the property is unset, auto_project.xml is
        // used.
        StringTokenizer st = new StringTokenizer(projectsStr, ";");
        String[] projects = new String[st.countTokens()];
        for (int i = 0; i < projects.length; i++)
            projects[i] = st.nextToken().trim();

        boolean exit = PropertyUtils.getBoolean(bundleContext, PROP_AUTO_EXIT);
        // -1 is used when the timeout property is absent.
        long timeout = PropertyUtils.getLong(bundleContext, PROP_AUTO_EXIT_TIMEOUT, -1);

        //start the thread
        AutoExecutionThread thread = new AutoExecutionThread(bundleContext, managementService, projects, exit, timeout);
        thread.start();
    }
}
