/*
 * Reads path strings through java.nio Path after normalizing them, so "." segments and resolvable
 * ".." segments are removed before the parent, the last name or the components are taken.
 */
package com.galvitor.client.impl.util;

import com.galvitor.client.impl.Constant;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Helper methods for working with paths.
 */

public class Misc {
	public static String getParentPath(String filePath) {
		Path path = Paths.get(filePath);
		// getParent returns null for a single-name or root path such as "a", so toString then
		// throws NullPointerException.
		return path.normalize().getParent().toString();
	}

	public static String getNameFromPath(String filePath) {
		Path path = Paths.get(filePath);
		return path.normalize().getFileName().toString();
	}

	// The root of an absolute path is not included in the components.
	public static Iterable<String> getPathComponents(String filePath) {
		Path path = Paths.get(filePath);
		int nComponents = path.normalize().getNameCount();
		// A root such as "/" has no names and yields the shared Constant.EMPTY_PATH.
		if (nComponents == 0)
			return Constant.EMPTY_PATH;

		ArrayList<String> retList = new ArrayList<String>();
		for (int index = 0; index < nComponents; ++index) {
			// Example: "/a/./b" normalizes to "/a/b" and yields the components a and b.
			retList.add(path.normalize().getName(index).toString());
		}
		return retList;
	}
}
