/*
 * Exercises the QuotaRegistry singleton and FileQuotaStore with files in a per-test temporary
 * directory. Registering creates and loads a file, clear empties memory but leaves files, and ids
 * on a registered quota throw. The store persists adds and removes, and rolls them back when
 * writing fails.
 */
package com.lanvotro.license.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File-backed quotas of unique ids.
 */
class QuotaTest {

	@TempDir
	Path dir;

	private final QuotaRegistry registry = QuotaRegistry.getInstance();

	@AfterEach
	void emptyRegistry() {
		// The registry is one shared instance, so without this a quota named seats would still be
		// found by the next test.
		registry.clear();
	}

	@Test
	void registerCreatesAndLoadsTheFile() {
		File file = dir.resolve("seats.txt").toFile();
		// Registering a path that doesn't exist yet creates an empty file there.
		registry.register("seats", 42L, file.getPath());
		assertTrue(file.isFile());

		Quota quota = registry.get("seats");
		assertEquals("seats", quota.getName());
		assertEquals(42L, quota.getTimestamp());
		assertEquals(0, quota.size());
		assertSame(quota, registry.remove("seats"));
		assertNull(registry.get("seats"));
	}

	@Test
	void clearEmptiesEachQuotaInMemoryAndTheRegistry() throws Exception {
		Path file = dir.resolve("seats.txt");
		Files.write(file, List.of("A1", "B2"));
		registry.register("seats", 1L, file.toString());
		Quota quota = registry.get("seats");
		assertEquals(2, quota.size());

		registry.clear();
		assertEquals(0, quota.size());
		assertNull(registry.get("seats"));
		assertEquals(List.of("A1", "B2"), Files.readAllLines(file));
	}

	@Test
	void idsAreHashedWithAHiddenAlgorithmSoTheyFail() {
		registry.register("seats", 7L, dir.resolve("seats.txt").toString());
		QuotaEntry quota = (QuotaEntry) registry.get("seats");
		assertThrows(RuntimeException.class, () -> quota.add("id"));
		assertThrows(RuntimeException.class, () -> quota.contains("id"));
		assertThrows(RuntimeException.class, () -> quota.remove("id"));
		// A null id fails with the narrower IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> quota.add(null));
		quota.clear();
		assertEquals(0, quota.size());
	}

	@Test
	void storePersistsAndLoadsBack() throws Exception {
		String path = dir.resolve("store.txt").toString();
		FileQuotaStore store = new FileQuotaStore(path);
		// Before load, add throws and contains answers false, so load must be called first.
		assertThrows(QuotaRuntimeException.class, () -> store.add("early"));
		assertFalse(store.contains("early"));

		store.load();
		store.add("A1");
		store.add("B2");
		store.remove("A1");
		assertTrue(store.contains("B2"));
		assertEquals(1, store.size());

		// A second store on the same path sees only B2, which shows add and remove were both
		// written to the file.
		FileQuotaStore reloaded = new FileQuotaStore(path);
		reloaded.load();
		assertTrue(reloaded.contains("B2"));
		assertFalse(reloaded.contains("A1"));
		reloaded.clear();
		assertEquals(0, reloaded.size());
	}

	@Test
	void storeRollsBackWhenTheFileCannotBeWritten() throws Exception {
		Path path = dir.resolve("store.txt");
		FileQuotaStore store = new FileQuotaStore(path.toString());
		store.load();
		store.add("kept");
		// Replacing the file with a directory of the same name makes every later write fail.
		Files.delete(path);
		Files.createDirectory(path);

		assertThrows(QuotaRuntimeException.class, () -> store.add("new"));
		// A failed add leaves no trace in memory, and a failed remove keeps the id.
		assertFalse(store.contains("new"));
		assertThrows(QuotaRuntimeException.class, () -> store.remove("kept"));
		assertTrue(store.contains("kept"));
	}
}
