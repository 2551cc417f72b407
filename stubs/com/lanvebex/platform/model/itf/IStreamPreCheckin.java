// Stand-in for the PLM platform's IStreamPreCheckin: the file store and its check-in tickets.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.CommonWebException;

import matrix.db.Context;
import matrix.db.TicketWrapper;

public interface IStreamPreCheckin {
	String getStore(Context context, String path) throws CommonWebException;

	TicketWrapper getCheckInTicket(Context context, String store, int fileCount) throws CommonWebException;
}
