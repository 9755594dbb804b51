// Stand-in for the maker's user rights DAO, on the user_station table: no row for the user, station
// type and module is FORBIDEN, a row without station is ALL, rows with stations give SOME of them.
package fr.aquasys.daeau.user.itf

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.constants.StationTypeConstants._
import play.api.db.Database

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  def getAvailableStation(user: String, stationType: String, module: String): (String, Seq[Int])
}

class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
  def getAvailableStation(user: String, stationType: String, module: String): (String, Seq[Int]) = database.withConnection { implicit c =>
    val rows = SQL"SELECT id_station FROM user_station WHERE login = $user AND station_type = $stationType AND module = $module"
      .as(SqlParser.get[Option[Int]]("id_station").*)
    if (rows.isEmpty) (FORBIDEN, Seq()) else if (rows.contains(None)) (ALL, Seq()) else (SOME, rows.flatten)
  }
}
