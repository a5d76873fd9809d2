/*
 * Walks the selection tree of an operation and, for each queryable selection whose property is a
 * SPARQL template with external property bindings, marks the selections named by those bindings as
 * not queryable. Most internal references are left alone, and internal nested value-based ones are
 * resolved downward from the template selection itself. Non-internal references and internal
 * nested subject-based ones are resolved starting among the template selection's siblings. Each
 * binding's path is turned into a list that the helper methods consume segment by segment with
 * removeFirst.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.templates.PropertyRef;
import com.zenvatra.models.templates.Template;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.models.extensions.Order;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@Order(1000)
public class ExternalVariableSparqlTemplatesHandler implements OperationPostProcessor {

    @Override
    public void postProcess(Operation operation, SecurityContext securityContext) {
        var selections = operation.getSelections();
        selections.forEach(ExternalVariableSparqlTemplatesHandler::processSelection);
    }

    private static void processSelection(Selectable selectable) {
        // Returning here also skips the recursion below, so no selection under a non-queryable one
        // is visited.
        if (!selectable.isQueryable()) {
            return;
        }
        // Queryable selectables reaching this point must be Selection instances, or the cast
        // fails.
        Selection selection = (Selection) selectable;
        // Empty unless the property exists, is a SPARQL template and has at least one external
        // binding.
        Optional<Template> template = selection
                .getProperty()
                .filter(PropertyShape::isSparqlTemplate)
                .filter(prop -> !prop.getSparqlTemplate().getExternalPropertyBindings().isEmpty())
                .map(PropertyShape::getSparqlTemplate);

        if (template.isPresent()) {
            for (PropertyRef propertyRef : template.get().getExternalPropertyBindings()) {
                // Internal nested subject-based references fail this test and take the
                // sibling-based branch below, the same as non-internal ones.
                if (propertyRef.isInternal() && !(propertyRef.isNested() && propertyRef.isSubjectBased())) {
                    // Internal references are left untouched, except nested value based ones whose
                    // target selection is excluded from the output.
                    if (propertyRef.isNested() && propertyRef.isValueBased()) {
                        // A new list is collected for each binding because the helpers remove
                        // segments from the list they receive.
                        disablePropertyQueryability(selection, propertyRef.segments().collect(Collectors.toList()));
                    }
                } else {
                    disableParentPropertyQueryability(selection, propertyRef.segments().collect(Collectors.toList()));
                }
            }
        }
        for (Selectable child : selectable.getSelections()) {
            processSelection(child);
        }
    }

    /**
     * With path [a, b], sibling a is found and b is then disabled among a's children. With path
     * [x], where x names this selection itself, the descent gets an empty path and nothing is
     * disabled.
     */
    private static void disableParentPropertyQueryability(Selectable current, List<String> path) {
        if (path.isEmpty()) {
            return;
        }
        // Mutates the caller's list; the remaining segments are handed on below.
        var property = path.removeFirst();

        var selection = current.getParent()
                .getSelections()
                .stream()
                .filter(Selectable.byName(property)).findFirst();

        if (selection.isPresent()) {
            // A sibling selection other than the current one that is the last path segment is excluded
            // from the output; otherwise the path is followed further down.
            boolean duplicatedArgumentPointingToSameInternalProperty = selection.filter(sel -> sel != current).isPresent();
            if (duplicatedArgumentPointingToSameInternalProperty && path.isEmpty()) {
                ((Selection) selection.get()).setAsNoneQueryable();
            } else {
                disablePropertyQueryability(selection.get(), path);
            }
        }
    }

    /**
     * Descends one segment per call and disables only the selection matching the last segment. A
     * missing segment ends the walk silently, and with duplicate names the first match is used.
     */
    private static void disablePropertyQueryability(Selectable parent, List<String> path) {
        if (path.isEmpty()) return;

        var property = path.removeFirst();

        var selection = parent.getSelections()
                .stream()
                .filter(Selectable.byName(property))
                .findFirst();

        if (selection.isPresent()) {
            if (path.isEmpty()) {
                ((Selection) selection.get()).setAsNoneQueryable();
            } else {
                disablePropertyQueryability(selection.get(), path);
            }
        }
    }
}
