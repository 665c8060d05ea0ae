// Stand-in for Bukkit's event handler mark: the server calls the marked methods of a registered listener.
package org.bukkit.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
	EventPriority priority();
}
