package com.mellano.fndmisc.digital.customization.spi;

import java.util.Collections;
import java.util.Map;

/**
 * The operation's configured args, handed to every script through {@link ExecutionContext#getHost()}.
 */
public class Host {

	private final Map<String, Object> args;

	Host(Map<String, Object> args) {
		// The map is kept, not copied, so later changes to it show through getArgs().
		this.args = args;
	}

	/**
	 * @return The operation's args, read-only
	 */
	public Map<String, Object> getArgs() {
		return Collections.unmodifiableMap(args);
	}
}
