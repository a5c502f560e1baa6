/*
 * Checks that Messaging.main prints the product name and version, by capturing standard output
 * during the call.
 */
package com.elvinex.messaging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MessagingTest {

	@Test
	public void mainPrintsNameVersionAndRelease() {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Messaging.main(new String[0]);
		} finally {
			// Restored even if main throws, so later tests do not print into this buffer.
			System.setOut(saved);
		}
		// trim drops the line ending and any other surrounding whitespace before the exact
		// comparison.
		assertEquals("KeyTools S/MIME 5.2/KeyTools S/MIME v5.2", out.toString().trim());
	}
}
