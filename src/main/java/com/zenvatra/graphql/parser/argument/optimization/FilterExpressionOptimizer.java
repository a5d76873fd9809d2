package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;
import com.zenvatra.soaas.common.connection.Endpoint;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code FilterExpressionOptimizer} class is responsible for optimizing filter expressions using a list of optimizations.
 */
public class FilterExpressionOptimizer {

    /**
     * List of optimizations objects that will used during optimization of filter expressions
     * The optimizations are applied in the same order as added in the list of {@link #optimizations}
     */
    private List<FilterExpressionOptimization> optimizations = new ArrayList<>();

    /**
     * Method used for including new optimization object in the list of {@link #optimizations} which will
     * be used for processing the filter expression
     * @param optimization is object that needs but included
     * @return this instance of {@link FilterExpressionOptimizer}
     */
    public FilterExpressionOptimizer addOptimization(FilterExpressionOptimization optimization) {
        // Order of addition is the order of application, since each optimization runs on the tree
        // left by the previous one. Returns this so calls can be chained.
        this.optimizations.add(optimization);
        return this;
    }

    /**
     * Method which will optimize the tree expression
     * @param expression is the tree structure that will be optimized
     * @param operationType is the type of operation that will be executed over the expression
     * @param endpoint the endpoint on which the expression will be executed
     * @return the tree expression value which is optimized for the case
     */
    public ExpressionValue optimize(ExpressionValue expression, OperationType operationType, Endpoint endpoint) {
        ExpressionValue current = expression;
        // Each optimization gets its own full traversal of the current tree.
        for (FilterExpressionOptimization optimization : optimizations) {
            // if operation is excluded, we will not apply optimization
            if (optimization.getExcludedOperations().contains(operationType)) {
                // An optimization excluded for this operation type is skipped; the tree passes
                // unchanged to the next one.
                continue;
            }

            // apply the optimization on the current result
            current = new OptimizationAlgorithm(optimization, current, endpoint).optimize();

            // if a quit has been called we shall stop
            if (current == null) {
                // A null result, from a removed root or an abort with no replacement recorded,
                // ends the chain and is returned as null.
                break;
            }
        }
        return current;
    }

    /**
     * Method which will optimize the tree expression
     * @param expression is the tree structure that will be optimized
     * @return the tree expression value which is optimized for the case
     */
    public ExpressionValue optimize(ExpressionValue expression, @Nullable Endpoint endpoint) {
        // Unlike the other overload, excluded operations are not checked here, so every
        // optimization runs.
        ExpressionValue current = expression;
        for (FilterExpressionOptimization optimization : optimizations) {
            current = new OptimizationAlgorithm(optimization, current, endpoint).optimize();

            // if a quit has been called we shall stop
            if (current == null) {
                break;
            }
        }
        return current;
    }

    /**
     * Runs one optimization over one tree, writing edits in place into parent term lists, Node
     * values and term values.
     */
    private static class OptimizationAlgorithm {

        // the optimization applied by this algorithm
        private final FilterExpressionOptimization optimization;

        // The optimization root is which node in the expression will be used for starting point
        // This is very important as result during some optimizations might change the tree structure
        // causing to re-run the optimization, thus we will not use the original root node,
        // but it will be continuously updated till an optimization is complete
        private ExpressionValue rootExpressionValue;

        // The endpoint that will be used during optimizations
        private final Endpoint endpoint;

        /**
         * Constructor
         *
         * @param optimization defines the type of optimization that will be applied
         * @param optimizationRoot is the starting point of the algorithm
         * @param endpoint endpoint the filter expression will be evaluated against
         */
        OptimizationAlgorithm(FilterExpressionOptimization optimization, ExpressionValue optimizationRoot, Endpoint endpoint) {
            this.optimization = optimization;
            this.rootExpressionValue = optimizationRoot;
            this.endpoint = endpoint;
        }

        /**
         * Method which initiates the whole optimization process
         * @return the optimized tree expression
         */
        public ExpressionValue optimize() {
            OptimizationContext context = new OptimizationContext(endpoint);
            try {
                // On QUIT the traversal unwinds by exception from any depth; edits already written
                // into the tree stay in place.
                return optimizeAndTraverse(rootExpressionValue, context);
            } catch (AbortExecutionException abe) {
                // the abort exception is thrown on quit in order to break the whole optimization process.
                // the replacement is also retrieved from the context
                return context.getReplaceWith();
            }
        }

        /**
         * Traverse the optimization tree and apply the optimization defined in this instance of {@link OptimizationAlgorithm}
         * on the current node.
         *
         * <p>
         * The method returns the value which is the replacement of the incoming node value, based on the type of
         * optimization applied on the current node {@link ExpressionTerm#getValue()}. If no optimization are applied
         * then the returned value will be the same as the incoming parameter.
         * </p>
         *
         * <p>
         * There are few cases which can occur, depending on the node and the type of optimization rules the traverse
         * will continue differently.
         * Cases for {@link Expression} changes:
         * <ol>
         *     <li>
         *         The {@link Expression} hasn't modified, in this case:
         *         <ol>
         *             <li>
         *                 <i>
         *                     The traverse will continue to traverse the children of the {@link Expression}
         *                 </i>
         *             </li>
         *         </ol>
         *     </li>
         *     <li>
         *         The {@link Expression} has changed, there are two cases:
         *         <ol>
         *             <li>
         *                 The number of nodes has changed or changed its types, then run the
         *                 optimization again (continue to this change)
         *             </li>
         *             <li>
         *                 The content only has changed, then do nothing
         *             </li>
         *         </ol>
         *     </li>
         *     <li>
         *         The {@link Expression} has removed, then continue from the traverser
         *     </li>
         *     <li>
         *         The {@link Expression} has been replaced with other node, then continue with the newly created node
         *     </li>
         * </ol>
         * </p>
         *
         *
         * <p>
         *     Cases for {@link ExpressionTerm} changes:
         *     <ol>
         *         <li>If the optimization haven't changed the term
         *         in such case the traverse will continue to the children of {@link ExpressionTerm#getValue()}
         *         </li>
         *         <li>
         *             The {@link ExpressionTerm} has changed or replaced
         *             <ol>
         *                 <li>
         *                     No value, the optimization will remove (and go to the next sibling):
         *                     <ol>
         *                         <li>In case the parent node is an {@link Expression} the term will be removed from the list
         *                             of terms
         *                         </li>
         *                         <li>
         *                             In case the parent node is an {@link ExpressionTerm} the value will reset to
         *                             {@link Value#NULL_VALUE}
         *                         </li>
         *                         <li>
         *                             In case the parent node is an {@link Node} the value of the node will be replaced
         *                             with an empty {@link ExpressionCollection}
         *                         </li>
         *                     </ol>
         *                 </li>
         *                 <li>
         *                     The {@link ExpressionTerm} has been replaced
         *                     <ol>
         *                         <li>In case the parent node is an {@link Expression} then the term will be replaced
         *                             with the term(s) that has been returned by the optimization
         *                         </li>
         *                         <li>With other type of parent nodes there are various cases
         *                             <ol>
         *                                 <li>If the parent is an {@link ExpressionTerm} - replace the parent
         *                                     {@link ExpressionTerm#getValue()} with the returned value
         *                                 </li>
         *                                 <li>
         *                                     If the parent is a {@link Node} the value of the node will be
         *                                     replaced with a new {@link ExpressionCollection} that contains only
         *                                     the replacement {@link ExpressionTerm}
         *                                 </li>
         *                             </ol>
         *                         </li>
         *                     </ol>
         *                 </li>
         *             </ol>
         *         </li>
         *     </ol>
         *
         * </p>
         *
         * @param expression is the incoming node which should go through the current optimization rules for processing
         * @param context is the traverse context instance which is connected to executed {@link #optimize()} method
         * @return the replacement value for current node
         * @throws AbortExecutionException has been thrown when optimization rule returned {@link TraversalControl#QUIT}
         *
         * @see ExpressionTerm
         * @see Expression#getTerms()
         */
        @SuppressWarnings("java:S3776") // cognitive complexity of the method
        private ExpressionValue optimizeAndTraverse(ExpressionValue expression, OptimizationContext context) throws AbortExecutionException {
            TraversalControl control = applyOptimization(expression, context);
            // The optimization may have replaced or removed the node, so the node to continue with
            // is read back from the context, not taken from the argument.
            ExpressionValue expressionValue = context.getCurrentNode();

            // no children to traverse, either all are done, or optimization has been invoked
            // thus the context.currentNode value must be returned
            if (control == TraversalControl.QUIT || expressionValue == null) {
                // A QUIT seen here always comes from a finished re-run, since applyOptimization
                // throws on a plain QUIT and turns RERUN into QUIT; that result must not be
                // traversed again.
                return expressionValue;
            }

            if (expressionValue instanceof Expression) {

                // we need to make a copy of the expression terms as they might be modified by the optimization
                OptimizationContext subContext = new OptimizationContext(context);
                boolean hasValueRemoval = false;
                // All terms share one sub-context, which applyOptimization repositions on each
                // term through onSibling.
                for (ExpressionTerm term : new ArrayList<>(((Expression) expressionValue).getTerms())) {
                    ExpressionValue termExecution = optimizeAndTraverse(term, subContext);
                    hasValueRemoval |= (termExecution == null);
                }
                // for this Expression there has been modifications of the terms (items removed)
                // thus we will run the optimization again
                if (hasValueRemoval && control != TraversalControl.CANCEL) {
                    // A term removal can leave this expression in a shape the optimization
                    // matches, so the expression itself is visited again. CANCEL skips that
                    // re-visit.
                    return optimizeAndTraverse(expressionValue, context);
                }

            } else if (expressionValue instanceof Node) {
                // The Node's value is cast to Expression; any other value type fails here with a
                // ClassCastException.
                Expression nodeExpression = (Expression) ((Node<?>) expressionValue).getValue();
                OptimizationContext subContext = new OptimizationContext(context);
                // The result is discarded; replacements below are written into the Node through
                // setValue in replaceNodeInParent.
                optimizeAndTraverse(nodeExpression, subContext);
            } // The other instances are not traversable

            return expressionValue;
        }

        /**
         * Takes the incoming node in the tree and passes it through the optimization,
         * applying the resulting removal or replacement to the tree
         */
        private TraversalControl applyOptimization(ExpressionValue<?> value, OptimizationContext context) throws AbortExecutionException {

            // the incoming value is sibling of existing nodes in the parent
            context.onSibling(value);

            // The visitor records its decision in the context: a null replacement means remove, a
            // different object means replace, the same object means keep.
            TraversalControl control = value.accept(optimization, context);
            ExpressionValue optimizedExpression = context.getReplaceWith();

            // Removal is tested first because a null replacement would also pass the replace
            // check.
            if (shouldRemoveCurrentNode(context)) {
                // in this case the node must be removed from the parent
                if (context.getParentNode() != null) {
                    // The root has no parent, so there is nothing to detach it from.
                    removeNodeFromParent(context.getParentNode(), value);
                }

                // once we remove a sibling, we don't want to re-run
                // we have to remove it, as the filter in particular does not support empty values
                if (control != TraversalControl.RERUN) {
                    // CANCEL stops optimizeAndTraverse from re-visiting this expression after
                    // child removals.
                    return TraversalControl.CANCEL;
                }
            } else if (shouldReplaceCurrentNode(context)) {
                // setting the replacement instead of the current node
                replaceNodeInParent(context.getParentNode(), value, optimizedExpression);

                // Feeding the replacement back through the same optimization catches replacements
                // that match again; this recursion stops once the node is kept or removed, or the
                // control is not CONTINUE.
                if (control == TraversalControl.CONTINUE) {
                    // if the result control is continue we might have an optimization of a group, which results
                    // in other groups,which might now trigger that optimization
                    // this re-run is the traverse for unary value groups
                    return applyOptimization(optimizedExpression, context);
                }
            }

            // Any replacement above is already in the tree when the abort is thrown.
            if (control == TraversalControl.QUIT) {
                // stop optimization algorithm and return to outer methods
                throw new AbortExecutionException();
            } else if (control == TraversalControl.RERUN) {
                // re-run the optimization for the updated notes
                // as we should not traverse a non-actual tree structure we must get the
                // return the QUIT from the algorithm
                optimizedExpression = rerunOptimization(optimizedExpression, context);
                // Reported as QUIT so every caller stops traversing the stale tree; the re-run
                // result goes to onSibling below.
                control = TraversalControl.QUIT;
            }

            // while traversing the node is moved to the parent structure, which can place the node as sibling (or no-one)
            context.onSibling(optimizedExpression);

            return control;
        }

        /**
         * Method will rerun the optimization with some limitations as the previous traversal was interrupted
         */
        private ExpressionValue rerunOptimization(ExpressionValue optimizedExpression, OptimizationContext context) {
            // The stored root was edited in place, so a re-run from it sees the changes; only a
            // change to the parentless root makes its replacement the new root.
            ExpressionValue newOptimizationRoot = rootExpressionValue;
            if (context.getParentNode() == null) {
                // if the parent node is null, it means that the root node has been altered and the context root
                // value is the optimized expression
                newOptimizationRoot = optimizedExpression;
            }

            // if the root node has been reset to null, we cannot rerun the optimization
            if (newOptimizationRoot == null) {
                // The root was removed, so null is returned and the optimizer chain stops.
                return null;
            }

            // here we will synchronize the optimization root, so the next traversal is started from
            // the updated tree version of the objects
            return new OptimizationAlgorithm(optimization, newOptimizationRoot, endpoint).optimize();
        }

        private boolean shouldReplaceCurrentNode(OptimizationContext context) {
            // Identity comparison: an equal but distinct object still counts as a replacement. A
            // node without a parent is never replaced here.
            return context.getReplaceWith() != context.getCurrentNode() && context.getParentNode() != null;
        }

        private boolean shouldRemoveCurrentNode(OptimizationContext context) {
            return context.getReplaceWith() == null;
        }

        /**
         * Replaces a node in its parent with the given replacement
         */
        private void replaceNodeInParent(ExpressionValue parentNode, ExpressionValue toReplace, ExpressionValue replaceWith) {
            if (parentNode instanceof Expression) {
                // the expression is a list of terms, thus what must be done is to replace the current term with
                // the optimization result
                ExpressionTerm termToReplace = getAsTerm(toReplace);
                List<ExpressionTerm> parentTerms = ((Expression) parentNode).getTerms();
                // indexOf uses equals, so the first equal term is the one replaced.
                int index = parentTerms.indexOf(termToReplace);
                if (index > -1) {
                    // A collection is spliced in place: [a, X, b] with X replaced by [m, n] gives
                    // [a, m, n, b]; an empty collection just deletes X.
                    if (replaceWith instanceof ExpressionCollection) {
                        // in case of collection add all elements instead of just the collections itself
                        parentTerms.remove(index);
                        parentTerms.addAll(index, ((ExpressionCollection) replaceWith).getTerms());
                    } else {
                        parentTerms.set(index, getAsTerm(replaceWith));
                    }
                } else {
                    // Fails when the parent no longer holds the term.
                    throw new IllegalStateException("Could not find the term " + termToReplace.getName() + " in the " + parentNode);
                }
            } else if (parentNode instanceof Node) {
                ((Node) parentNode).setValue(new ExpressionCollection().addTerm(getAsTerm(replaceWith)));
            } else if (parentNode instanceof ExpressionTerm) {
                ((ExpressionTerm) parentNode).setValue(replaceWith);
            } else if (parentNode != null){
                throw new IllegalStateException("Can't replace node from non Expression instance");
            }
        }

        private void removeNodeFromParent(ExpressionValue parentNode, ExpressionValue value) {
            // List.remove(Object) drops only the first term equal to the value.
            if (parentNode instanceof Expression) {
                ((Expression) parentNode).getTerms().remove(getAsTerm(value));
            } else if (parentNode instanceof Node) {
                ((Node) parentNode).setValue(new ExpressionCollection());
            } else if (parentNode instanceof ExpressionTerm) {
                ((ExpressionTerm) parentNode).setValue(Value.NULL_VALUE);
            } else if (parentNode != null){
                throw new IllegalStateException("Can't remove node from non Expression instance");
            }
        }

        private ExpressionTerm getAsTerm(ExpressionValue value) {
            // Fails on null or on any value that is not a term, e.g. a non-term replacement under
            // an Expression or Node parent.
            if (value instanceof ExpressionTerm) {
                return (ExpressionTerm) value;
            } else {
                throw new IllegalStateException(
                    "Expected ExpressionTerm got " + ((value == null) ? "null" : value.getClass().getSimpleName()));
            }
        }
    }

    /**
     * This exception is thrown when {@link TraversalControl#QUIT} is signaled during traversal
     */
    private static class AbortExecutionException extends Exception {}
}
