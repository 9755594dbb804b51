// Stand-in for the maker's station threshold model: a named threshold of a station, its value in NGF.
package fr.aquasys.daeau.station.threshold

import play.api.libs.json.{Format, Json}

case class StationThreshold(code: String, name: Option[String], value: Option[Double], color: Option[String],
                            isOverrunThreshold: Option[String])

object StationThreshold {
  implicit val format: Format[StationThreshold] = Json.format[StationThreshold]
}
