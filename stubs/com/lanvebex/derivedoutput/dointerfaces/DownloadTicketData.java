// Stand-in for the PLM platform's derived output DownloadTicketData: a ticket, the URL to use it at and the files it grants.
package com.lanvebex.derivedoutput.dointerfaces;

import java.util.List;

public class DownloadTicketData {
	private final String _ticket;
	private final String _actionURL;
	private final List<String> _filenames;

	public DownloadTicketData(String ticket, String actionURL, List<String> filenames) {
		_ticket = ticket;
		_actionURL = actionURL;
		_filenames = filenames;
	}

	public String getTicket() {
		return _ticket;
	}

	public String getActionURL() {
		return _actionURL;
	}

	public List<String> getFilenames() {
		return _filenames;
	}
}
