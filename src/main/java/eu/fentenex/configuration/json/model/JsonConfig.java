/*
 * Reads a configuration object's "components" field, given as an array or as a single object, into
 * Component wrappers. At construction it indexes them by id and by type, so later lookups are
 * plain map reads. Both indexes are built eagerly, so the JSON's shape is checked once, in the
 * constructor.
 */
package eu.fentenex.configuration.json.model;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import eu.fentenex.configuration.json.helper.ObjectHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

public class JsonConfig extends ObjectHelper {

	public static final String field_components = "components";
	
	private Collection<Component> components;
	private Map<String,Component> componentsById;
	private ListMultimap<String, Component> componentsByType;
	
	public JsonConfig(final ObjectNode jsonNode) {
		super(jsonNode);
		// The wrapper covers a lazy transform, so each iteration of getComponents builds fresh
		// Component objects, distinct from those stored in the two indexes.
		components = Collections.unmodifiableCollection(findComponents());
		// uniqueIndex fails construction when two components share an id or one has no "id" field,
		// because null keys are rejected.
		componentsById = Maps.uniqueIndex(components, new Function<Component, String>() {
			@Override
			@Nullable
			public String apply(@Nullable Component input) {
				return input.getId();
			}
		});
		// Likewise, a component without a "type" fails here; repeated types are allowed and keep
		// document order.
		componentsByType = Multimaps.index(components, new Function<Component, String>() {
			@Override
			@Nullable
			public String apply(@Nullable Component input) {
				return input.getType();
			}
		});
	}

	public Collection<Component> getComponents() {
		return components;
	}
	
	public Component getComponentById(final String id) {
		// Returns null for an unknown id.
		return componentsById.get(id);
	}
	
	public Collection<Component> getComponentsByType(final String type) {
		// Returns an empty list for an unknown type, never null.
		return componentsByType.get(type);
	}
	
	private Collection<Component> findComponents() {
		return Collections2.transform(getObjects(field_components), new Function<ObjectHelper, Component>() {
			@Nullable
			@Override
			public Component apply(final ObjectHelper input) {
				return new Component(input.getObjectNode());
			}
		});
	}

}
