package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentConverterAware;
import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimizer;
import com.zenvatra.graphql.parser.argument.optimization.LiteralValueAndLangOptimization;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Node;
import com.zenvatra.rbac.SecurityContext;

/**
 * Converts lang and value filter arguments into a where expression and adds the matching "lang"
 * and "value" where selections, on every selection in the tree.
 */
@Order(800)
public class LangStringFilterPostProcessor implements OperationPostProcessor, ArgumentConverterAware {
  private InputValueConverter valueConverter;

  @Override
  public void postProcess(Operation operation, SecurityContext securityContext) {
    createWhereSelection(operation, new SelectionBuilder(operation.getSchema()));
  }

  private void createWhereSelection(Selectable selectable, SelectionBuilder selectionBuilder) {

    var arguments = selectable.getArguments();

    // Add a "lang" or "value" where selection when the corresponding lang filter is present
    arguments.getLangFilter().ifPresent(exp -> addLiteralSelection(selectable, "lang", selectionBuilder));
    arguments
        .getLangValueFilter()
        .ifPresent(exp -> addLiteralSelection(selectable, "value", selectionBuilder));

    // Runs after the where selections are added, so those selections exist even when an explicit
    // where argument makes combining a no-op.
    combineLangFilters(arguments, selectable);

    // Recurses into all sub-selections, including non-queryable ones.
    selectable
        .getSelections()
        .forEach(child -> createWhereSelection(child, selectionBuilder));
  }

  private void addLiteralSelection(Selectable selectable, String property, SelectionBuilder selectionBuilder) {
    // Skips the addition when a where selection with that name already exists, so repeated passes
    // do not add duplicates.
    if (selectable.getWhereSelections().stream().noneMatch(Selectable.byName(property))) {
      selectionBuilder.addWhereSelection(property, "Literal", selectable).get();
    }
  }

  private void combineLangFilters(Arguments arguments, Selectable selectable) {
    // If the where filter was set, then skip further processing.
    if (arguments.getWhere().isPresent()) {
      return;
    }

    LangFilter langFilter = arguments.getLangFilter().orElse(null);
    var langValueFilter = arguments.getLangValueFilter().orElse(null);

    if (langFilter == null && langValueFilter == null) {
      return;
    }
    ExpressionValue<?> resultFilter;

    if (langFilter != null) {
      if (langValueFilter != null) {

        // The schema is reached through the container of the container of the defining type.
        var somlSchema = selectable.getDefinedInType().getContainedIn().getContainedIn();
        Shape shape = somlSchema.getObjects().get(selectable.getType());

        // Throws IllegalStateException when the selection has no property.
        PropertyShape propertyShape = selectable.getProperty().orElseThrow(IllegalStateException::new);

        // When both lang and value filters are present then combine the lang filter expression
        // and the value filter into one node tree.
        resultFilter =
            ExpressionsFactory.node(selectable.getName(), shape, propertyShape)
                .append((ExpressionTerm) langFilter.getExpression())
                .append((ExpressionTerm) langValueFilter);
      } else {
        resultFilter = langFilter.getExpression();
        assert resultFilter != null : "The lang filter is missing an expression. Used wrong lang filter parser";
      }
    } else {
      resultFilter = langValueFilter;
    }

    // Applied in all three cases: lang only, value only, or both combined.
    resultFilter = applyValueAndLangOptimization(resultFilter);

    // Override the arguments with the new combined expressions
    arguments.setWhere(resultFilter);
  }

  /**
   * Applies LiteralValueAndLangOptimization on the given expressionValue. If the optimized result is a node that
   * is neither a lang nor a value node, then its value is unwrapped and returned.
   *
   * @return the optimized expression value or the unwrapped node value
   */
  @SuppressWarnings("unchecked")
  private ExpressionValue<?> applyValueAndLangOptimization(ExpressionValue<?> expressionValue) {

    FilterExpressionOptimizer optimizer = new FilterExpressionOptimizer();
    optimizer.addOptimization(new LiteralValueAndLangOptimization(valueConverter));

    ExpressionValue<?> result = optimizer.optimize(expressionValue, null);

    if (result instanceof Node
        && !((Node) result).getName().equals("lang")
        && !((Node) result).getName().equals("value")) {
      // Unwrap the value of a node that is not a lang or value node
      return (ExpressionValue<?>) result.getValue();
    }

    return result;
  }

  @Override
  public void setArgumentConverter(ArgumentConverter argumentConverter) {
    // valueConverter stays null until this is called, and it is passed to
    // LiteralValueAndLangOptimization.
    this.valueConverter = argumentConverter.getValueConverter();
  }
}
