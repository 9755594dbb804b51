package domain.job

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** The options of an indicator job: calculType "lastDate" or "period", with the period and its recurrence. */
case class PiezometryJobIndicatorInput(calculType: Option[String], startPeriod: Option[DateTime], endPeriod: Option[DateTime],
                                       periodRecurrence: Option[String])

object PiezometryJobIndicatorInput {
  implicit val reads: Reads[PiezometryJobIndicatorInput] = (
    (JsPath \ "calculType").readNullable[String] and
      (JsPath \ "startPeriod").readNullable[DateTime] and
      (JsPath \ "endPeriod").readNullable[DateTime] and
      (JsPath \ "periodRecurrence").readNullable[String])(PiezometryJobIndicatorInput.apply _)
}
