// Stand-in for the PLM platform's TicketWrapper: a file server ticket and the URL it is used at.
package matrix.db;

public class TicketWrapper {
	private final String _exportString;
	private final String _actionURL;

	public TicketWrapper(String exportString, String actionURL) {
		_exportString = exportString;
		_actionURL = actionURL;
	}

	public String getExportString() {
		return _exportString;
	}

	public String getActionURL() {
		return _actionURL;
	}
}
