package domain.links

import play.api.libs.json.{JsPath, Json, Reads, Writes}

/** The membership of a piezometer in a network. */
case class PiezometerNetworkLink(idPiezometer: Int, idNetwork: Int)

object PiezometerNetworkLink {
  implicit val writes: Writes[PiezometerNetworkLink] = Json.writes[PiezometerNetworkLink]

  val piezometerRead: Reads[Int] = (JsPath \ "id").read[Int]

  val networkRead: Reads[Int] = (JsPath \ "id").read[Int]
}
