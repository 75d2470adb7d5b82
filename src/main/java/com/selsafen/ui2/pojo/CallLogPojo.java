package com.selsafen.ui2.pojo;

/**
 * One call log entry as the lists show it.
 */
public class CallLogPojo {
	public String number, name, duration;

	@Override
	public String toString() {
		return name + "\n" + number;
	}
}
