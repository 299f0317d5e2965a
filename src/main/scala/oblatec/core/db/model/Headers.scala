package oblatec.core.db.model

/** Header of an API request; n is the client's request number. */
case class RequestHeader(n: Int)

/** Header of an API reply: request number, overall status and messages. */
case class ResponseHeader(n: Int, status: ResponseHeader.Status.Value, messages: List[String])

object ResponseHeader {
  object Status extends Enumeration {
    val STAT_OK, STAT_OTHER_ERROR, STAT_DESERIALIZATION_ERROR = Value
  }
}

/** A reply that carries nothing but its header. */
case class EmptyResponse(header: ResponseHeader)
