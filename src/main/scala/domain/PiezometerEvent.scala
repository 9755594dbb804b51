package domain

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** An event of a piezometer, numbered within the piezometer. */
case class PiezometerEvent(idPiezometer: Int, number: Int = 0, date: DateTime, eventType: Option[String], comment: Option[String],
                           campaignCode: Option[Int], toClose: Option[Boolean], closeDate: Option[DateTime])

object PiezometerEvent {
  implicit val format: Format[PiezometerEvent] = Json.format[PiezometerEvent]
  val piezometerEventReads: Reads[PiezometerEvent] = format
  val codeCampaignRead: Reads[Int] = (JsPath \ "code").read[Int]
}

/** An action of an event: a diagnostic, its solution, the material type concerned and a comment. */
case class EventIntervention(idPiezometer: Int = 0, eventNumber: Int = 0, diagnostic: Int, solution: Option[Int],
                             materialType: Option[Int], comment: Option[String])

object EventIntervention {
  implicit val format: Format[EventIntervention] = Json.using[Json.WithDefaultValues].format[EventIntervention]
  /** A piezometer id and an event number. */
  val piezometerEventReads: Reads[(Int, Int)] = ((JsPath \ "id").read[Int] and (JsPath \ "number").read[Int]).tupled
  val piezometerReads: Reads[Int] = (JsPath \ "id").read[Int]
}
