package com.inet.report.database.fetch;

import com.inet.annotations.InternalApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A recursive algorithm which tries to find cycles in a connection graph. For
 * this the functions {@link Graph} need to applied to an existing platform graph.
 */
@InternalApi
public class CycleDetector {

  /**
   * A wrapper for your graph structure which represents a graph by means of edges and nodes.
   * 
   * Example:
   * 
   * <pre>
   * map = { key=Node }
   * g = new Graph<Table, Path>() {
   * @Override public List<Path> getAllEdges() {
   * return map.values();
   * }
   * 
   * @Override public Node getSourceNode(Path edge) {
   * return edge.t1;
   * }
   * 
   * @Override public Node getTargetNode(Path edge) {
   *     return edge.t2;
   *   }
   * 
   * @Override public boolean isUnidirectional(Path edge) {
   * return false;
   * }
   * };
   * 
   * class Path {
   * Node t1;
   * Node t2;
   * }
   * 
   * class Node {
   * boolean visited;
   * }
   * 
   * addPath(nodeA, nodeB) {
   * map.append(UUID().toString(), Path(nodeA, nodeB))
   * }
   * </pre>
   */
  @InternalApi
  public interface Graph<V, E> {
    /**
     * @return a list of all edges in the graph
     */
    public List<E> getAllEdges();

    /**
     * Extract a node (first endpoint) from a connection.
     * 
     * @param edge the connection
     * @return a node in the graph
     */
    public V getSourceNode( E edge );

    /**
     * Extract a node (second endpoint) from a connection.
     * 
     * @param edge the node
     * @return a node in the graph
     */
    public V getTargetNode( E edge );

    /**
     * Test if a connection is a 1D connection.
     * 
     * @param edge the connection to test
     * @return true if the node is a unidirectional edge.
     */
    public boolean isUnidirectional( E edge );
  }

  /**
   * Detect if a graph structure contains a unidirectional cycle.
   *
   * @param <V> the vertex type
   * @param <E> the edge type
   * @param g is the problem representation
   * @return <code>true</code> if a cycle could be found, <code>false</code> else.
   */
  public static <V, E> boolean containsUnidirectionalCycle( Graph<V, E> g ) {
    // findCycle removes each edge it walks from this copy. So every pass starts at an unvisited
    // edge, and the loop ends once all edges are used.
    LinkedList<E> paths = new LinkedList<>( g.getAllEdges() );
    V start = null;

    while( !paths.isEmpty() ) {
      start = g.getSourceNode( paths.peek() );
      ArrayList<Object> route = new ArrayList<>();
      if( findCycle( g, start, paths, route ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if the nodes within the given graph structure are connected.
   *
   * @param <V> the vertex type
   * @param <E> the edge type
   * @param g the graph problem
   * @return <code>true</code> if all edges of the analyzed graph are connected.
   */
  public static <V, E> boolean isConnected( Graph<V, E> g ) {
    // Breadth-first walk that ignores direction. Each edge is removed when reached, so it is
    // followed only once.
    LinkedList<E> paths = new LinkedList<>( g.getAllEdges() );
    if( paths.isEmpty() )
      return true;
    ArrayDeque<V> queue = new ArrayDeque<>();
    queue.add( g.getSourceNode( paths.peek() ) );
    while( !queue.isEmpty() ) {
      V n = queue.poll();
      for( Iterator<E> it = paths.iterator(); it.hasNext(); ) {
        E p = it.next();
        // Nodes are compared by identity, so equal but distinct node objects count as different
        // nodes.
        if( g.getSourceNode( p ) == n ) {
          queue.add( g.getTargetNode( p ) );
          it.remove();
        } else if( g.getTargetNode( p ) == n ) {
          queue.add( g.getSourceNode( p ) );
          it.remove();
        }
      }
    }
    // Connected only if every edge was reached from the first edge's source node.
    return paths.isEmpty();
  }

  /**
   * Recursive method to detect directed cycles in a graph.
   * 
   * A directed cycle is ok, if the edges are all 1 or n distance. All directed edges must have the same direction. A
   * directed edge with a cycle of bidirectional paths or a directed edge where a cycle contains 1 to n edges are error
   * situations.
   *
   * @param <V> the node type
   * @param <E> the edge type
   * @param g the graph
   * @param node the node to handle in the analysis.
   * @param edges a list of all edges (paths) within the graph
   * @param route the current route through the graph. 
   *        This route is a virtual root and must be extended with the paths to the final edge.
   *        Position 2,4,6 ... are contains boolean values that secure the information if the edge is a unidirectional edge.
   * @return true if a unidirectional cycle was found
   */
  private static <V, E> boolean findCycle( Graph<V, E> g, V node, List<E> edges, ArrayList<Object> route ) {
    // The node's edges are collected first so that the shared list can be changed while looping.
    ArrayList<E> mypaths = new ArrayList<>();
    for( E e : edges ) {
      if( g.getSourceNode( e ) == node || g.getTargetNode( e ) == node ) {
        mypaths.add( e );
      }
    }
    if( mypaths.isEmpty() ) {
      return false;
    }

    // The route alternates node and edge flag, [n0, u01, n1, u12, ...], so flags sit at odd
    // indexes. The inner finally drops the flag and the outer one drops the node, which keeps this
    // layout on every return path.
    route.add( node );
    try {
      for( E e : mypaths ) {
        // The edge stays removed after the recursion returns, so each edge is explored at most
        // once overall.
        edges.remove( e );
        V nextnode = g.getSourceNode( e ) == node ? g.getTargetNode( e ) : g.getSourceNode( e );
        route.add( g.isUnidirectional( e ) );
        try {
          // indexOf uses equals(), while edge matching above uses ==.
          int nodePosition = route.indexOf( nextnode );
          if( nodePosition != -1 ) {
            // the node next already exists in the route, thus check if it contains 1 or n directions
            for( int i = nodePosition + 1; i < route.size(); i += 2 ) {
              if( route.get( i ) == Boolean.TRUE ) {
                return true;
              }
            }
            // A cycle of only bidirectional edges is not reported. The search goes on with the
            // next edge.
            continue;
          }
          if( findCycle( g, nextnode, edges, route ) ) {
            return true;
          }
        } finally {
          route.remove( route.size() - 1 );
        }
      }
    } finally {
      route.remove( route.size() - 1 );
    }
    return false;
  }

}
