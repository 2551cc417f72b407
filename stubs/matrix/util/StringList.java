// Stand-in for the PLM platform's StringList: a plain list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
	public StringList() {
	}

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}
}
