/*
 * Carries the version string and year that pathman prints in its version banner.
 */
package oblatec.pathman

/**
 * Both fields are inserted into the version text exactly as given.
 */
case class ProgramInfo(version:String,year:String)
