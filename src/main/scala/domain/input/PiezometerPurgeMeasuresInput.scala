package domain.input

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/** The measures of a piezometer to delete: all, or those of a data type or period when given. */
case class PiezometerPurgeMeasuresInput(id: Int, dataType: Option[Int], startDate: Option[DateTime], endDate: Option[DateTime])

object PiezometerPurgeMeasuresInput {
  implicit val piezometerPurgeMeasuresFormat: Format[PiezometerPurgeMeasuresInput] = Json.format[PiezometerPurgeMeasuresInput]
}
