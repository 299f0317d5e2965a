/*
 * Builds spray-json formats for the topology model as stacked traits. Each trait extends the
 * traits whose implicit formats its jsonFormatN call needs in scope, so NetworkTopologyFormat
 * carries the node and edge formats it builds on. PathManagerApiFormat adds a wrapper format for
 * PathManager.Topology, and the GV and web path formats stand on their own.
 */
package oblatec.pathman.model.json

import spray.json._
import oblatec.pathman.PathManager
import oblatec.pathman.model._

trait NodeFormat extends DefaultJsonProtocol {
  implicit val NodeFormat = jsonFormat2(Node.apply)
}

trait TestEdgeFormat extends DefaultJsonProtocol {
  implicit val TestEdgeFormat = jsonFormat2(TestEdge.apply)
}

trait DagreNodeFormat extends NodeFormat {
  implicit val DagreNodeFormat = jsonFormat2(DagreNode.apply)
}

trait DagreEdgeFormat extends TestEdgeFormat {
  implicit val DagreEdgeFormat = jsonFormat4(DagreEdge.apply)
}

trait NetworkTopologyFormat extends DagreNodeFormat with DagreEdgeFormat {
  implicit val NetworkTopologyFormat = jsonFormat4(NetworkTopology.apply)
}

/** The /topology reply: PathManager.Topology is written as its NetworkTopology. */
trait PathManagerApiFormat extends NetworkTopologyFormat {
  implicit object TopologyFormat extends RootJsonFormat[PathManager.Topology] {
    /**
     * Writes only the wrapped NetworkTopology, so the reply has no wrapper object around it.
     * Reading parses a NetworkTopology and wraps it again.
     */
    def write(t: PathManager.Topology) = t.t.toJson
    def read(v: JsValue) = PathManager.Topology(v.convertTo[NetworkTopology])
  }
}

trait GVNodeFormat extends DefaultJsonProtocol {
  implicit val GVNodeFormat = jsonFormat7(GVNode.apply)
}

trait GVEdgeFormat extends DefaultJsonProtocol {
  implicit val GVEdgeFormat = jsonFormat3(GVEdge.apply)
}

trait GVNetworkTopologyFormat extends GVNodeFormat with GVEdgeFormat {
  implicit val GVNetworkTopologyFormat = jsonFormat8(GVNetworkTopology.apply)
}

trait WebPathFormat extends DefaultJsonProtocol {
  implicit val WebNEdgeFormat = jsonFormat3(WebNEdge.apply)
  implicit val WebPathFormat = jsonFormat2(WebPath.apply)
}
