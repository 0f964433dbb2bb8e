/*
 * Checks three ConfigUtil helpers against small files written into a JUnit temporary folder:
 * reading the room id, rewriting one key's line in place, and parsing integer settings.
 */
package com.yy.ent.clients.daemon;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes each given line followed by a line separator into a fresh file. DiscoveryTest reuses
	 * this helper for its settings files.
	 */
	static File file(TemporaryFolder folder, String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	@Test
	public void roomIdIsReadFromIdcId() throws Exception {
		// Spaces around '=' are accepted. When idc_id is absent, or the file itself is absent, the
		// result is Daemon.FIND_NO_ROOM rather than an exception.
		assertEquals(12, ConfigUtil.getRoomId(file(folder, "pri_group_id=3", "idc_id = 12").getPath()));
		assertEquals(Daemon.FIND_NO_ROOM, ConfigUtil.getRoomId(file(folder, "pri_group_id=3").getPath()));
		assertEquals(Daemon.FIND_NO_ROOM, ConfigUtil.getRoomId(new File(folder.getRoot(), "missing").getPath()));
	}

	@Test
	public void replaceTxtByStrSwapsTheKeyLineOrAppendsIt() throws Exception {
		File file = file(folder, "a=1", "srv=old", "b=2");
		// The matching line is replaced where it stands and the other lines keep their order. A
		// key not yet present is appended as a new last line.
		ConfigUtil.replaceTxtByStr("1.2.3.4:80", "srv", file.getPath());
		assertEquals(Arrays.asList("a=1", "srv=1.2.3.4:80", "b=2"), Files.readAllLines(file.toPath()));

		ConfigUtil.replaceTxtByStr("x", "other", file.getPath());
		assertEquals(Arrays.asList("a=1", "srv=1.2.3.4:80", "b=2", "other=x"), Files.readAllLines(file.toPath()));
	}

	@Test
	public void intValueIsZeroUnlessDigits() {
		Properties props = new Properties();
		props.setProperty("port", "8080");
		props.setProperty("negative", "-3");
		props.setProperty("text", "abc");
		assertEquals(8080, ConfigUtil.getIntValue(props, "port"));
		// Only plain digits count: a minus sign, letters or an absent key all give 0.
		assertEquals(0, ConfigUtil.getIntValue(props, "negative"));
		assertEquals(0, ConfigUtil.getIntValue(props, "text"));
		assertEquals(0, ConfigUtil.getIntValue(props, "missing"));
	}
}
