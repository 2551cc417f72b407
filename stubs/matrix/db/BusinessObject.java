// Stand-in for the PLM platform's BusinessObject: one object of the objects file, read through selects.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
	private static final Map<String, JsonObject> _objects = new ConcurrentHashMap<>();

	private final String _physicalId;

	public BusinessObject(String physicalId) {
		_physicalId = physicalId;
	}

	/** Loads the objects file: a JSON array of business objects, each under its "physicalid". */
	public static void loadObjects(Path file) throws IOException {
		try (JsonReader reader = Json.createReader(Files.newBufferedReader(file))) {
			for (JsonValue value : reader.readArray()) {
				JsonObject object = value.asJsonObject();
				_objects.put(object.getString("physicalid"), object);
			}
		}
	}

	static JsonObject find(String physicalId) {
		return physicalId == null ? null : _objects.get(physicalId);
	}

	public boolean exists(Context context) {
		return find(_physicalId) != null;
	}

	public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
		JsonObject object = find(_physicalId);
		if (object == null)
			throw new MatrixException("Business object " + _physicalId + " does not exist");
		return new BusinessObjectWithSelect(object);
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList physicalIds, StringList selects, boolean preserve) throws MatrixException {
		BusinessObjectWithSelectList rows = new BusinessObjectWithSelectList();
		for (String physicalId : physicalIds)
			rows.add(new BusinessObject(physicalId).select(context, selects));
		return rows;
	}
}
