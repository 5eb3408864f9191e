package com.belraria.webos.tools.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds a date to the second plus the six fractional digits of the log timestamp in msec.
 */
public class Timestamp {
	private Date date;
	private long msec;
	
	/**
	 * Constructor.
	 * @param date a date/time
	 * @param msec milliseconds
	 */
	public Timestamp(Date date, long msec) {
		this.date = date;
		this.msec = msec;
	}

	public Date getTime() {
		return date;
	}
	
	public long getMilliSec() {
		return msec;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Timestamp))
			return false;
		Timestamp ts = (Timestamp) obj;
		if (msec != ts.msec) return false;
		if (!date.equals(ts.date)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return 31 * date.hashCode() + Long.hashCode(msec);
	}
	
	@Override
	public String toString() {
		// msec is zero-padded to six digits, so 42 prints as ".000042".
		return new SimpleDateFormat("yyyyMMdd-HH:mm:ss").format(date) + "." + String.format("%06d", msec);
	}
}
