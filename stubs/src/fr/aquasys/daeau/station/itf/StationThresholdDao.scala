// Stand-in for the maker's station threshold DAO, on the station_threshold table.
package fr.aquasys.daeau.station.itf

import java.sql.Connection
import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold
import play.api.db.Database

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def get(code: String, stationType: String): Seq[StationThreshold]
  def getWC(code: String, stationType: String)(implicit c: Connection): Seq[StationThreshold]
  def getAllStationThresholds(stationType: String): Seq[StationThreshold]
  def update(code: String, stationType: String, thresholds: Seq[StationThreshold]): Int
}

class AnormStationThresholdDao @Inject()(database: Database) extends StationThresholdDao {
  private val parser = Macro.parser[StationThreshold]("code", "name", "value", "color", "is_overrun_threshold")

  def get(code: String, stationType: String): Seq[StationThreshold] = database.withConnection(implicit c => getWC(code, stationType))

  def getWC(code: String, stationType: String)(implicit c: Connection): Seq[StationThreshold] =
    SQL"SELECT * FROM station_threshold WHERE code = $code AND station_type = $stationType ORDER BY value".as(parser.*)

  def getAllStationThresholds(stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"SELECT * FROM station_threshold WHERE station_type = $stationType ORDER BY code, value".as(parser.*)
  }

  /** Replaces the station's thresholds by the given ones, stored under the given code. */
  def update(code: String, stationType: String, thresholds: Seq[StationThreshold]): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM station_threshold WHERE code = $code AND station_type = $stationType".executeUpdate()
    thresholds.map(t =>
      SQL"""INSERT INTO station_threshold(code, station_type, name, value, color, is_overrun_threshold)
            VALUES ($code, $stationType, ${t.name}, ${t.value}, ${t.color}, ${t.isOverrunThreshold})""".executeUpdate()
    ).sum
  }
}
