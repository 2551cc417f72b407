// Stand-in for the PLM platform's DownloadTicketData: a file server ticket to read derived output files.
package com.lanvebex.platform.model.itf;

import java.util.List;

public class DownloadTicketData {
	private final String _ticket;
	private final String _fcsUrl;
	private final List<String> _filenames;

	public DownloadTicketData(String ticket, String fcsUrl, List<String> filenames) {
		_ticket = ticket;
		_fcsUrl = fcsUrl;
		_filenames = filenames;
	}

	public String getTicket() {
		return _ticket;
	}

	public String getFcsUrl() {
		return _fcsUrl;
	}

	public List<String> getFilenames() {
		return _filenames;
	}
}
