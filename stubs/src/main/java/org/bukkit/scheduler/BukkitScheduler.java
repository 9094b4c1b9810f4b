// Stand-in for the server API: runs plug-ins' background tasks, each on a thread of its own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	private final List<Thread> tasks = new ArrayList<>();

	public synchronized void runTaskAsynchronously(Plugin plugin, Runnable task) {
		Thread thread = new Thread(task);
		tasks.add(thread);
		thread.start();
	}

	/** Waits until every task started so far has ended. */
	public void awaitTasks() throws InterruptedException {
		List<Thread> started;
		synchronized (this) {
			started = new ArrayList<>(tasks);
			tasks.clear();
		}
		for (Thread thread : started) {
			thread.join();
		}
	}
}
