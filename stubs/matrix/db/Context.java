// Stand-in for the PLM platform's Context: the caller's session, with its user, its roles and a transaction flag.
package matrix.db;

import java.util.Set;

import matrix.util.MatrixException;

public class Context {
	private final String _user;
	private final Set<String> _roles;
	private boolean _transactionActive = false;

	/** A caller that was not signed in by name is "anonymous". */
	public Context(String user, Set<String> roles) {
		_user = user == null ? "anonymous" : user;
		_roles = roles;
	}

	public String getUser() {
		return _user;
	}

	public boolean hasRole(String role) {
		return _roles.contains(role);
	}

	/**
	 * Only flags; the platform opens a real transaction.
	 */
	public void start(boolean update) throws MatrixException {
		_transactionActive = true;
	}

	public void commit() throws MatrixException {
		_transactionActive = false;
	}

	public void abort() throws MatrixException {
		_transactionActive = false;
	}

	public boolean isTransactionActive() {
		return _transactionActive;
	}
}
