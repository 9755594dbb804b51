package domain

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/** An event of a piezometer, numbered within the piezometer. */
case class PiezometerEvent(idPiezometer: Int, number: Int = 0, date: DateTime, eventType: Option[String], comment: Option[String],
                           campaignCode: Option[Int], toClose: Option[Boolean], closeDate: Option[DateTime])

object PiezometerEvent {
  implicit val format: Format[PiezometerEvent] = Json.format[PiezometerEvent]
  val piezometerEventReads: Reads[PiezometerEvent] = format
  val codeCampaignnRead: Reads[Int] = (JsPath \ "code").read[Int]
}
