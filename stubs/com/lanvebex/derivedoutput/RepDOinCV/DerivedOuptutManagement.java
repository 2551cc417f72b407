// Stand-in for the PLM platform's DerivedOuptutManagement: download tickets for derived output streams, from the store.
package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.DerivedOutputManagementProvider;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;
import com.lanvebex.platform.model.itf.IDerivedOutputManagement;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

public class DerivedOuptutManagement {
	private final Context _context;

	public DerivedOuptutManagement(Context context) {
		_context = context;
	}

	/**
	 * One ticket for the stored derived outputs that match the streams by physical id and file name,
	 * and by format, ignoring case, when the stream has one; an empty list when none matches.
	 */
	public List<DownloadTicketData> getDerivedOutputTicket(List<IENODOStream> streams) throws CommonWebException {
		List<String> physicalIds = streams.stream().map(IENODOStream::getPhysicalId).distinct().toList();
		List<INavBusObject> objects = new ArrayList<>();
		for (Oxid oxid : IdentificationServicesProvider.getOxidService().getOxidsFromPids(_context, physicalIds))
			objects.add(NavigationServicesProvider.getNavBusProvider().createNavBusObject(_context, oxid));
		IDerivedOutputManagement store = DerivedOutputManagementProvider.getDerivedOutputManagement();
		Set<DerivedOutputStreamKey> stored = store.getDerivedOutputStreamKeysAndStatus_bulk(_context, objects).keySet();

		List<DerivedOutputStreamKey> keys = new ArrayList<>();
		for (IENODOStream stream : streams) {
			for (DerivedOutputStreamKey key : stored) {
				if (key.getId().equals(stream.getPhysicalId()) && key.getFilename().equals(stream.getName())
						&& (!UIUtil.isNotNullAndNotEmpty(stream.getFormat()) || key.getFormat().equalsIgnoreCase(stream.getFormat())))
					keys.add(key);
			}
		}
		List<DownloadTicketData> tickets = new ArrayList<>();
		com.lanvebex.platform.model.itf.DownloadTicketData ticket = store.getDerivedOutputTicket(_context, keys);
		if (ticket != null)
			tickets.add(new DownloadTicketData(ticket.getTicket(), ticket.getFcsUrl(), ticket.getFilenames()));
		return tickets;
	}
}
