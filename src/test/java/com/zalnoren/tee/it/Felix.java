package com.zalnoren.tee.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs TEE in Felix as the build lays it out under target/felix, over a work folder of its own
 * (projects, testcases, configs, logs), and makes the bundles the tests need from the test
 * classes.
 */
public final class Felix {

    static final File LAYOUT = new File("target/felix").getAbsoluteFile();

    final File dir;
    final File projects;
    final File testcases;
    final File configs;
    final File logs;

    Felix(String name) throws IOException {
        dir = new File("target/it/" + name).getAbsoluteFile();
        delete(dir);
        projects = mkdir("projects");
        testcases = mkdir("testcases");
        configs = mkdir("configs");
        logs = mkdir("logs");
    }

    private File mkdir(String name) {
        File f = new File(dir, name);
        f.mkdirs();
        return f;
    }

    /** The framework properties that point TEE at the work folder. */
    Map<String, String> teeProps() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("tee.sa.osgi.base.projects", projects.getPath());
        props.put("tee.sa.osgi.base.testcases", testcases.getPath());
        props.put("tee.sa.osgi.base.configs", configs.getPath());
        props.put("tee.sa.osgi.base.logs", logs.getPath());
        props.put("tee.sa.osgi.sleepBetweenProjects", "100");
        props.put("org.osgi.framework.bsnversion", "multiple");
        return props;
    }

    /** Writes a file in the work folder. */
    File write(String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A project file of a pass-counted run of the given test cases. */
    File project(String name, String execution, String... testcases) throws IOException {
        StringBuilder tcs = new StringBuilder();
        for (String tc : testcases)
            tcs.append("<testcase>").append(tc).append("</testcase>\n");
        return write("projects/" + name + ".xml", "<project tree:modelref=\"project\">\n<name>" + name
                + "</name>\n<execution>\n" + execution + "<tunit>min</tunit><timeout>5</timeout>\n<testcases>\n"
                + tcs + "</testcases>\n</execution>\n</project>\n");
    }

    /**
     * A test case bundle in the testcases folder whose TestCase-Class is the given class; more
     * headers and entries may be added.
     */
    File testCase(String name, Class<?> tcClass, String headers, Map<String, byte[]> entries, Class<?>... more)
            throws IOException {
        Class<?>[] classes = Arrays.copyOf(more, more.length + 1);
        classes[more.length] = tcClass;
        return jar(new File(testcases, name + ".jar"), "Bundle-SymbolicName: it." + name + "\nTestCase-Name: " + name
                + "\nTestCase-Version: 1.0.0\nTestCase-Class: " + tcClass.getName()
                + "\nTFW-Name: Osgi R4.2 matcher\nTFW-Version: 1.0.0\n"
                + (headers.contains("Import-Package") ? "" : "Import-Package: org.osgi.framework\n") + headers,
                entries, classes);
    }

    /** A bundle jar with the given manifest headers, entries and classes (and their inner classes). */
    static File jar(File out, String headers, Map<String, byte[]> entries, Class<?>... classes) throws IOException {
        Manifest mf = new Manifest(new java.io.ByteArrayInputStream(
                ("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-Version: 1.0.0\n" + headers + "\n")
                        .getBytes(StandardCharsets.UTF_8)));
        out.getParentFile().mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), mf);
        java.util.Set<String> added = new java.util.HashSet<String>();
        try {
            for (Class<?> cls : classes) {
                File folder = new File(cls.getProtectionDomain().getCodeSource().getLocation().getPath(),
                        cls.getPackage().getName().replace('.', '/'));
                for (File f : folder.listFiles()) {
                    String simple = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
                    String entry = cls.getPackage().getName().replace('.', '/') + "/" + f.getName();
                    if ((f.getName().equals(simple + ".class") || f.getName().startsWith(simple + "$")) && added.add(entry)) {
                        jar.putNextEntry(new JarEntry(entry));
                        jar.write(Files.readAllBytes(f.toPath()));
                    }
                }
            }
            if (entries != null)
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    jar.putNextEntry(new JarEntry(e.getKey()));
                    jar.write(e.getValue());
                }
        } finally {
            jar.close();
        }
        return out;
    }

    /** The result of a Felix run in its own JVM. */
    static final class Run {
        int exitCode;
        String output;
    }

    /**
     * Runs Felix in its own JVM, as the README starts it, with the work folder as its working
     * folder, and waits for it to exit.
     */
    Run run(long timeoutSeconds, String... props) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Dfelix.auto.deploy.action=install,start");
        cmd.add("-Dfelix.auto.deploy.dir=" + new File(LAYOUT, "bundle"));
        cmd.add("-Dorg.osgi.framework.storage=" + new File(dir, "felix-cache"));
        for (Map.Entry<String, String> e : teeProps().entrySet())
            cmd.add("-D" + e.getKey() + "=" + e.getValue());
        cmd.addAll(Arrays.asList(props));
        cmd.add("-jar");
        cmd.add(new File(LAYOUT, "felix.jar").getPath());
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        long end = System.currentTimeMillis() + timeoutSeconds * 1000;
        for (int n; (n = in.read(buf)) > 0 && System.currentTimeMillis() < end; )
            out.write(buf, 0, n);
        if (!p.waitFor(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("Felix did not exit:\n" + out);
        }
        Run run = new Run();
        run.exitCode = p.exitValue();
        run.output = out.toString("UTF-8");
        return run;
    }

    /** Starts an embedded Felix with the bundles of the layout installed and started. */
    Framework start() throws Exception {
        Map<String, String> props = teeProps();
        props.put("org.osgi.framework.storage", new File(dir, "felix-cache").getPath());
        props.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
        fw.start();
        List<Bundle> bundles = new ArrayList<Bundle>();
        File[] jars = new File(LAYOUT, "bundle").listFiles();
        Arrays.sort(jars);
        for (File jar : jars)
            bundles.add(fw.getBundleContext().installBundle(jar.toURI().toString()));
        for (Bundle b : bundles)
            b.start();
        return fw;
    }

    /** Stops an embedded Felix and waits until it has stopped. */
    static void stop(Framework fw) throws Exception {
        fw.stop();
        fw.waitForStop(10000);
    }

    /** The client bundle that drives TEE through the TeeManager service, installed and started. */
    Bundle client(Framework fw) throws Exception {
        Bundle client = fw.getBundleContext().installBundle(jar(new File(dir, "client.jar"),
                "Bundle-SymbolicName: it.client\nImport-Package: org.osgi.framework,com.zalnoren.tee.execution,"
                        + "com.zalnoren.tee.execution.impl,com.zalnoren.tee.execution.feature,"
                        + "com.zalnoren.tee.execution.manager,com.zalnoren.tee.execution.spi\n", null,
                com.zalnoren.tee.it.client.Scenarios.class).toURI().toString());
        client.start();
        return client;
    }

    /** The text of a file without its HTML tags. */
    static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ");
    }

    /** The files below a folder whose names end so. */
    static List<File> find(File folder, String suffix) {
        List<File> result = new ArrayList<File>();
        File[] files = folder.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isDirectory())
                    result.addAll(find(f, suffix));
                else if (f.getName().endsWith(suffix))
                    result.add(f);
        return result;
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files)
                delete(c);
        f.delete();
    }
}
