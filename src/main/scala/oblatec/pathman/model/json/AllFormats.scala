/*
 * Mixes fifteen format traits into one trait, so code that extends it gets all of their members at
 * once.
 */
package oblatec.pathman.model.json

trait AllFormats extends
  NetworkTopologyFormat with
  DagreEdgeFormat with
  DagreNodeFormat with
  TestEdgeFormat with
  NodeFormat with
  PathManagerApiFormat with
  GVNodeFormat with
  GVEdgeFormat with
  GVNetworkTopologyFormat with
  ValidateConnsFormat with
  ValidateConnsResponseFormat with
  GetPathsFormat with
  GetPathsResponseFormat with
  GetNextServiceIdFormat with
  GetNextServiceIdResponseFormat

/**
 * Importing AllFormats._ brings those same members into scope without extending the trait.
 */
object AllFormats extends AllFormats
