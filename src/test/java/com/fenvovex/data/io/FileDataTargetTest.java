/*
 * Checks that a write after close reaches the caller as a HandledException whose message names the
 * output file.
 */
package com.fenvovex.data.io;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileDataTargetTest {

	@TempDir
	Path dir;

	@Test
	void writeToUnwritableFileFailsForCaller() throws Exception {
		FileDataTarget target = new FileDataTarget();
		target.setLogger(new Logger());
		target.setOutputFilename(dir.resolve("out.txt").toString());
		// initialize opens the file in the temporary folder, and close releases it, so the next
		// write must fail.
		target.initialize();
		target.close();
		HandledException refused = assertThrows(HandledException.class, () -> target.writeLine("lost"));
		assertTrue(refused.getMessage().startsWith("Error writing to output file ["), refused.getMessage());
	}
}
