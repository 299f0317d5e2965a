/*
 * Default profile: bandwidth 100 and no exclusive use, which implementers may override.
 */
package oblatec.pathman.booking

trait ConnectionProfile {
  def bandwidth: Double = 100

  def exclusive_use: Boolean = false
}
