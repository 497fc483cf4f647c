/*
 * Keeps the running plug-in instance in a static field from start to stop, so other classes reach
 * its log and preference store through getDefault, and wraps error logging in an ERROR status
 * tagged with the plug-in id.
 */
package org.tellanor.editor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "org.tellanor.editor";

    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault()
    {
        return plugin;
    }

    public static void logError(String message, Throwable e)
    {
        // Needs a started plug-in, since getDefault is null before start and after stop.
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
    }
}
