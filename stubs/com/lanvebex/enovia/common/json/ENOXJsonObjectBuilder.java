// Stand-in for the PLM platform's ENOXJsonObjectBuilder: a thin wrapper over a jakarta.json object builder.
package com.lanvebex.enovia.common.json;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

public class ENOXJsonObjectBuilder {
	JsonObjectBuilder _builder = Json.createObjectBuilder();

	public ENOXJsonObjectBuilder add(String name, String value) {
		_builder.add(name, value);
		return this;
	}

	public ENOXJsonObjectBuilder add(String name, boolean value) {
		_builder.add(name, value);
		return this;
	}

	public ENOXJsonObjectBuilder add(String name, int value) {
		_builder.add(name, value);
		return this;
	}

	public ENOXJsonObjectBuilder add(String name, ENOXJsonArrayBuilder value) {
		_builder.add(name, value._builder);
		return this;
	}

	/** The object built so far; the builder keeps it, so each call gives the same text. */
	public String getJSONObjectString() {
		JsonObject object = _builder.build();
		_builder = Json.createObjectBuilder(object);
		return object.toString();
	}
}
