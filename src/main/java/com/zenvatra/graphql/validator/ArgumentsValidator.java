package com.zenvatra.graphql.validator;

import graphql.i18n.I18n;
import graphql.language.Document;
import graphql.schema.GraphQLSchema;
import graphql.validation.AbstractRule;
import graphql.validation.LanguageTraversal;
import graphql.validation.RulesVisitor;
import graphql.validation.ValidationContext;
import graphql.validation.ValidationError;
import graphql.validation.ValidationErrorCollector;

import java.util.List;
import java.util.Locale;

/**
 * Runs the project's own argument rule, {@link AllArgumentsOfCorrectType}, over a document, the
 * way the library's validator runs its built-in rules.
 */
public class ArgumentsValidator {

    public List<ValidationError> validateDocument(GraphQLSchema schema, Document document) {
        I18n i18n = I18n.i18n(I18n.BundleType.Validation, Locale.getDefault());
        ValidationContext context = new ValidationContext(schema, document, i18n);
        // No limit, so the collector never aborts the traversal
        ValidationErrorCollector collector = new ValidationErrorCollector(Integer.MAX_VALUE);
        List<AbstractRule> rules = List.of(new AllArgumentsOfCorrectType(context, collector));
        new LanguageTraversal().traverse(document, new RulesVisitor(context, rules));
        return collector.getErrors();
    }
}
