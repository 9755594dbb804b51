// Stand-in for the maker's piezometer models.
package fr.aquasys.daeau.piezometry.model

import fr.aquasys.daeau.station.links.landmark.StationLandmark

case class Piezometer(id: Int, code: String, name: Option[String], altitude: Option[Double])

case class PiezometerCode(id: Long, code: String)

case class PiezometerWithLinks(id: Int, landmarks: Seq[StationLandmark]) {
  def getLinks: Seq[StationLandmark] = landmarks
}
