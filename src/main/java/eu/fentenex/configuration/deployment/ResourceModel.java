/*
 * Accumulates RDF statements about one subject URI in an in-memory model, with the given subject
 * always first. Null values are skipped, so optional fields can be passed straight through.
 * addModel links a nested resource and merges its statements, so a tree of ResourceModels flattens
 * into the root's model.
 */
package eu.fentenex.configuration.deployment;

import java.util.Date;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;

public class ResourceModel {
    protected final ValueFactory valueFactory;
    protected final Model model = new LinkedHashModel();
    protected final URI uri;
    
    public ResourceModel(String uri, ValueFactory valueFactory) {
	this.valueFactory = valueFactory;
	this.uri = valueFactory.createURI(uri);
    }
    
    public void addDataProperty(String property, String value) {
	if (value != null) {
	    // The empty context array adds the statement without a named graph.
	    model.add(uri, valueFactory.createURI(property), valueFactory.createLiteral(value), new Resource[0]);
	}
    }

    public void addDataProperty(String property, Date date) {
	if (date != null) {
	    model.add(uri, valueFactory.createURI(property), valueFactory.createLiteral(date), new Resource[0]);
	}
    }
    
    public void addObjectProperty(String property, String resource) {
	if (resource != null) {
	    model.add(uri, valueFactory.createURI(property), valueFactory.createURI(resource), new Resource[0]);
	}
    }
    
    /**
     * Statements are merged at call time; anything added to the child afterwards is not carried
     * into this model.
     */
    public void addModel(String property, ResourceModel resourceModel) {
	if (resourceModel != null) {
	    addObjectProperty(property, resourceModel.getUri().stringValue());
	    model.addAll(resourceModel.getModel());
	}
    }

    public Model getModel() {
        return model;
    }
    
    public URI getUri() {
        return uri;
    }
	
	public ValueFactory getValueFactory() {
		return valueFactory;
	}
    
}
