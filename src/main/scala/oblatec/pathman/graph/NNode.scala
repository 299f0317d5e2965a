/*
 * Graph node identified by id alone: equals and hashCode ignore name, so NNode("a","x") equals
 * NNode("a").
 */
package oblatec.pathman.graph

/**
  * Node with simple properties
  */
case class NNode(id:String, name:String = "") {

  override def equals(other : scala.Any) = other match {
    case that : NNode =>
      id == that.id
    case _ =>
      false
  }

  override def hashCode : Int = id.hashCode

}
