/*
 * Represents one OSGi framework as a test target. It wraps a BundleContext and builds a
 * configuration-admin proxy. At construction it evaluates a fixed set of feature evaluators once
 * into a FeatureMap that later callers read. It also resolves bundles from a numeric id or a
 * location string. A location string is first matched by suffix against installed locations, and
 * then, if a jar file is found, by the manifest's symbolic name and version. Whether location
 * comparisons ignore case is decided once, when the class loads, from the file separator.
 */
package com.zalnoren.tee.execution.impl;

import com.zalnoren.tee.config.command.impl.BundleAction;
import com.zalnoren.tee.config.command.impl.ConfigAdminProxy;
import com.zalnoren.tee.execution.OsgiTarget;
import com.zalnoren.tee.execution.feature.ConstantFeatureEvaluator;
import com.zalnoren.tee.execution.feature.Feature;
import com.zalnoren.tee.execution.feature.FeatureEvaluator;
import com.zalnoren.tee.execution.feature.FeatureMap;
import com.zalnoren.tee.execution.feature.SystemPropertyFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.CertManFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.ConfigAdminFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.CpuArchFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.CustomFwLoaderFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.ExtensionSupportFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.FaultManFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.FileAccessTypeFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.FlashManFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.J9ProfileFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.LazyServsFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.LoaderTypeFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.NativeTimeFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.OsNameFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.ReleaseFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.ReqClassFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.ResManFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.SecurityAlgorithmFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.SecurityFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.ServiceRegFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.SysPropFeatureEvaluator;
import com.zalnoren.tee.execution.feature.impl.TransactionManFeatureEvaluator;
import com.zalnoren.tee.execution.manager.impl.StandAloneSysProps;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.util.common.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class OsgiTargetImpl implements OsgiTarget {

  /**
   * Bundle-SymbolicName may carry directives after this character, as in
   * "com.example.app;singleton:=true". They are cut off before comparing.
   */
  private static final char BUNDLE_HEADERS_SEPARATOR = ';';

  /** The BundleContext of this OSGi test target. */
  private final BundleContext bc;

  /** The {@link ConfigAdminProxy} instance. */
  private final ConfigAdminProxy cmProxy;

  /** The {@link FeatureMap} of this OSGi test target. */
  private final FeatureMap featureMap;

  /**
   * The Map that keeps the FeatureEvaluator objects for the features supported by this test target
   * implementation. The Map keys are Strings, which represent the features supported.
   */
  private final Hashtable evaluators = new Hashtable();

  /**
   * False turns on lowercase, case-insensitive comparison of bundle locations in findBundle.
   */
  private static boolean IS_UNIX;

  static {
    String fileSeparator = PropertyUtils.getProperty(null, "file.separator", null); //$NON-NLS-1$
    // A missing file.separator property defaults to Unix-style, case-sensitive matching.
    if (fileSeparator == null) {
      IS_UNIX = true;
    } else {
      IS_UNIX = fileSeparator.equals("/"); //$NON-NLS-1$
    }
  }

  /**
   * Creates an OSGi test target for a {@link BundleContext}.
   * 
   * @param bc the BundleContext.
   */
  public OsgiTargetImpl(BundleContext bc) {
    // Fails fast before the proxy and any evaluator are created.
    if (bc == null) {
      throw new NullPointerException("bc");  //$NON-NLS-1$
    }

    this.bc = bc;

    cmProxy = new ConfigAdminProxy(this.bc);

    // Evaluators whose constructors take this receive a partly constructed target: bc and cmProxy
    // are already set, but featureMap is still null.
    addFeatureEvaluator(new ConstantFeatureEvaluator(Feature.TARGET_NAME, "mBedded Server", null)); //$NON-NLS-1$
    addFeatureEvaluator(new ConstantFeatureEvaluator(Feature.TARGET_VERSION, "5.2", null)); //$NON-NLS-1$
    addFeatureEvaluator(new CpuArchFeatureEvaluator(this));
    addFeatureEvaluator(new OsNameFeatureEvaluator(this));
    addFeatureEvaluator(new SystemPropertyFeatureEvaluator(Feature.OS_VERSION,
        new String[] {"os.version"})); //$NON-NLS-1$
    addFeatureEvaluator(new SystemPropertyFeatureEvaluator(Feature.JVM_NAME,
        new String[] {"java.vm.name", "jvm.name", "java.name", "java.vm.vendor", "java.vendor"}, true)); //$NON-NLS-1$
    addFeatureEvaluator(new SystemPropertyFeatureEvaluator(Feature.JVM_VERSION,
        new String[] {"java.vm.version", "jvm.version", "java.version"})); //$NON-NLS-1$ //$NON-NLS-2$
    addFeatureEvaluator(new ConfigAdminFeatureEvaluator(this));
    addFeatureEvaluator(new ResManFeatureEvaluator(this));
    addFeatureEvaluator(new FaultManFeatureEvaluator(this));
    addFeatureEvaluator(new CertManFeatureEvaluator(this));
    addFeatureEvaluator(new FlashManFeatureEvaluator(this));
    addFeatureEvaluator(new SecurityFeatureEvaluator(this));
    addFeatureEvaluator(new FileAccessTypeFeatureEvaluator(this));
    addFeatureEvaluator(new LoaderTypeFeatureEvaluator(this));
    addFeatureEvaluator(new NativeTimeFeatureEvaluator());
    addFeatureEvaluator(new LazyServsFeatureEvaluator());
    addFeatureEvaluator(new ReleaseFeatureEvaluator());
    addFeatureEvaluator(new ExtensionSupportFeatureEvaluator());
    addFeatureEvaluator(new CustomFwLoaderFeatureEvaluator());
    addFeatureEvaluator(new TransactionManFeatureEvaluator(this));
    addFeatureEvaluator(new J9ProfileFeatureEvaluator(this));
    // This constructor blocks for about 100 ms while ServiceRegFeatureEvaluator samples the
    // registered services.
    addFeatureEvaluator(new ServiceRegFeatureEvaluator(this));
    // The properties snapshot is taken only on the first construction in this class loader, so
    // later targets reuse it.
    addFeatureEvaluator(new SysPropFeatureEvaluator(this));
    addFeatureEvaluator(new SecurityAlgorithmFeatureEvaluator(this));
    
    try {
      // Reflection probes for Bundle.loadClass, so ReqClassFeatureEvaluator is added only when the
      // framework API provides it. A SecurityException or a missing method leaves that feature
      // out.
      Bundle.class.getMethod("loadClass", new Class[]{String.class}); //$NON-NLS-1$
      addFeatureEvaluator(new ReqClassFeatureEvaluator(this));
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {}
    

    // The array has one slot per evaluator, and each evaluator runs exactly once here. Hashtable
    // enumeration order is unspecified, so features arrive in no set order. The FeatureMap is
    // fixed for the life of the target.
    Feature[] features = new Feature[this.evaluators.size()];
    Enumeration evals = this.evaluators.elements();
    int index = 0;
    while (evals.hasMoreElements()) {
      features[index] = ((FeatureEvaluator) evals.nextElement()).evaluate();
      index++;
    }

    this.featureMap = new FeatureMap(features);
  }

  /**
   * See {@link OsgiTarget#getFeatureMap()}.
   * 
   * @return the FeatureMap of this target
   */
  public FeatureMap getFeatureMap() {
    return this.featureMap;
  }

  /**
   * See {@link OsgiTarget#getBundleContext()}.
   * 
   * @return the BundleContext of this target
   */
  public BundleContext getBundleContext() {
    return this.bc;
  }

  /**
   * See {@link OsgiTarget#findBundle(Object)}.
   * 
   * @param locator
   *          the Object by which the needed {@link Bundle} is identyfied.
   * @return the corresponding {@link Bundle} locator or <code>null</code>.
   */
  public Bundle findBundle(Object locator) {
    Bundle result = null;
    // A Long is taken as a bundle id, and getBundle returns null when no bundle has it. Any other
    // locator type, including null, yields null.
    if (locator instanceof Long) {
      result = this.bc.getBundle(((Long) locator).longValue());
    } else if (locator instanceof String) {
      // Backslashes become slashes before any comparison; the installed locations themselves are
      // not converted.
      String location = ((String) locator).replace('\\', '/');
      if (!IS_UNIX) {
        // simulate case insensitive
        location = location.toLowerCase();
      }
      
      final Bundle[] bundles = bc.getBundles();
      for (int i = 0; i < bundles.length; i++) {
        String current = bundles[i].getLocation();
        if (!IS_UNIX) {
          // simulate case insensitive
          current = current.toLowerCase();
        }
        // Suffix match: "lib/a.jar" matches an installed location "file:/opt/lib/a.jar", and an
        // installed location ending in "lib/a.jar/" matches too. The first match in getBundles
        // order wins.
        if (current.endsWith(location) || current.endsWith(location + '/')) {
          result = bundles[i];
          break;
        }
      }
      
      // The file checks run even after a location match, and a manifest match found below replaces
      // that result.
      File bundleFile = new File(location);
      if (!bundleFile.exists()) {
        // the specified location is not valid, try mbs.bundles.base
        String base = PropertyUtils.getProperty(bc, BundleAction.BUNDLES_BASE_PROPERTY, null);
        if (base != null) {
          // The base is joined by plain concatenation, so it needs its own trailing separator:
          // base "/opt/bundles/" plus "a.jar" gives "/opt/bundles/a.jar".
          bundleFile = new File(base + location);
        }
      }
      if (bundleFile.exists()) {
        // now check if the location resolves to an already installed bundle
        JarFile bundleJar = null;
        try {
          // A file that is not a zip archive makes JarFile throw an IOException. That case is
          // logged and the earlier result is kept.
          bundleJar = new JarFile(bundleFile);
          Manifest mf = bundleJar.getManifest();
          // a jar without a manifest has no identity to match
          Attributes attr = (mf != null) ? mf.getMainAttributes() : new Attributes();
          String symName = attr.getValue(new Attributes.Name("Bundle-SymbolicName")); //$NON-NLS-1$
          if (symName != null) {
            if (symName.indexOf(BUNDLE_HEADERS_SEPARATOR) != -1) {
              symName = symName.substring(0, symName.indexOf(BUNDLE_HEADERS_SEPARATOR));
            }

            // When this property is true, the first installed bundle with the same symbolic name
            // is returned regardless of version. If none matches, the location result from above
            // is returned, and the finally block still closes the jar.
            boolean compareOnlySymNames = StandAloneSysProps.TEE_EXECUTION_OSGI_COMPARE_ONLY_SYM_NAMES
                .getBooleanValue();
            if (compareOnlySymNames) {
              for (int i = 0; i < bundles.length; i++) {
                if (symName.equals(bundles[i].getSymbolicName())) {
                  result = bundles[i];
                  break;
                }
              }
              return result;
            }
            
            String versionStr = attr.getValue(new Attributes.Name("Bundle-Version")); //$NON-NLS-1$
            // A manifest without Bundle-Version matches only bundles whose version equals
            // Version.emptyVersion (0.0.0). A malformed version string makes the Version
            // constructor throw IllegalArgumentException, which is not caught here.
            Version version = (versionStr != null) ? new Version(versionStr) : Version.emptyVersion;
            for (int i = 0; i < bundles.length; i++) {
              if (symName.equals(bundles[i].getSymbolicName())) {
                // The symbolic name and the exact version must both match, so a jar at 1.2.0 does
                // not find an installed 1.2.1.
                if (version.equals(bundles[i].getVersion())) {
                  result = bundles[i];
                  break;
                }
              }
            }
          }
        } catch (IOException e) {
          if (LogManager.isErrorEnabled()) {
            LogManager.error("Failed to parse bundle manifest for location:" + location, e); //$NON-NLS-1$
          }
        } finally {
          if (bundleJar != null) {
            try {
              // Closing in finally releases the jar's file handle on every path. A failure to
              // close is ignored.
              bundleJar.close();
            } catch (IOException e) {
              // ignored
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * See {@link OsgiTarget#isHostBundleActive()}.
   * 
   * @return <code>true</code> if the host bundle of this target is active and
   *         <code>false</code> otherwise
   */
  public boolean isHostBundleActive() {
    // Reads the live state of the bundle that owns the context on each call, unlike the feature
    // map, which is computed once.
    return bc.getBundle().getState() == Bundle.ACTIVE;
  }

  public ConfigAdminProxy getConfigAdminProxy() {
    return cmProxy;
  }

  /**
   * Adds the given {@link FeatureEvaluator} to the Map <code>evaluators</code> with its
   * feature name for a key.
   * @param evaluator a feature evaluator.
   */
  private void addFeatureEvaluator(FeatureEvaluator evaluator) {
    String name = evaluator.getFeatureName();
    // Feature names must be unique, and a second evaluator for the same name throws rather than
    // replacing the first, which aborts the constructor.
    if (this.evaluators.get(name) != null) {
      throw new IllegalArgumentException("FeatureEvaluator for feature \"" + name //$NON-NLS-1$
          + "\" already added."); //$NON-NLS-1$
    }
    this.evaluators.put(name, evaluator);
  }
}
