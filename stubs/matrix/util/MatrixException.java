// Stand-in for the PLM platform's MatrixException: the checked error of its database layer.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
