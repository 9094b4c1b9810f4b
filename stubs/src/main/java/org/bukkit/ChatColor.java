// Stand-in for the server API: the chat colours the plug-in uses.
package org.bukkit;

public enum ChatColor {
	GRAY('7'), YELLOW('e'), GREEN('a'), RED('c'), GOLD('6');

	public static final char COLOR_CHAR = '\u00A7';
	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "" + COLOR_CHAR + code;
	}

	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		return textToTranslate.replaceAll(java.util.regex.Pattern.quote("" + altColorChar) + "(?=[0-9a-fk-orA-FK-OR])", "" + COLOR_CHAR);
	}
}
