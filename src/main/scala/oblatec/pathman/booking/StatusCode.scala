package oblatec.pathman.booking

/**
 * Sealed, so every status is declared in this file and the compiler can warn when a match over
 * StatusCode leaves a case out.
 */
sealed trait StatusCode

/**
  * booking OK
  */
case object StatusOk extends StatusCode

/**
  * booking failed as there is no path between given endpoints
  */
case object StatusNoPath extends StatusCode

/**
  * booking failed as there was not able to find referenced destination
  */
case object StatusDstNotFound extends StatusCode

/**
  * booking failed as there was not able to find referenced source
  */
case object StatusSrcNotFound extends StatusCode

/**
  * booking failed as there was neither source nor destination node found
  */
case object StatusSrcAndDstNotFound extends StatusCode

/**
  * booking failed as the MC session was not started
  */
case object StatusMcSessionNotStarted extends StatusCode

/**
  * booking failed as the referenced RP was not found
  */
case object StatusRpNotFound extends StatusCode
