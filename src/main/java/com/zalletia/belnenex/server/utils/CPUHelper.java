/*
 * Tells whether the device has a particular chip family by scanning /proc/cpuinfo for its Hardware
 * line.
 */
package com.zalletia.belnenex.server.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CPUHelper {

	/**
	 * True when the Hardware line of /proc/cpuinfo names an MStar chip; false when it can't be
	 * read.
	 */
	public static boolean isMStar() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("Hardware")) {
						// Only the first Hardware line decides, and it is compared in lower case;
						// a file without such a line, or a read failure, gives false.
						return line.toLowerCase().contains("mstar");
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		}
		return false;
	}
}
