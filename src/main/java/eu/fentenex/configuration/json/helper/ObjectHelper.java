/*
 * Wraps a Jackson ObjectNode for lenient reads. An absent property yields null or an empty
 * collection, a single value counts as a one-element collection, and an array expands to its
 * elements. Collection results are lazy Guava views, so conversion and type checks happen during
 * iteration rather than at call time. Subclasses add typed getters, and visitors dispatch through
 * accept.
 */
package eu.fentenex.configuration.json.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;
import com.tenforce.core.guava.CastFunction;
import com.tenforce.exception.TenforceException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

public class ObjectHelper {

    private final ObjectNode objectNode;

    public ObjectHelper(final ObjectNode objectNode) {
        TenforceException.when(objectNode == null);
        this.objectNode = objectNode;
    }

    public ObjectNode getObjectNode() {
        return this.objectNode;
    }

    public String getTextValue(final String property) {
        final JsonNode jsonNode = objectNode.get(property);
        if (jsonNode == null) {
            return null;
        }
        // Objects and arrays are rejected, while numbers and booleans are rendered as text; for
        // example, {"n": 42} yields "42".
        TenforceException.when(!jsonNode.isValueNode(), "get text value from '{}'-field which is not a value node", property);
        return jsonNode.asText();
    }

    public Collection<String> getTextValues(final String property) {
        final Collection<ValueNode> valueNodes = getValues(property);
        // The lazy view means an element that is not a value node fails only when the collection
        // is iterated, not here.
        return Collections2.transform(valueNodes, new Function<ValueNode, String>() {
            @Override
            @Nullable
            public String apply(final ValueNode input) {
                return input.asText();
            }
        });
    }

    public ObjectHelper getObject(final String property) {
        final JsonNode jsonNode = objectNode.get(property);
        if (jsonNode == null) {
            return null;
        }
        // A present but non-object field raises an error with no message; an absent one returns
        // null above.
        TenforceException.when( !jsonNode.isObject());
        return new ObjectHelper((ObjectNode) jsonNode);
    }

    public Collection<ObjectHelper> getObjects(final String property) {
        return getObjectValues(property);
    }

    public <IN, OUT, T extends ObjectHelper> OUT accept(final Visitor<IN, OUT, T> visitor, final IN input) {
        // Unchecked cast: callers must invoke this on an instance of the visitor's T, or visit
        // receives the wrong type.
        return ((Visitor<IN, OUT, ObjectHelper>) visitor).visit(this, input);
    }

    private Collection<ObjectHelper> getObjectValues(final String property) {
        return Collections2.transform(getValues(property), new Function<ObjectNode, ObjectHelper>() {
            @Nullable
            @Override
            public ObjectHelper apply(@Nullable final ObjectNode input) {
                return new ObjectHelper(input);
            }
        });
    }

    /**
     * Examples: {"a":[1,2]} gives two elements, {"a":1} gives one, and a missing "a" gives an
     * empty list. The cast to T is unchecked, so real type checks wait for the consumer.
     */
    private <T extends JsonNode> Collection<T> getValues(final String property) {
        final JsonNode jsonNode = objectNode.get(property);
        if (jsonNode == null) {
            return Collections.emptyList();
        }
        if (jsonNode.isArray()) {
            return getElements(jsonNode);
        } else {
            return Collections.singletonList((T) jsonNode);
        }
    }

    private <T extends JsonNode> Collection<T> getElements(final JsonNode jsonNode) {
        // Array elements are copied into a fixed list once, here; the cast is then applied lazily
        // on each access.
        final Collection<JsonNode> arrayElements = Arrays.asList(Iterators.toArray(jsonNode.elements(), JsonNode.class));
        return Collections2.transform(arrayElements, new CastFunction());
    }

    public interface Visitor<IN, OUT, T extends ObjectHelper> {
        OUT visit(T jsonNode, IN input);
    }

}
