/*
 * Builds a one-line memory summary from the JVM heap figures and the host's physical RAM sizes,
 * each converted from bytes to whole megabytes.
 */
package ru.ixravik.xbrl.lib.utils;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public final class MemoryInfo {

	private static final com.sun.management.OperatingSystemMXBean osBean
			= (com.sun.management.OperatingSystemMXBean) ManagementFactory
			.getOperatingSystemMXBean();

	public static String memoryValues() {
		long totalMemory = osBean.getTotalPhysicalMemorySize();
		long freeMemory = osBean.getFreePhysicalMemorySize();
		// 1048576 bytes per megabyte; integer division truncates, so 1572864 bytes prints as 1.
		long bytes = 1024*1024;
		return String.format("HEAP total/current: %d/%d Mb; RAM total/free: %d/%d Mb",
				Runtime.getRuntime().maxMemory()/bytes,
				Runtime.getRuntime().freeMemory()/bytes,
				totalMemory/bytes, freeMemory/bytes
		);
	}

}
