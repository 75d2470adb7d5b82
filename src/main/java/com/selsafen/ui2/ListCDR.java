package com.selsafen.ui2;

import com.selsafen.ui2.pojo.CallLogPojo;

/**
 * Call records: the calls with their durations.
 */
public class ListCDR extends ListCallLogs {
	@Override
	String label(CallLogPojo call) {
		return call + "\n" + call.duration;
	}
}
