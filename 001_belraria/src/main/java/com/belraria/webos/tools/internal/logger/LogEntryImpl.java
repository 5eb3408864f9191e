package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.LogEntry;
import com.belraria.webos.tools.logger.Timestamp;

import java.util.Objects;

/**
 * LogEntryImpl is a <code>LogEntry</code> object intended to be subclassed by 
 * implementations that parse PmLog messages.
 */
public class LogEntryImpl implements LogEntry {
    // Instance variables --------------------------------------------------------------------
    
	private Timestamp timestamp;
	/**
	 * Holds the fields parsed from one PmLog line. Subclasses may shadow level and message with
	 * their own values.
	 */
	private String machine;
	private long processId;
    private String processName;
	private String type;
	private String level;
	private String message;
	
    // LogEntry methods --------------------------------------------------------------------
    
	/**
	 * Constructs an instance of <code>LogEntryImpl</code>.
	 * 
	 * @param timestamp The timestamp of the message
	 * @param machine The name of the machine that generated the message
	 * @param processId The process id of the process that generated the message
	 * @param processName The name of the process that generated the message
	 * @param type The type (or service) of the message
     * @param level The level of the message (immediate, critical, error, debug, info, notice, warning)
	 * @param message The contents of the message
	 */
    public LogEntryImpl(Timestamp timestamp, String machine, long processId, String processName, String type, String level, String message) {
    	this.timestamp = timestamp;
    	this.machine = machine;
    	this.processId = processId;
    	this.processName = processName;
    	this.type = type;
    	this.level = level;
    	this.message = message;
    }
    
    /**
     * Constructs an instance of <code>LogEntryImpl</code>.
     * 
     * @param entry A <code>LogEntry</code> instance to initialize this object with.
     */
    public LogEntryImpl(LogEntry entry) {
        // Copies through the getters, so when entry is a subclass, its overridden level and
        // message are what get copied.
        this(entry.getTimestamp(), entry.getMachine(), entry.getProcessId(), entry.getProcessName(), 
             entry.getType(), entry.getLevel(), entry.getMessage());
    }
    
    /**
     * Returns the timestamp of the message.
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the name of the machine that generated the message.
     */
    public String getMachine() {
        return machine;
    }

    /**
     * Returns the process id of the process that generated the message.
     */
    public long getProcessId() {
        return processId;
    }

    /**
     * Returns the name of the process that generated the message.
     */
    public String getProcessName() {
        return processName;
    }
    
    /**
     * Returns the type (or service) of the message.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the log level, which is one of the following: immediate, critical, error, debug, info, notice, and warning.
     */
    public String getLevel() {
        return level;
    }

    /**
     * Returns the message that was logged.
     */
    public String getMessage() {
        return message;
    }   
    
    // Object ---------------------------------------------------------------------------------
    
    /**
     * Indicates whether some other object is equal to this one.
     */
    @Override
    public boolean equals(Object obj) {
        // Equal only when all seven fields match, with null-safe comparison. Fields that
        // subclasses add are not consulted here.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LogEntryImpl)) {
            return false;
        }
        
        LogEntryImpl other = (LogEntryImpl)obj;
        if (!nullEquals(timestamp, other.timestamp)) {
            return false;
        }
        if (processId != other.processId) {
            return false;
        }
        if (!nullEquals(machine, other.machine)) {
            return false;
        }
        if (!nullEquals(type, other.type)) {
            return false;
        }
        if (!nullEquals(level, other.level)) {
            return false;
        }
        if (!nullEquals(processName, other.processName)) {
            return false;
        }
        if (!nullEquals(message, other.message)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns a hash code made from the seven fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(timestamp, processId, machine, type, level, processName, message);
    }
    
    /**
     * Returns a string representation of this LogEntry.
     */
    @Override
    public String toString() {
    	// Produces "[timestamp] pid machine type.level processName message" from this class's own
    	// fields. Subclass entries therefore print the raw PmLog level and message.
    	StringBuilder buf = new StringBuilder();
    	buf.append('[');
    	buf.append(timestamp.toString());
    	buf.append(']');
    	buf.append(' ');
    	buf.append(processId);
    	buf.append(' ');
    	buf.append(machine);
    	buf.append(' ');
    	buf.append(type);
        buf.append('.');
        buf.append(level);
    	buf.append(' ');
        buf.append(processName);
        buf.append(' ');
        buf.append(message);
        return buf.toString();
    }
    
    // Protected methods --------------------------------------------------------------------

    protected static boolean nullEquals(Object a, Object b) {
        // Both null counts as equal; exactly one null counts as unequal.
        if (a == null || b == null) {
            return a == b;
        } else {
            return a.equals(b);
        }
    }
}
