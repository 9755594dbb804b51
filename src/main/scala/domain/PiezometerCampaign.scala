package domain

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/** A campaign of visits to piezometers; status 1: current, 2: completed. */
case class PiezometerCampaign(id: Int = 0, name: String, status: Option[Int], beginDate: Option[DateTime], endDate: Option[DateTime],
                              comment: Option[String], piezometers: List[Int] = Nil)

object PiezometerCampaign {
  implicit val format: Format[PiezometerCampaign] = Json.using[Json.WithDefaultValues].format[PiezometerCampaign]
  val piezometerCampaignsReads: Reads[Int] = (JsPath \ "id").read[Int]
}

/** How many piezometers of a campaign have an event of it, out of how many. */
case class CampaignProgress(id: Int, nbStations: Int, nbStationsWithEvents: Int)

object CampaignProgress {
  implicit val writes: Writes[CampaignProgress] = Json.writes[CampaignProgress]
}
