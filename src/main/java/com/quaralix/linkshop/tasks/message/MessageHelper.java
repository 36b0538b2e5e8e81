/*
 * Wraps one AtomicBoolean that set() turns true atomically, so among concurrent callers at most
 * one sees false, and only if it was built with false.
 */
package com.quaralix.linkshop.tasks.message;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A flag shared by start-up tasks: the first caller of set() gets false and owns the screen.
 */
public class MessageHelper {

	private final AtomicBoolean flag;

	public MessageHelper(boolean initial) {
		flag = new AtomicBoolean(initial);
	}

	/**
	 * Sets the flag and returns its previous value.
	 */
	public boolean set() {
		return flag.getAndSet(true);
	}

}
