// Stand-in for the server API.
package org.bukkit.util;

public interface Consumer<T> {

	void accept(T t);
}
