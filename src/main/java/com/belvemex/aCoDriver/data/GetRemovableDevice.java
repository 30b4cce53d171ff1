package com.belvemex.aCoDriver.data;

import java.io.File;

/**
 * Finds the removable storage (an SD card) that Android names in SECONDARY_STORAGE.
 */
public class GetRemovableDevice {

	/**
	 * @return the first removable storage folder that is mounted, or null when there is none
	 */
	public static String getDirectory() {
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if (secondaryStorage != null) {
			// The paths are separated by ':'. For "/a:/b", /a is tried first and the first
			// writable directory wins.
			for (String path : secondaryStorage.split(":")) {
				File directory = new File(path);
				if (directory.isDirectory() && directory.canWrite())
					return directory.getAbsolutePath();
			}
		}
		return null;
	}
}
