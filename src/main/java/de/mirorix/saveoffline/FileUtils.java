/*
 * Recursive deletion helpers that work directly on java.io.File. The result of each single delete
 * is ignored, so callers cannot tell whether everything was removed.
 */
package de.mirorix.saveoffline;

import java.io.File;

/**
 * Deletes folders, completely or all but the files whose names contain one of the given patterns.
 */
public class FileUtils {

	/**
	 * Deletes the folder with everything in it; a plain file is just deleted. Nothing happens for
	 * null or a path that does not exist.
	 */
	public static void deleteFolder(File folder) {
		if (folder == null || !folder.exists()) {
			return;
		}
		// listFiles returns null for a plain file, so a file skips the loop and is deleted
		// directly.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		// Runs after the children are gone, because a folder that still has content cannot be
		// deleted.
		folder.delete();
	}

	/**
	 * Deletes the content of the folder, including its sub folders, except files whose names
	 * contain one of the patterns, e.g. "oids" keeps "oids-merkzettel" and "oids-de-12". Sub
	 * folders that still hold kept files stay; the folder itself is never deleted. Nothing happens
	 * for null or a path that does not exist.
	 */
	public static void deleteFolderContentExceptPattern(File folder, String... patterns) {
		if (folder == null || !folder.exists()) {
			return;
		}
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Sub folders are always entered; pattern matching applies only to file names, never
			// to folder names.
			if (child.isDirectory()) {
				deleteFolderContentExceptPattern(child, patterns);
				// Fails, and so keeps the folder, when kept files remain in it.
				child.delete();
			} else if (!matchesPattern(child.getName(), patterns)) {
				child.delete();
			}
		}
	}

	private static boolean matchesPattern(String name, String... patterns) {
		for (String pattern : patterns) {
			// Case-sensitive substring match; with no patterns nothing matches, so every file is
			// deleted.
			if (name.contains(pattern)) {
				return true;
			}
		}
		return false;
	}
}
