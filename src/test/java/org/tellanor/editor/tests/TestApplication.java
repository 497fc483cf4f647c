/*
 * Runs as the application that the test launch starts. start takes the class of the IDE workbench
 * application from the extension registry and registers this object as the test harness on the
 * workbench's testable object. It then hands control to that workbench. Once the workbench is
 * ready it calls runTests, which runs the JUnit classes in the UI thread through the testable
 * object, writes the tally, waits for pending charset jobs and finally calls testingFinished. The
 * testableObject field is the state the two share, so start must run before runTests.
 */
package org.tellanor.editor.tests;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the IDE workbench and, once it is up, runs every *Test class of this fragment (or those
 * named in the system property tellanor.tests) in the UI thread, then closes the workbench. The
 * summary "N passed, N failed" goes to the file named by tellanor.test.results.
 */
public class TestApplication implements IApplication, ITestHarness
{
    /**
     * Set in start before the workbench starts; runTests reads it and so depends on start having
     * run.
     */
    private TestableObject testableObject;

    @Override
    public Object start(IApplicationContext context) throws Exception
    {
        // Takes the first configuration element of the IDE workbench application and its first
        // "run" child; if that extension has no such element, the index 0 lookups throw and the
        // application never starts.
        IConfigurationElement run = Platform.getExtensionRegistry()
                .getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench")
                .getConfigurationElements()[0].getChildren("run")[0];
        IApplication workbench = (IApplication) run.createExecutableExtension("class");
        // The harness must be registered before workbench.start, because that call runs the
        // workbench's event loop and returns only when the workbench exits.
        testableObject = PlatformUI.getTestableObject();
        testableObject.setTestHarness(this);
        return workbench.start(context);
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void runTests()
    {
        testableObject.testingStarting();
        // One-element arrays let the anonymous Runnable hand back its outcome, since it can only
        // capture effectively final locals.
        final Result[] result = new Result[1];
        final Throwable[] error = new Throwable[1];
        // The runnable runs in the UI thread, and both arrays are read after this call returns.
        testableObject.runTest(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Catching Throwable also covers a ClassNotFoundException from testClasses;
                    // failing tests are not thrown here but are recorded in the Result.
                    result[0] = new JUnitCore().run(testClasses());
                }
                catch (Throwable e)
                {
                    error[0] = e;
                }
            }
        });
        String summary;
        // A null result means the run itself threw, and that is reported as a single failure.
        if (result[0] == null)
        {
            error[0].printStackTrace();
            summary = "0 passed, 1 failed";
        }
        else
        {
            for (Failure failure : result[0].getFailures())
            {
                System.out.println("FAILED " + failure.getTestHeader());
                System.out.println(failure.getTrace());
            }
            int failed = result[0].getFailureCount();
            // For example, 7 tests run with 2 failures give "5 passed, 2 failed".
            summary = (result[0].getRunCount() - failed) + " passed, " + failed + " failed";
        }
        System.out.println(summary);
        try
        {
            // The property must be set: new File(null) throws a NullPointerException, which the
            // IOException catch below does not handle.
            Files.write(new File(System.getProperty("tellanor.test.results")).toPath(), summary.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // The job that reports encoding changes waits for the workspace; were it still pending
        // when the workspace closes, the two would wait on each other and the IDE never end.
        try
        {
            Job.getJobManager().join("org.eclipse.core.resourcescharsetJobFamily", null);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and carries on, so testingFinished is still called.
            Thread.currentThread().interrupt();
        }
        // Called last so that the workbench closes only after the summary is written and the
        // charset jobs are done.
        testableObject.testingFinished();
    }

    /**
     * Turns each bundle entry path into a class name. For example,
     * "/org/tellanor/editor/util/ProjectStructureTest.class" becomes
     * "org.tellanor.editor.util.ProjectStructureTest". A class is kept when its simple name
     * appears in tellanor.tests. When the property is unset or blank, "".split gives [""], so
     * every class found is kept. findEntries gives null when nothing matches, and then the array
     * is empty.
     */
    private Class<?>[] testClasses() throws ClassNotFoundException
    {
        Bundle bundle = FrameworkUtil.getBundle(TestApplication.class);
        List<String> wanted = Arrays.asList(System.getProperty("tellanor.tests", "").trim().split("\\s+"));
        List<Class<?>> classes = new ArrayList<Class<?>>();
        Enumeration<URL> entries = bundle.findEntries("/org/tellanor", "*Test.class", true);
        while (entries != null && entries.hasMoreElements())
        {
            String path = entries.nextElement().getPath();
            String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
            if (wanted.contains("") || wanted.contains(name.substring(name.lastIndexOf('.') + 1)))
            {
                classes.add(bundle.loadClass(name));
            }
        }
        return classes.toArray(new Class<?>[classes.size()]);
    }
}
