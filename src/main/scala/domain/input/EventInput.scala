package domain.input

import domain.{EventIntervention, PiezometerEvent}
import fr.aquasys.utils.DateUtil.dateTimeFormat
import play.api.libs.functional.syntax._
import play.api.libs.json._

/** An event to add (its number is ignored) or to delete. */
object PiezometerEventInput {
  val piezometerEventReads: Reads[PiezometerEvent] = Json.using[Json.WithDefaultValues].reads[PiezometerEvent]
}

/** {"event": a new event, or an existing one (its number given), "actions": its actions}. */
object EventWithDiagnosticInput {
  private val actions = (JsPath \ "actions").read[Seq[EventIntervention]]
  val piezometerEventDiagnosticRead: Reads[(PiezometerEvent, Seq[EventIntervention])] =
    ((JsPath \ "event").read(PiezometerEventInput.piezometerEventReads) and actions).tupled
  val piezometerIdEventDiagnosticRead: Reads[(PiezometerEvent, Seq[EventIntervention])] =
    ((JsPath \ "event").read[PiezometerEvent] and actions).tupled
}

object EventInput {
  /** The user, the piezometer id and the event number. */
  val userRead: Reads[(String, Int, Int)] =
    ((JsPath \ "user").read[String] and (JsPath \ "id").read[Int] and (JsPath \ "number").read[Int]).tupled
}
