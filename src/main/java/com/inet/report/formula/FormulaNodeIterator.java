package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.formula.ast.FieldReference;
import com.inet.report.formula.ast.Node2;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Iterates over the nodes of a given type in a syntax tree, depth first.
 *
 * @param <T> the type of the nodes
 */
public class FormulaNodeIterator<T> {

    private final Class<T> type;

    private final boolean intoFormulas;

    private final Deque<Object> stack = new ArrayDeque<>();

    /**
     * Each node is returned at most once, even if it is reachable twice. This also ends the walk
     * when formula fields reference each other in a cycle.
     */
    private final Set<Object> visited = new HashSet<>();

    private T nextNode;

    /**
     * Iterates over the nodes of the tree.
     *
     * @param tree the tree, can be null
     * @param type the type of the nodes
     */
    public FormulaNodeIterator( Evaluable tree, Class<T> type ) {
        this( tree, type, false );
    }

    /**
     * Iterates over the nodes of the tree.
     *
     * @param tree the tree, can be null
     * @param type the type of the nodes
     * @param intoFormulas true to iterate also over the trees of referenced formula fields
     */
    public FormulaNodeIterator( Evaluable tree, Class<T> type, boolean intoFormulas ) {
        this.type = type;
        this.intoFormulas = intoFormulas;
        if( tree != null ) {
            stack.push( tree );
        }
        // The first match is fetched ahead, so hasNext only checks nextNode.
        advance();
    }

    private void advance() {
        nextNode = null;
        while( !stack.isEmpty() ) {
            Object node = stack.pop();
            if( !visited.add( node ) ) {
                continue;
            }
            if( node instanceof Node2 ) {
                Node2[] children = ((Node2)node).getChildren();
                if( children != null ) {
                    // Children are pushed in reverse, so the first child is popped first. This
                    // gives a pre-order walk from left to right.
                    for( int i = children.length - 1; i >= 0; i-- ) {
                        if( children[i] != null ) {
                            stack.push( children[i] );
                        }
                    }
                }
            }
            // Pushed after the children, so the referenced formula is walked before the children
            // of this node.
            if( intoFormulas && node instanceof FieldReference && ((FieldReference)node).getReference() instanceof FormulaField ) {
                Evaluable sub = ((FormulaField)((FieldReference)node).getReference()).getFormulaTree();
                if( sub != null ) {
                    stack.push( sub );
                }
            }
            // Nodes of other types are not returned, but their children are still walked.
            if( type.isInstance( node ) ) {
                nextNode = type.cast( node );
                return;
            }
        }
    }

    /**
     * @return true if there is one more node
     */
    public boolean hasNext() {
        return nextNode != null;
    }

    /**
     * Returns the next node.
     *
     * @return the node
     */
    public T nextNode() {
        // Returns null once the walk is done.
        T node = nextNode;
        advance();
        return node;
    }
}
