// Stand-in for the maker's landmark DAO: a piezometer's landmarks, and the chart landmark of a
// station (its last landmark and its ground altitude).
package fr.aquasys.daeau.station.links.landmark

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Json, Writes}

case class StationLandmark(idPiezometer: Int, startDate: DateTime, endDate: Option[DateTime], height: Double)

object StationLandmark {
  val parser: RowParser[StationLandmark] = Macro.parser[StationLandmark]("id_piezometer", "start_date", "end_date", "height")
}

case class ChartLandmark(id: Int, lastlandmark: Option[Double], groundRefAlti: Option[Double])

object ChartLandmark {
  implicit val writes: Writes[ChartLandmark] = Json.writes[ChartLandmark]
}

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark]
}

class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {
  def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark] = if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
    SQL"""SELECT id, altitude, (SELECT height FROM piezometer_landmark WHERE id_piezometer = id ORDER BY start_date DESC LIMIT 1) AS last
          FROM piezometer WHERE id IN ($ids) ORDER BY id""".as(Macro.parser[ChartLandmark]("id", "last", "altitude").*)
  }
}
