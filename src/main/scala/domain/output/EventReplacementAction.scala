package domain.output

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

/** The last replacement of a material type on a piezometer: its event and the action's solution and comment. */
case class EventReplacementAction(materialType: Int, eventNumber: Int, date: DateTime, solution: Int, comment: Option[String])

object EventReplacementAction {
  implicit val writes: Writes[EventReplacementAction] = Json.writes[EventReplacementAction]
  val remplacementActionsRead: Reads[Int] = (JsPath \ "id").read[Int]
}
