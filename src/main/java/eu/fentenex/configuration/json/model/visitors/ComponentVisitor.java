/*
 * Adapts the two-argument Visitor contract to visitors over Component that need no input, so
 * subclasses implement only a one-argument doVisit.
 */
package eu.fentenex.configuration.json.model.visitors;

import eu.fentenex.configuration.json.helper.ObjectHelper;
import eu.fentenex.configuration.json.model.Component;

public abstract class ComponentVisitor<OUT> implements ObjectHelper.Visitor<Void, OUT, Component> {
	@Override
	public final OUT visit(Component component, Void in) {
		return doVisit(component);
	}

	protected abstract OUT doVisit(Component component);
}
