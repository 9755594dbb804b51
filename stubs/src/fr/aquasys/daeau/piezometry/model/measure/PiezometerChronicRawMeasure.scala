// Stand-in for the maker's piezometer measure models: a measure of one data type (-1: water level)
// with its depth below the landmark (heightQ), its NGF (resultMeasure) and its initial value.
package fr.aquasys.daeau.piezometry.model.measure

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Json, Reads, Writes}

case class PiezometerChronicRawMeasure(piezometerId: Int, dataType: Int, date: DateTime, resultHeight: Option[Int] = None,
                                       heightQ: Option[Double] = None, resultMeasure: Option[Double] = None,
                                       initialValue: Option[Double] = None)

object PiezometerChronicRawMeasure {
  implicit val format: Format[PiezometerChronicRawMeasure] = Json.format[PiezometerChronicRawMeasure]
}

/** A monthly average of the water level, as the IPS service reads it: "yyyy-MM:value". */
case class PiezometerMonthAverage(year: Int, month: Int, value: Double) {
  def getSPIMeasureString(): String = f"$year%04d-$month%02d:$value"
}

/** The measures of one data type: their number, first and last dates, lowest and highest NGF. */
case class PiezometerMeasureStat(dataType: Int, count: Long, startDate: DateTime, endDate: DateTime, min: Option[Double],
                                 max: Option[Double])

object PiezometerMeasureStat {
  implicit val writes: Writes[PiezometerMeasureStat] = Json.writes[PiezometerMeasureStat]
}

case class PiezometerDataType(id: Int, label: String, unit: Option[String])

object PiezometerDataType {
  implicit val writes: Writes[PiezometerDataType] = Json.writes[PiezometerDataType]
}

object PiezometerMeasureData {
  val piezometerTypeRead: Reads[(Int, Int)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "dataType").read[Int]).tupled
}
