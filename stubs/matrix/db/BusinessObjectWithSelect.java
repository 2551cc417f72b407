// Stand-in for the PLM platform's BusinessObjectWithSelect: the selectable data of one business object.
package matrix.db;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.StringList;

public class BusinessObjectWithSelect {
	private static final String REP_INSTANCE = "from[VPMRepInstance].to.";
	private static final Pattern BRACKETED = Pattern.compile("(type\\.kindof|attribute)\\[(.+)\\]");

	private final JsonObject _object;

	BusinessObjectWithSelect(JsonObject object) {
		_object = object;
	}

	public String getTypeName(Context context) {
		return _object.getString("type");
	}

	public String getPhysicalId(Context context) {
		return _object.getString("physicalid");
	}

	/** The first value of the select, or "" when it has none. */
	public String getSelectData(String select) {
		StringList values = getSelectDataList(select);
		return values.isEmpty() ? "" : values.get(0);
	}

	/** One value per rep, in their order, for a select through VPMRepInstance; else one value. */
	public StringList getSelectDataList(String select) {
		StringList values = new StringList();
		if (select.startsWith(REP_INSTANCE)) {
			for (JsonString rep : _object.getJsonArray("reps").getValuesAs(JsonString.class))
				values.add(new BusinessObjectWithSelect(BusinessObject.find(rep.getString())).getSelectData(select.substring(REP_INSTANCE.length())));
		} else {
			values.add(value(select));
		}
		return values;
	}

	private String value(String select) {
		if (select.equals("physicalid") || select.equals("cestamp"))
			return _object.getString(select);
		Matcher matcher = BRACKETED.matcher(select);
		if (!matcher.matches())
			return "";
		String name = matcher.group(2);
		if (matcher.group(1).equals("attribute"))
			return _object.getJsonObject("attributes").getString(name, "");
		boolean isKind = name.equals(_object.getString("type")) || _object.getJsonArray("kindof").getValuesAs(JsonString::getString).contains(name);
		return isKind ? "TRUE" : "FALSE";
	}
}
