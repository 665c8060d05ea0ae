// Stand-in for Bukkit's chat colours: each is its colour code.
package org.bukkit;

public enum ChatColor {
	BLUE('9');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
