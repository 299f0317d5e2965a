/*
 * Directed edges with an id, name and properties, built on scala-graph's DiEdge, plus companion
 * factories that take nodes or bare node id strings. Each edge keeps its implicit GraphContext,
 * which supplies its weight and is passed on when the graph copies the edge.
 */
package oblatec.pathman.graph

import scalax.collection.GraphEdge._
import scalax.collection.GraphPredef._

/**
  * Edge with properties
  */
class NEdge[N](nodes:Product, val id: String = "", val name:String = "", val props:EdgeProperties = new EdgeProperties())(implicit val context: GraphContext[N] )
  extends DiEdge[N](nodes) with ExtendedKey[N]
    with EdgeCopy[NEdge]
    with OuterEdge[N,NEdge] {

  /**
   * The id is the extended key, so parallel edges between the same nodes stay distinct when their
   * ids differ.
   */
  def keyAttributes = Seq(id)
  /**
   * The weight is asked of the context on each read rather than stored on the edge.
   */
  override def weight = context.weightFor(this)
  /**
   * Copies keep the id, name, props and context; the context is cast to the new node type.
   */
  override def copy[NN](newNodes: Product) = new NEdge[NN](newNodes, id, name, props)(context.asInstanceOf[GraphContext[NN]])
}

/**
  * Factory for simple graph edges.
  *
  */
object NEdge {
  def apply( from: NNode
             , to: NNode
             , id: String
             , name: String = ""
             , props : EdgeProperties = new EdgeProperties())(implicit _context:GraphContext[NNode]) =
    new NEdge[NNode](NodeProduct(from, to), id, name, props)

  /**
   * String overloads wrap each id in an NNode with an empty name, which still equals a named node
   * with that id.
   */
  def apply(from:String
            , to:String
            , id:String, pr:EdgeProperties)(implicit _context:GraphContext[NNode]) : NEdge[NNode] = new NEdge[NNode](NodeProduct(NNode(from),NNode(to)),id,props = pr)

  def apply(from:String
            , to:String
            , id:String, name:String, pr:EdgeProperties)(implicit _context:GraphContext[NNode]) : NEdge[NNode] = new NEdge[NNode](NodeProduct(NNode(from),NNode(to)),id,name,pr)

  def apply(from:String
            , to:String
            , id:String, name:String)(implicit _context:GraphContext[NNode]) : NEdge[NNode] = new NEdge[NNode](NodeProduct(NNode(from),NNode(to)),id,name)

  def apply(from:String
            , to:String
            , id:String)(implicit _context:GraphContext[NNode]) : NEdge[NNode] = new NEdge[NNode](NodeProduct(NNode(from),NNode(to)),id)

  /**
   * Null gives None; otherwise all six fields, context included.
   */
  def unapply(e: NEdge[NNode]) =
    if (e eq null) None else Some((e.from, e.to, e.id, e.name, e.props, e.context))

}
