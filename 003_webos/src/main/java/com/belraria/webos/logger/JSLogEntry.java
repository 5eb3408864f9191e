package com.belraria.webos.logger;

/**
 * Represents a JavaScript log message.
 */
public class JSLogEntry extends LogEntry {
	private String appId;
	private String jsMessageType;
	private String jsMessage;
	private String jsFile;
	private int jsLine;
	
	/**
	 * Constructor.
	 * @param entry a raw log entry
	 * @param appId the application id
	 * @param jsMessageType the message's category
	 * @param jsMessage the message itself
	 * @param jsFile the JS file from which the message was logged
	 * @param jsLine the line number in the JS file
	 */
	public JSLogEntry(LogEntry entry, String appId, String jsMessageType, String jsMessage, String jsFile, int jsLine) {
		// Base fields come from the raw entry through the LogEntry copy constructor.
		super(entry);
		this.appId = appId;
		this.jsMessageType = jsMessageType;
		this.jsMessage = jsMessage;
		this.jsFile = jsFile;
		this.jsLine = jsLine;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getJSMessageType() {
		return jsMessageType;
	}
	
	public String getJSMessage() {
		return jsMessage;
	}
	
	public String getJSFile() {
		return jsFile;
	}
	
	public int getJSLine() {
		return jsLine;
	}
	
	/**
	 * Two JSLogEntry objects are equal only when every base and JavaScript field matches. Against
	 * a plain LogEntry, only the base fields are compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// Must be tested before LogEntry, because every JSLogEntry is also a LogEntry.
		if (obj instanceof JSLogEntry) {
			JSLogEntry jsle = (JSLogEntry) obj;
			if (!super.equals(obj)) return false;
			if (!nullEquals(appId, jsle.appId)) return false;
			if (!nullEquals(jsFile, jsle.jsFile)) return false;
			if (jsLine != jsle.jsLine) return false;
			if (!nullEquals(jsMessageType, jsle.jsMessageType)) return false;
			if (!nullEquals(jsMessage, jsle.jsMessage)) return false;
			return true;
		} else if (obj instanceof LogEntry) {
			return super.equals(obj);
		}
		return false;
	}
}
