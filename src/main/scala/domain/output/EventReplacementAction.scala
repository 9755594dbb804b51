package domain.output

import domain.PiezometerEvent
import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/** The last replacement of a material type on a piezometer: its event and the action's solution and comment. */
case class EventReplacementAction(materialType: Int, eventNumber: Int, date: DateTime, solution: Int, comment: Option[String])

object EventReplacementAction {
  implicit val writes: Writes[EventReplacementAction] = Json.writes[EventReplacementAction]
  val remplacementActionsRead: Reads[Int] = (JsPath \ "id").read[Int]
}

/** A piezometer, the ids of the campaigns that visit it and its events. */
case class PiezometerStationsWithCampaignsAndEventsOutput(id: Int, code: String, name: Option[String], campaigns: List[Int],
                                                          events: Seq[PiezometerEvent])

object PiezometerStationsWithCampaignsAndEventsOutput {
  implicit val writes: Writes[PiezometerStationsWithCampaignsAndEventsOutput] = Json.writes[PiezometerStationsWithCampaignsAndEventsOutput]
}
