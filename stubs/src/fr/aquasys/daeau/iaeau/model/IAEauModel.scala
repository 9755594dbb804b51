// Stand-in for the maker's IAEau models: a station's forecast model, and a calculated measure or a
// stored indicator of a station.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.utils.DateUtil.dateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

case class IAEauModel(idModel: Int, name: Option[String], typeModel: Option[String], x6: Option[Int])

object IAEauModel {
  implicit val format: Format[IAEauModel] = Json.format[IAEauModel]
}

case class GenericIndicator(idStation: Int, idMeasure: Int, date: DateTime, value: Option[Double], minValue: Option[Double],
                            maxValue: Option[Double], quality: Option[Int], typeId: Option[Int], idModel: Option[Int],
                            horizon: Option[Int], resultClass: Option[Int], trend: Option[Int], comment: Option[String],
                            updateLogin: Option[String], creationDate: Option[DateTime])

object GenericIndicator {
  implicit val format: Format[GenericIndicator] = Json.format[GenericIndicator]
}
