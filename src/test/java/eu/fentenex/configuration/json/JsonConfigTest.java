/*
 * Builds JsonConfig from small inline JSON documents and checks lookups of components by id and by
 * type, reads of text values, lists and nested objects, a visitor call, and the failures when an
 * object is read as text or when two components share an id.
 */
package eu.fentenex.configuration.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import eu.fentenex.configuration.json.model.Component;
import eu.fentenex.configuration.json.model.JsonConfig;
import eu.fentenex.configuration.json.model.visitors.ComponentVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class JsonConfigTest {

	private static JsonConfig config(String json) throws Exception {
		// Single quotes are turned into double quotes so the JSON can be written inline without
		// escaping; any apostrophe inside a value would be turned into a double quote as well.
		return new JsonConfig((ObjectNode) new ObjectMapper().readTree(json.replace('\'', '"')));
	}

	@Test
	public void componentsAreFoundByIdAndByType() throws Exception {
		JsonConfig config = config("{'components':[{'id':'solr1','type':'solr','versions':['1','2'],'port':8983,"
				+ "'server':{'host':'localhost'}},{'id':'rdf1','type':'rdf'},{'id':'solr2','type':'solr'}]}");

		assertEquals(3, config.getComponents().size());
		Component solr = config.getComponentById("solr1");
		assertEquals("solr", solr.getType());
		assertNull(config.getComponentById("none"));
		// Two components have type solr, so the lookup by type returns both; an unknown type gives
		// an empty collection and not null.
		assertEquals(2, config.getComponentsByType("solr").size());
		assertTrue(config.getComponentsByType("none").isEmpty());

		// The number 8983 reads back as the text "8983".
		assertEquals("8983", solr.getTextValue("port"));
		assertEquals(Arrays.asList("1", "2"), new ArrayList<>(solr.getTextValues(Component.versions)));
		// A single-valued field read through getTextValues gives a one-element list.
		assertEquals(Collections.singletonList("solr"), new ArrayList<>(solr.getTextValues(Component.type)));
		assertEquals("localhost", solr.getObject("server").getTextValue("host"));
		assertNull(solr.getObject("none"));
		// getObject with a visitor returns whatever doVisit returns for this component.
		assertEquals("solr1@localhost", solr.getObject(new ComponentVisitor<String>() {
			@Override
			protected String doVisit(Component component) {
				return component.getId() + "@" + component.getObject("server").getTextValue("host");
			}
		}));
	}

	@Test(expected = RuntimeException.class)
	public void textValueOfAnObjectFails() throws Exception {
		// server holds an object, so reading it as text throws.
		config("{'components':[{'id':'a','type':'t','server':{}}]}").getComponentById("a").getTextValue("server");
	}

	@Test(expected = RuntimeException.class)
	public void duplicateComponentIdsFail() throws Exception {
		// Two components with id a make the constructor throw.
		config("{'components':[{'id':'a','type':'t'},{'id':'a','type':'t'}]}");
	}
}
