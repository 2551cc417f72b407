// Stand-in for the PLM platform's ENOXJsonArrayBuilder: a thin wrapper over a jakarta.json array builder.
package com.lanvebex.enovia.common.json;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.util.List;

public class ENOXJsonArrayBuilder {
	JsonArrayBuilder _builder = Json.createArrayBuilder();

	public ENOXJsonArrayBuilder add(String value) {
		_builder.add(value);
		return this;
	}

	/** Adds each element of the list. */
	public ENOXJsonArrayBuilder add(List<String> values) {
		values.forEach(_builder::add);
		return this;
	}

	public ENOXJsonArrayBuilder add(ENOXJsonObjectBuilder value) {
		_builder.add(value._builder);
		return this;
	}
}
