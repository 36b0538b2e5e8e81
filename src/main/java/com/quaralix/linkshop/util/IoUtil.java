/*
 * Copies a Reader into a Writer in 4096-char chunks until read returns -1. The nested finally
 * closes the writer even when closing the reader throws.
 */
package com.quaralix.linkshop.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream copying.
 */
public class IoUtil {

	/**
	 * Copies every char from in to out, flushes out and closes both, also when the copy fails.
	 */
	public static void ioAndClose(Reader in, Writer out) throws IOException {
		try {
			char[] buf = new char[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
}
