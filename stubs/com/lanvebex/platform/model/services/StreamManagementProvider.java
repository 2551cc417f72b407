// Stand-in for the PLM platform's StreamManagementProvider: hands out the check-in service of the one file store.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.Launcher;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IStreamPreCheckin;

import matrix.db.Context;
import matrix.db.TicketWrapper;

public class StreamManagementProvider {
	private static final String STORE = "STORE";

	public static IStreamPreCheckin getPrecheckinServices() {
		return new IStreamPreCheckin() {
			@Override
			public String getStore(Context context, String path) {
				return STORE;
			}

			@Override
			public TicketWrapper getCheckInTicket(Context context, String store, int fileCount) throws CommonWebException {
				if (fileCount < 1)
					throw new CommonWebException("400", "A check-in ticket is for one file or more, not " + fileCount);
				return new TicketWrapper("checkin:store=" + store + ";files=" + fileCount + ";user=" + context.getUser(), Launcher.fcsUrl() + "/checkin");
			}
		};
	}
}
