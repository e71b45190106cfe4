/*
 * Holds the settings a task param uses to choose its pool. The executor creates one pool per name,
 * and the first settings seen for a name decide whether that pool is serial.
 */
package com.bellenor.liban.task;

public class TaskCommon {

	/**
	 * Tasks whose settings have the same name run in the same pool. A serial pool runs its
	 * tasks one after another, otherwise they run concurrently.
	 */
	public static class TaskExecutionSettings {
		private final String name;
		private final boolean serial;

		public TaskExecutionSettings(String name, boolean serial) {
			this.name = name;
			this.serial = serial;
		}

		public String getName() {
			return name;
		}

		public boolean isSerial() {
			return serial;
		}
	}
}
