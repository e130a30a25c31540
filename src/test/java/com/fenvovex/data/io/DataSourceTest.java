/*
 * Drives FileDataSource and JDBCDataSource through setup and initialize, with input written to a
 * JUnit temporary folder. Each file source reads tab-delimited text whose first line is the
 * header. The tests check header validation, the attribute index lookup, a record count that
 * leaves out the header, the template line required in test mode, and that close leaves the reader
 * unusable. The JDBC case passes "@" plus a properties file name as input and expects refusal
 * before any row is read.
 */
package com.fenvovex.data.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvovex.data.util.HandledException;
import com.fenvovex.data.util.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DataSourceTest {

	@TempDir
	Path dir;

	/**
	 * Each call writes input.txt again, so only the most recent content is on disk.
	 */
	private FileDataSource fileSource(String content, boolean testMode) throws Exception {
		Path file = Files.writeString(dir.resolve("input.txt"), content);
		FileDataSource source = new FileDataSource();
		source.setLogger(new Logger());
		source.setInputFileName(file.toString());
		source.setDataType(new TabDelimitedData(new Logger(), null));
		source.setTestMode(testMode);
		return source;
	}

	@Test
	void checksHeaderNamesAndFindsAttributeIndex() throws Exception {
		FileDataSource source = fileSource("Id\tName\tStart\n1\ta\t2024-01-01\n", false);
		source.initialize();
		// Indexes count from zero in header order: Id 0, Name 1, Start 2. A name not in the header
		// gives -1.
		assertEquals(2, source.getAttributeIndex("Start"));
		assertEquals(-1, source.getAttributeIndex("Missing"));

		HandledException refused = assertThrows(HandledException.class,
				() -> fileSource("Id\tFull Name\n1\ta\n", false).initialize());
		// A header name holding a space is refused during initialize, not at the first read.
		assertTrue(refused.getMessage().contains("[Full Name] contains a space"), refused.getMessage());
	}

	@Test
	void countsFileRecordsAndNeedsTemplateLineInTestMode() throws Exception {
		FileDataSource source = fileSource("Id\n1\n2\n3\n", false);
		source.initialize();
		// Four lines with the header first leave three records.
		assertEquals(3, source.getInputRecordCount());

		// In test mode the line after the header is the template, and a header-only file has none.
		HandledException refused = assertThrows(HandledException.class, () -> fileSource("Id\n", true).initialize());
		assertTrue(refused.getMessage().contains("missing second template line for test mode"), refused.getMessage());
	}

	@Test
	void closeReleasesInputFile() throws Exception {
		FileDataSource source = fileSource("Id\n1\n2\n", false);
		source.initialize();
		source.close();
		// After close, a further read throws the reader's IOException instead of returning a
		// record.
		assertThrows(IOException.class, source::readNextInputRecord);
	}

	@Test
	void jdbcSourceRefusesQueryWithoutCountableFrom() throws Exception {
		Path props = Files.writeString(dir.resolve("db.properties"),
				"connectUrl=jdbc:h2:mem:refused\nusername=sa\nquery=select 1\n");
		JDBCDataSource source = new JDBCDataSource();
		source.setLogger(new Logger());
		source.setInputFileName("@" + props);
		Exception refused = assertThrows(Exception.class, source::initialize);
		assertEquals("ERROR: Could not build COUNT(*) query from input SQL: select 1", refused.getMessage());
	}
}
