// Stand-in for the reporter of an outside usage-statistics service, which no registry serves and
// whose server can't be reached here. It has only what MountedUndead calls and sends nothing.
package psy.mu;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {
	/**
	 * This ignores the plugin and never throws, though callers must still handle IOException.
	 */
	public Metrics(Plugin plugin) throws IOException
	{
	}
	
	//Nothing is reported, so there is nothing to start
	public void start()
	{
	}
}
