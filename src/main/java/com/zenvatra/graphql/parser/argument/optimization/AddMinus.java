package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.Minus;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.TraversalControl;

/**
 * The {@code AddMinus} class extends the {@code SubQueryCreationOptimization} class and is responsible for
 * optimizing filter expressions involving {@code Not}, {@code Or}, and {@code Exists} terms by replacing them
 * with {@code Minus} expressions when it is determined to be the more efficient operation.
 */
public class AddMinus extends SubQueryCreationOptimization {

    /**
     * Constructor for AddMinus
     */
    public AddMinus(StatisticsCollectorManager repoStatistics) {
        super(repoStatistics);
    }

    /**
     * Method will be invoked when a {@code Not} node is encountered during traversal.
     *
     * @param target  the {@code Not} node being visited
     * @param context optimization context to provide information about the expression node
     * @return The execution traversal control
     */
    @Override
    public TraversalControl visit(Not target, OptimizationContext context) {

        // in this case we do not want to apply any optimization
        if (areWeInABranch(context)) {
            // Any And or ExpressionCollection ancestor with more than one term blocks the rewrite,
            // so a Not that shares a group with siblings is left as it is.
            return TraversalControl.CONTINUE;
        }

        // Minus works in a single containing item context only
        if (target.getTerms().size() != 1) {
            return TraversalControl.CONTINUE;
        }

        // if we are in Exists, and we be replaced (with MINUS) - this will be the result of such case
        // NOT [OR[...]] will become OR [MINUS []], which is not something we ever want
        if (areWeInExists(context)) {
            // QUIT aborts this optimization's whole pass, so no other Not in the tree is rewritten
            // by it either.
            return TraversalControl.QUIT;
        }

        ExpressionTerm term = target.getTerms().get(0);

        if (term instanceof Exists) {
            if (isExistsId((Exists)term)) {
                // this is an id exists, which is not something we want to replace
                return TraversalControl.CONTINUE;
            }

            // subQueryIndex is positive only when the MINUS form is estimated cheaper, and -1
            // otherwise.
            if (subQueryIndex((Exists) term, context) > 0) {
                replaceWithMinus(context, (Exists) term);
                return TraversalControl.QUIT;
            }
        } else if (term instanceof Or) {

            Or or = (Or)term;

            // an OR with less than two items is not handled here
            if (or.getTerms().size() < 2) {
                return TraversalControl.CONTINUE;
            }

            // we need to find an exists, which we want to replace
            // we replace the first suitable exists
            Exists toReplace = findSuitableExistsForReplace(context, or);

            // if Exists is found
            if (toReplace != null) {
                // NOT[OR[a, EXISTS[x], b]] becomes the collection [MINUS[x], NOT[OR[a, b]]], which
                // the optimizer splices into the parent as two terms.
                replaceExistsInOr(target, context, or, toReplace);
                return TraversalControl.QUIT; // break the execution after that
            }
        }

        return TraversalControl.CONTINUE;
    }

    /**
     * Replace the filter exists with MINUS expression
     */
    private void replaceWithMinus(OptimizationContext context, Exists term) {
        // NOT[EXISTS[x, y]] becomes MINUS[x, y]: the Exists' terms move into the Minus, and the
        // Not is the node replaced.
        Minus minus = new Minus();
        term.getTerms().forEach(minus::addTerm);
        context.replaceCurrentWith(minus);
    }

    /**
     * We need to find where in the OR is there FILTER EXISTS
     */
    private Exists findSuitableExistsForReplace(OptimizationContext context, Or or) {
        // Only the first qualifying Exists is taken; the caller quits after one rewrite, so later
        // ones in the same Or stay for this pass.
        Exists toReplace = null;
        for (ExpressionTerm subTerm: or.getTerms()) {

            // if this is exists, but not an id exists
            // we want to apply the rule only if the transform will lead to an improvement
            if (subTerm instanceof Exists &&
                !isExistsId((Exists) subTerm) &&
                subQueryIndex((Exists) subTerm, context) > 0) {
                toReplace = (Exists) subTerm;
                break;
            }
        }

        return toReplace;
    }

    /**
     * Replace Exists in the Or with a MINUS
     */
    private void replaceExistsInOr(Not target, OptimizationContext context, Or or, Exists toReplace) {
        // remove our found exists to replace
        or.getTerms().remove(toReplace);

        // we need another expression collection in order to hold the exists filters
        ExpressionCollection collection = new ExpressionCollection();

        // create a minus instance, which we will transfer the FilterExist's terms
        Minus minus = new Minus();
        toReplace.getTerms().forEach(minus::addTerm);

        // add the MINUS to our new collection
        collection.addTerm(minus);

        // if the list has only one term left - do not leave it in OR
        if (or.getTerms().size() == 1) {
            // The Or had at least two terms before the removal, so at least one remains; with
            // exactly one, NOT[OR[a]] is flattened to NOT[a].
            target.getTerms().clear();
            target.addTerm(or.getTerms().get(0));
        }

        // add the NOT to our new collection
        collection.addTerm(target);

        // re-write the filter exists with the collection
        context.replaceCurrentWith(collection);
    }

    /**
     * Checks if the Exists contains an id filter
     */
    private boolean isExistsId(Exists exists) {
        // An Exists counts as an id filter when any direct term is named "id", compared
        // case-sensitively.
        return exists.getTerms().stream().anyMatch(term -> "id".equals(term.getName()));
    }

    /**
     * Iterates over parent context and checks if there is a filter exists upper on the tree
     */
    private boolean areWeInExists(OptimizationContext context) {
        // Starts at the parent and walks to the root, so an Exists at any depth above the Not
        // counts.
        OptimizationContext parentContext = context.getParentContext();
        while(parentContext != null) {

            if (parentContext.getCurrentNode() instanceof Exists) {
                return true;
            }
            parentContext = parentContext.getParentContext();
        }

        return false;
    }
}
