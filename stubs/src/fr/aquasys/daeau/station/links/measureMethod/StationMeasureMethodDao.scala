// Stand-in for the maker's measure-mode links DAO, on the station_measure_method table.
package fr.aquasys.daeau.station.links.measureMethod

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database
import play.api.libs.json.{Json, Writes}

case class StationMeasureMethod(idStation: Int, measureMode: Option[Int], contributor: Option[Int])

object StationMeasureMethod {
  implicit val writes: Writes[StationMeasureMethod] = Json.writes[StationMeasureMethod]
}

@ImplementedBy(classOf[AnormStationMeasureMethodDao])
trait StationMeasureMethodDao {
  def getAll(stationType: String): Seq[StationMeasureMethod]
}

class AnormStationMeasureMethodDao @Inject()(database: Database) extends StationMeasureMethodDao {
  def getAll(stationType: String): Seq[StationMeasureMethod] = database.withConnection { implicit c =>
    SQL"SELECT * FROM station_measure_method WHERE station_type = $stationType ORDER BY id_station"
      .as(Macro.parser[StationMeasureMethod]("id_station", "measure_mode", "contributor").*)
  }
}
