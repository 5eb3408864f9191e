package com.belraria.webos.tools.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds a date to the second plus the six fractional digits of the log timestamp, in microseconds.
 */
public class Timestamp {
	private Date date;
	private long microSec;
	
	/**
	 * Constructor.
	 * @param date a date/time
	 * @param microSec microseconds
	 */
	public Timestamp(Date date, long microSec) {
		this.date = date;
		this.microSec = microSec;
	}

	public Date getTime() {
		return date;
	}
	
	public long getMicroSec() {
		return microSec;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Timestamp))
			return false;
		Timestamp ts = (Timestamp) obj;
		if (microSec != ts.microSec) return false;
		if (!date.equals(ts.date)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		return 31 * date.hashCode() + Long.hashCode(microSec);
	}
	
	@Override
	public String toString() {
		// microSec is zero-padded to six digits, so 42 prints as ".000042".
		return new SimpleDateFormat("yyyyMMdd-HH:mm:ss").format(date) + "." + String.format("%06d", microSec);
	}
}
