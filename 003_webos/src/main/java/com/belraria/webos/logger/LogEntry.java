package com.belraria.webos.logger;

import com.belraria.webos.tools.logger.Timestamp;

/**
 * Represents a log message.
 */
public class LogEntry {
	private Timestamp timestamp;
	private String machine; // first segment of hostname
	private long processId;
	private String processName;
	private String type; // user, daemon, local[0-7]
	private String level; // emerg, crit, err, alert, etc...
	private String message;
	
	/**
	 * Constructor.
	 * @param timestamp when the message was received
	 * @param machine the hostname of the emitting machine (first segment)
	 * @param processId the pid of the emitting process
	 * @param processName the name of the emitting process
	 * @param type user, daemon, etc...
	 * @param level err, warning, etc...
	 * @param message the log message
	 */
	public LogEntry(Timestamp timestamp, String machine, long processId, String processName, String type, String level, String message) {
		this.timestamp = timestamp;
		this.machine = machine;
		this.processId = processId;
		this.processName = processName;
		this.type = type;
		this.level = level;
		this.message = message;
	}
	
	/**
	 * Constructor.
	 * @param entry the entry to clone
	 */
	public LogEntry(LogEntry entry) {
		// The Timestamp instance is shared with the source entry, not copied.
		this(entry.getTimestamp(), entry.getMachine(), entry.getProcessId(), entry.getProcessName(), entry.getType(), entry.getLevel(), entry.getMessage());
	}
	
	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String getMachine() {
		return machine;
	}
	
	public long getProcessId() {
		return processId;
	}
	
	public String getProcessName() {
		return processName;
	}
	
	public String getType() {
		return type;
	}
	
	public String getLevel() {
		return level;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Every field takes part; a null field equals only another null field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof LogEntry))
			return false;
		LogEntry le = (LogEntry) obj;
		if (!nullEquals(timestamp, le.timestamp)) return false;
		if (processId != le.processId) return false;
		if (!nullEquals(machine, le.machine)) return false;
		if (!nullEquals(type, le.type)) return false;
		if (!nullEquals(level, le.level)) return false;
		if (!nullEquals(processName, le.processName)) return false;
		if (!nullEquals(message, le.message)) return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Produces "[timestamp] pid machine type.level process message". timestamp must be
		// non-null here.
		StringBuilder buf = new StringBuilder();
		buf.append('[');
		buf.append(timestamp.toString());
		buf.append(']');
		buf.append(' ');
		buf.append(processId);
		buf.append(' ');
		buf.append(machine);
		buf.append(' ');
		buf.append(type).append('.').append(level);
		buf.append(' ');
		buf.append(processName);
		buf.append(' ');
		buf.append(message);
		return buf.toString();
	}
	
	/**
	 * Returns true when both are null and false when exactly one is null.
	 */
	protected static boolean nullEquals(Object o1, Object o2) {
		if (o1 == null || o2 == null)
			return o1 == o2;
		return o1.equals(o2);
	}
}
