// Stand-in for the PLM platform's BusinessObjectWithSelectList: the rows of a select query.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
	public BusinessObjectWithSelect getElement(int index) {
		return get(index);
	}
}
