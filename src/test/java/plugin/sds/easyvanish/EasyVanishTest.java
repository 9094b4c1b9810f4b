/*
 * Drives the EasyVanish plug-in end to end on the stub server. Each test gets a fresh server over
 * a temporary folder and a Console that loads the plug-in from the test class path and enables it.
 * Lines are then played through play(), which waits for scheduled tasks and returns, then clears,
 * what was printed. Assertions look for substrings of that output, for the YAML files the plug-in
 * writes and for who can see whom. HTTPS requests are answered in-process from the static reply,
 * so version checks need no network.
 */
package plugin.sds.easyvanish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Console;

/** Plays console lines against the plug-in, loaded and enabled as the console host does. */
class EasyVanishTest {
	
	/** What the update APIs answer; null makes the request fail. */
	static String reply;
	
	/**
	 * A new folder for each test serves as the server's world container, so files under
	 * plugins/EasyVanish/ never carry over between tests.
	 */
	@TempDir
	File dir;
	/**
	 * Collects everything the server prints; play() empties it after each read, so each result
	 * holds only its own lines' output.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	Console console;
	
	@BeforeAll
	static void replaceHttps() {
		// URL accepts a stream handler factory only once per JVM, hence @BeforeAll. Returning null
		// for other protocols keeps their default handlers.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) {
				return new URLConnection(url) {
					@Override
					public void connect() {
					}
					
					// The reply is read when the stream is opened, not when the connection is
					// made, so a test may change it between commands.
					@Override
					public InputStream getInputStream() throws IOException {
						if (reply == null)
							throw new IOException("no network");
						return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8));
					}
				};
			}
		});
	}
	
	@BeforeEach
	void enable() throws Exception {
		// Reset before every test because it is static and one test changes it. 1.0 is what the
		// version check reports as the current version.
		reply = "1.0";
		// Autoflush makes every println reach out before play() reads it.
		server = new Server(dir, new PrintStream(out, true, "UTF-8"));
		console = new Console(server) {
			@Override
			protected List<ClassLoader> loaders() {
				return List.of(EasyVanishTest.class.getClassLoader());
			}
		};
		console.enable();
		// With no lines, play() only waits for tasks started while enabling and throws away the
		// startup output, so each test starts from an empty buffer.
		play();
	}
	
	/** Plays the lines, waits for the background tasks and returns what was printed. */
	String play(String... lines) throws Exception {
		for (String line : lines)
			assertTrue(console.run(line), line);
		// Waits for background work the lines started, so its output is included.
		server.getScheduler().awaitTasks();
		String text = out.toString(StandardCharsets.UTF_8);
		out.reset();
		return text;
	}
	
	/**
	 * Substring checks ignore order and extra lines; a failure prints the whole text and the
	 * missing part.
	 */
	static void has(String text, String... parts) {
		for (String part : parts)
			assertTrue(text.contains(part), text + "\nlacks: " + part);
	}
	
	String file(String name) throws IOException {
		return Files.readString(dir.toPath().resolve("plugins/EasyVanish/" + name));
	}
	
	String uuid(String name) {
		// The stub derives the UUID from the name, so this matches the key the plug-in stored for
		// that player.
		return server.player(name).getUniqueId().toString();
	}
	
	@Test
	void enableWritesTheTemplatesAndRegistersTheCommands() throws Exception {
		for (String name : new String[] { "config", "default_vanished" })
			assertEquals(new String(getClass().getResourceAsStream("/" + name + "Template.yml").readAllBytes(), StandardCharsets.UTF_8), file(name + ".yml"));
		// Nobody is vanished yet, so the list is empty; the console may list but not vanish,
		// because vanishing needs a player.
		has(play("reload", "console /vanishlist"), "console: [EasyVanish] EasyVanish enabled!", "console: [EasyVanish] Found 0 player(s) in vanish:");
		has(play("console /easyvanish"), "console: You have to be a player");
		has(play("console /totalvanish"), "console: You have to be a player");
	}
	
	@Test
	void easyVanishHidesFromPlayersWithoutThePermission() throws Exception {
		play("join Alice", "op Alice", "join Bob", "join Carol", "perm Carol easyvanish.vanish", "join Dave", "perm Dave easyvanish.vanish");
		// Bob lacks easyvanish.vanish, and 'Eve' never joined.
		String text = play("Bob /easyvanish", "Alice /easyvanish Eve", "Carol /easyvanish", "look Alice", "look Bob", "look Dave", "look Carol");
		// When Carol vanishes, only Bob, who has no permission, loses sight of her and gets a fake
		// leave message. Alice (op) and Dave (permission) still see her, and Carol stops picking
		// up items.
		has(text, "Bob: You don't have permission", "Alice: 'Eve' is not online!", "Carol: [EasyVanish] Vanished!", "Bob: Carol left the game", "Alice sees [Bob, Carol, Dave]", "Bob sees [Alice, Dave]", "Dave sees [Alice, Bob, Carol]", "Carol sees [Alice, Bob, Dave] and picks up items: false");
		// A player who can still see Carol gets no fake leave message.
		assertFalse(text.contains("Dave: Carol left"), text);
		// An op may toggle someone else: unvanishing Carol sends Bob a fake join message and
		// restores her item pickup.
		has(play("Alice /easyvanish Carol", "look Bob", "look Carol"), "Alice: [EasyVanish] Unvanished Carol!", "Bob: Carol joined the game", "Bob sees [Alice, Carol, Dave]", "Carol sees [Alice, Bob, Dave] and picks up items: true");
	}
	
	@Test
	void totalVanishHidesFromAllButOps() throws Exception {
		String text = play("join Alice", "op Alice", "join Bob", "perm Bob easyvanish.vanish", "join Carol", "op Carol", "Bob /totalvanish", "Alice /totalvanish", "look Bob", "look Carol");
		// easyvanish.vanish is not enough for totalvanish. Alice is then hidden even from Bob, who
		// holds that permission, but not from Carol, an op.
		has(text, "Bob: You don't have permission", "Alice: [TotalVanish] Vanished!", "Bob sees [Carol]", "Carol sees [Alice, Bob]");
		// Alice also running /easyvanish does not make her visible to Bob.
		has(play("Alice /easyvanish", "look Bob"), "Bob sees [Carol]");
	}
	
	@Test
	void vanishListShowsTotalVanishOnlyToOps() throws Exception {
		String text = play("join Alice", "op Alice", "join Bob", "perm Bob easyvanish.vanishlist", "join Carol", "Alice /easyvanish", "Alice /easyvanish Carol", "Alice /totalvanish Bob", "Alice /vanishlist", "Bob /vanishlist", "Carol /vanishlist");
		// Alice, an op, sees the total of 3 and both lists. Bob, with only easyvanish.vanishlist,
		// gets 2 and only the EasyVanish list.
		has(text, "Alice: [EasyVanish] Found 3 player(s) in vanish:", "Alice: Found 2 player(s) in EasyVanish: Alice, Carol", "Alice: Found 1 player(s) in TotalVanish: Bob", "Bob: [EasyVanish] Found 2 player(s) in EasyVanish: Alice, Carol", "Carol: You don't have permission");
		// Bob receives no TotalVanish line.
		assertFalse(text.contains("Bob: Found"), text);
	}
	
	@Test
	void reloadConfigPutsTheFileInForce() throws Exception {
		Path config = dir.toPath().resolve("plugins/EasyVanish/config.yml");
		// The file is changed after enable, so it is the reload command that must apply vanishLog:
		// false; then Alice's vanish sends Bob no fake leave message.
		Files.writeString(config, file("config.yml").replace("vanishLog: true", "vanishLog: false"));
		String text = play("join Alice", "op Alice", "join Bob", "Alice /easyvanish -reloadConfig", "Alice /easyvanish");
		has(text, "Alice: [EasyVanish] Reloaded the config succesfully!", "Alice: [EasyVanish] Vanished!");
		assertFalse(text.contains("Bob: Alice left the game"), text);
		// Not valid YAML, so the reload fails and is reported as a message instead of an
		// exception.
		Files.writeString(config, "vanishLog: [");
		has(play("Alice /easyvanish -reloadConfig"), "Alice: [EasyVanish] Couldn't reload the config!");
	}
	
	@Test
	void defaultVanishIsToggledAndAppliedOnJoin() throws Exception {
		// Alice has no permission. Bob, with easyvanish.vanish, may set default easy vanish but
		// not default total vanish.
		String text = play("join Alice", "join Bob", "perm Bob easyvanish.vanish", "Alice /easyvanish -defaultEasyVanish", "Bob /easyvanish -defaultEasyVanish", "Bob /easyvanish -defaultTotalVanish", "quit Bob");
		has(text, "Alice: You don't have permission", "Bob: [EasyVanish] Enabled default Easy Vanish!", "Bob: You don't have permission");
		// Saved at once as a nested map keyed by UUID in block style.
		has(file("default_vanished.yml"), "defaultEasyVanished:\n  " + uuid("Bob") + ": true");
		has(play("console /easyvanish -defaultEasyVanish"), "console: You have to be a player");
		has(play("console /easyvanish -defaultTotalVanish"), "console: You have to be a player");
		text = play("join Bob", "look Alice", "Bob /easyvanish -defaultEasyVanish");
		// On rejoin the default hides Bob from Alice, who lacks the permission, and suppresses his
		// join message.
		has(text, "Bob: [EasyVanish] Vanished by default! (No join message was displayed ;) )", "Alice sees []", "Bob: [EasyVanish] Disabled default Easy Vanish!");
		assertFalse(text.contains("Bob joined the game"), text);
		// Toggling the default off writes false instead of removing the key.
		has(file("default_vanished.yml"), uuid("Bob") + ": false");
	}
	
	@Test
	void logoutFlagVanishesAgainAtJoinAndAfterReload() throws Exception {
		play("join Alice", "op Alice", "join Bob", "Alice /easyvanish");
		// Quitting while vanished prints no quit message and stores the logout flag.
		assertFalse(play("quit Alice").contains("Alice left the game"));
		has(file("default_vanished.yml"), "logoutEasyVanished:\n  " + uuid("Alice") + ": true");
		String text = play("join Alice", "look Bob");
		has(text, "Alice: [EasyVanish] Auto-vanished because you logged out in vanish last time!", "Bob sees []");
		assertFalse(text.contains("Alice joined the game"), text);
		// Once applied at join, the flag is set back to false.
		has(file("default_vanished.yml"), uuid("Alice") + ": false");
		// After a plug-in reload Alice is still in EasyVanish, and the flag stays false.
		has(play("reload", "Alice /vanishlist"), "Alice: Found 1 player(s) in EasyVanish: Alice");
		has(file("default_vanished.yml"), uuid("Alice") + ": false");
	}
	
	@Test
	void oneToggleUnvanishesAfterDefaultAndLogoutFlag() throws Exception {
		play("join Alice", "op Alice", "join Carol", "op Carol", "join Bob", "Alice /totalvanish", "Alice /easyvanish -defaultTotalVanish", "Carol /easyvanish", "Carol /easyvanish -defaultEasyVanish");
		// Both rejoin vanished by their default and their logout flag at once; a single toggle
		// each must still unvanish them.
		play("quit Alice", "quit Carol", "join Alice", "join Carol", "Alice /totalvanish", "Carol /easyvanish");
		has(play("Alice /vanishlist", "look Bob"), "Alice: [EasyVanish] Found 0 player(s) in vanish:", "Bob sees [Alice, Carol]");
	}
	
	@Test
	void vanishedPlayersCannotInteract() throws Exception {
		String text = play("join Alice", "op Alice", "join Bob", "drop Bob", "interact Bob Alice", "hit Bob Alice", "Alice /easyvanish", "drop Alice", "interact Alice Bob", "hit Alice Bob");
		// Bob's actions go through; once Alice is vanished, her drop, interact and hit events are
		// cancelled.
		has(text, "drop Bob: allowed", "interact Bob Alice: allowed", "hit Bob Alice: allowed", "drop Alice: cancelled", "interact Alice Bob: cancelled", "hit Alice Bob: cancelled");
	}
	
	@Test
	void checkVersionComparesThePluginVersionWithTheReply() throws Exception {
		// A plain player lacks the permission; the console holds every permission.
		has(play("join Alice", "Alice /easyvanish -checkVersion"), "Alice: You don't have permission");
		has(play("console /easyvanish -checkVersion"), "console: [EasyVanish] You have the latest version of EasyVanish! (1.0) :D");
		reply = "2.0";
		has(play("console /easyvanish -checkVersion"), "console: [EasyVanish] There is an update available for EasyVanish! (2.0) Your current version is: 1.0!");
		// The fake connection then throws, and the plug-in reports the failure as a message.
		reply = null;
		has(play("console /easyvanish -checkVersion"), "console: [EasyVanish] Can't find new updates!");
		// A JSON array of versions. The callback must receive only the last entry's name, 2.0, and
		// play() with no lines waits for that task.
		reply = "[{\"name\": \"1.0\"}, {\"name\": \"2.0\"}]";
		List<String> versions = new ArrayList<>();
		((EasyVanish) server.getPluginManager().getPlugins().get(0)).getLatestVersionSpiget(versions::add);
		play();
		assertEquals(List.of("2.0"), versions);
	}
	
	@Test
	void tabCompletionFollowsPermissions() throws Exception {
		// Because the stub splits with limit -1, the trailing space leaves an empty last argument.
		String text = play("join Alice", "op Alice", "join Bob", "perm Bob easyvanish.vanish", "join Carol", "tab Alice /easyvanish ", "tab Bob /easyvanish ", "tab Carol /easyvanish -", "tab Alice /totalvanish B", "tab Bob /totalvanish ");
		// Alice (op) gets the lower-cased flags and every online name. Bob, with
		// easyvanish.vanish, gets only -defaulteasyvanish and the names. Carol gets nothing, even
		// for "-". The prefix "B" narrows Alice's list to Bob.
		has(text, "Alice tab [-checkversion, -defaulteasyvanish, -defaulttotalvanish, -reloadconfig, Alice, Bob, Carol]", "Bob tab [-defaulteasyvanish, Alice, Bob, Carol]", "Carol tab []", "Alice tab [Bob]", "Bob tab []");
	}
}
