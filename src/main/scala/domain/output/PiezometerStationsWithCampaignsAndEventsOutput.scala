package domain.output

import domain.PiezometerEvent
import play.api.libs.json.{Json, Writes}

/** A piezometer, the ids of the campaigns that visit it and its events. */
case class PiezometerStationsWithCampaignsAndEventsOutput(id: Int, code: String, name: Option[String], campaigns: List[Int],
                                                          events: Seq[PiezometerEvent])

object PiezometerStationsWithCampaignsAndEventsOutput {
  implicit val writes: Writes[PiezometerStationsWithCampaignsAndEventsOutput] = Json.writes[PiezometerStationsWithCampaignsAndEventsOutput]
}
