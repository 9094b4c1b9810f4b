// Stand-in for the server API: the server's own copy of commons-io's IOUtils.
package org.bukkit.craftbukkit.libs.org.apache.commons.io;

@SuppressWarnings("deprecation")
public class IOUtils extends org.apache.commons.io.IOUtils {
}
