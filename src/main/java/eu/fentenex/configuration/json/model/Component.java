/*
 * Treats one JSON component object as an ObjectHelper that has text getters for its "id" and
 * "type" fields and two entry points that run a visitor on it.
 */
package eu.fentenex.configuration.json.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.fentenex.configuration.json.helper.ObjectHelper;
import eu.fentenex.configuration.json.model.visitors.ComponentVisitor;

public class Component extends ObjectHelper {

	public static final String id = "id";
	public static final String type = "type";
	public static final String versions = "versions";

	public Component(final ObjectNode jsonNode) {
		super(jsonNode);
	}

	public String getType() {
		return getTextValue(type);
	}

	public String getId() {
		return getTextValue(id);
	}

	/**
	 * The visitor receives null as its input argument.
	 */
	public <OUT> OUT getObject(final ComponentVisitor<OUT> visitor) {
		return accept(visitor, null);
	}

	public String getString(final ObjectHelper.Visitor<Void, String, Component> componentVisitor) {
		return accept(componentVisitor, null);
	}

}
