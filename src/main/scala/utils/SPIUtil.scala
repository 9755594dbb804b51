package utils

object SPIUtil {
  /** The trend of the threshold indicators for the IPS service's trend term: 0 rising, 1 falling, 2 stable. */
  def getSPITrendValue(term: String): Int = term match {
    case "hausse" => 0
    case "baisse" => 1
    case _ => 2
  }
}
