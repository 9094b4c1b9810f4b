// Stand-in for the server API: the console, which holds every permission and prints what it is sent.
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

	private final Server server;

	public ConsoleCommandSender(Server server) {
		this.server = server;
	}

	@Override
	public String getName() {
		return "console";
	}

	@Override
	public void sendMessage(String message) {
		server.print(getName() + ": " + message);
	}

	@Override
	public boolean hasPermission(String name) {
		return true;
	}

	@Override
	public boolean isOp() {
		return true;
	}
}
