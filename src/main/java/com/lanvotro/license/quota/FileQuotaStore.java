package com.lanvotro.license.quota;

import com.lanvotro.common.logging.LanvotroLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * FileQuotaStore is an implementation of QuotaStore using files to store data.
 */
public class FileQuotaStore implements QuotaStore {

	private final Logger logger = LanvotroLogger
			.getDiagnosticLogger(strings[0]);

	private HashSet<String> entries;
	private String path;
	private File file;
	private boolean loaded = false;

	/**
	 * Constructs a new QuotaStore for a given filename.
	 * 
	 * @param path
	 *            the file where values should be stored
	 */
	public FileQuotaStore(String path) {
		entries = new HashSet<>();
		this.path = path;
	}

	/**
	 * Constructs a new QuotaStore for a given file.
	 * 
	 * @param file
	 *            the file to store values in
	 */
	FileQuotaStore(File file) {
		entries = new HashSet<>();
		path = file.getAbsolutePath();
		this.file = file;
	}

	/**
	 * This add method adds the given object to the current cache and then
	 * attempts to write all known entries to the disk.
	 * 
	 * @param obj
	 *            the object to add
	 */
	public synchronized void add(String obj) {
		entries.add(obj);
		try {
			save();
		} catch (RuntimeException e) {
			entries.remove(obj);
			throw e;
		}
	}

	public synchronized void remove(String obj) {
		entries.remove(obj);
		try {
			save();
		} catch (RuntimeException e) {
			entries.add(obj);
			throw e;
		}
	}

	public synchronized boolean contains(String obj) {
		return entries.contains(obj);
	}

	public synchronized int size() {
		return entries.size();
	}

	public synchronized void load() {
		if (!loaded) {
			/*
			 * Open the file from the path, creating it if it does not exist
			 */
			file = new File(path);
			if (!file.exists()) {
				logger.warning(strings[2] + path);
				try {
					file.createNewFile();
				} catch (IOException e) {
					throw new QuotaRuntimeException(strings[1]
							+ path, e);
				}
			}

			/*
			 * Read the disk contents into the cache
			 */
			BufferedReader reader = null;
			try {
				reader = new LineNumberReader(new FileReader(file));
				String line = null;
				while ((line = reader.readLine()) != null) {
					entries.add(line);
				}
			} catch (IOException e) {
				throw new QuotaRuntimeException(strings[3], e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						throw new QuotaRuntimeException(strings[3], e);
					}
				}
			}
		}

		loaded = true;
	}

	public synchronized void clear() {

		entries.clear();
	}

	/**
	 * Writes all known entries out to the disk.
	 * 
	 * @throws QuotaRuntimeException
	 *             thrown if there was an I/O related problem completing this
	 *             method
	 */
	private synchronized void save() {
		BufferedWriter writer = null;
		if (file == null) {
			throw new QuotaRuntimeException(strings[5]);
		}

		try {
			writer = new BufferedWriter(new FileWriter(file));

			for (Iterator<String> iter = entries.iterator(); iter.hasNext();) {
				String s = iter.next();
				writer.write(s.toCharArray());
				writer.newLine();
			}

			/*
			 * if this call didn't cause an exception, then the save was
			 * successful
			 */
			writer.close();

		} catch (IOException e) {
			throw new QuotaRuntimeException(strings[4], e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				throw new QuotaRuntimeException(strings[4], e);
			}
		}
	}

	/**
	 * method to expose the path where this object stores its quota
	 * 
	 * @return the path of the quota file
	 */
	public String getPath() {
		return path;
	}

	private static String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };

	private static char[] toXorChars(String s) {
		char[] crypted = s.toCharArray();

		if (crypted.length == 1)
			crypted[0] = (char) ((char) crypted[0] ^ 77);

		return crypted;
	}

	private static String xorDecode(char[] crypted) {
		char[] decrypted = new char[crypted.length];
		for (int i = 0; i < crypted.length; i++) {
			char str_char = (char) crypted[i];
			char key = 0;

			switch ((i) % 5) {
			case 0:
				key = 'K';
				break;
			case 1:
				key = 'P';
				break;
			case 2:
				key = '\u001B';
				break;
			case 3:
				key = '\u0016';
				break;
			case 4:
				key = 'M';
				break;
			}

			str_char = (char) (str_char ^ key);
			decrypted[i] = str_char;
		}
		return new String(decrypted).intern();
	}
}
