package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.models.extensions.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Post processor to remove all selections that are marked to be ignored unless they are active for specified order field
 * We ignore all selections that do not have active subselections and do not request any properties themselves
 */
@Order(900)
public class RemoveEmptySelectionsPostProcessor implements OperationPostProcessor {

    @Override
    public void postProcess(Operation operation, SecurityContext securityContext) {
        // Marking must run before removal so selections needed only by an order path are still
        // present.
        setSelectionToNotBeIgnoredIfInOrderBy(operation, new ArrayList<>());
        removeAllEmptySelectionsAndSubSelections(operation.getSelections());
        // An operation nobody requested, other than a mutation, keeps no arguments or selections.
        if (!operation.isRequestedByUser() && !(operation instanceof Mutation)) {
            operation.getArguments().clear();
            operation.getSelections().clear();
        }
    }

    /**
     * Mark all selections that are present in order by as to be sure not removed, although not requested by the user
     * @param selectable - the selectable to iterate over
     * @param orderPaths - every {@code selectable} knows the parent' order paths in order to filter and continue down the paths
     */
    private void setSelectionToNotBeIgnoredIfInOrderBy(Selectable selectable, List<List<String>> orderPaths) {
        // Adds this level's order paths to the inherited ones; the list is changed, so callers
        // pass a fresh mutable list.
        selectable.getArguments().getOrder().ifPresent(orders -> orders.forEach(o -> orderPaths.add(o.getOrderPath())));
        for (Selectable child : selectable.getSelections()) {
            // order paths whose first element is this child
            final List<List<String>> matchingPaths = orderPaths.stream().filter(path -> !path.isEmpty() && path.getFirst().equals(child.getName())).toList();
            if (!matchingPaths.isEmpty()) {
                // resets ignored flag on all orders that pass through this child
                for (List<String> matchedPath: matchingPaths) {
                    child.setIgnored(false);
                    // if the path has only its own name for a head - it means that the order is by child itself, no need to keep iterating deeper
                    if (matchedPath.size() > 1) {
                        List<String> remainingPath = matchedPath.subList(1, matchedPath.size());
                        // Only the remainder below this child is passed on, in a new list because
                        // the child may append its own paths.
                        setSelectionToNotBeIgnoredIfInOrderBy(child, new ArrayList<>(List.of(remainingPath)));
                    }
                }
            }
        }
    }

    /**
     * Filters out all ignored selections and subselections unless explicitly requested by others
     * @param selectables - provided by the parent
     */
    private void removeAllEmptySelectionsAndSubSelections(List<Selectable> selectables) {
        // Also guards getFirst below.
        if (selectables.isEmpty()) {
            return;
        }
        // Children are cleaned before this level is checked, so a parent that lost all requested
        // selections counts as not requested for its own parent.
        selectables.stream().filter(Selectable::isRequestedByUser).toList().forEach(s -> {
            // process the sub selections of every requested selection
            List<Selectable> subSelectables = s.getSelections();
            if(!subSelectables.isEmpty()) {
                removeAllEmptySelectionsAndSubSelections(subSelectables);
            }
        });
        // if none of the selections is requested, clean up the parent
        if (selectables.stream().noneMatch(Selectable::isRequestedByUser)) {
            // All selections in the list share one parent, so the first gives it.
            Selectable parent = selectables.getFirst().getParent();
            // Mutation parents are never cleaned.
            if (parent != null && !(parent instanceof Mutation)) {
                parent.getSelections().removeIf(Selectable::isIgnored);
                parent.getArguments().clear();
                parent.setRequestedByUser(false);
                // Ignored only when nothing at all is left.
                if (parent.getSelections().isEmpty()) {
                    parent.setIgnored(true);
                }
            }
        }
    }
}
