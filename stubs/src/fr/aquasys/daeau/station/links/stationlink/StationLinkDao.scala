// Stand-in for the maker's station links DAO, on the station_link table.
package fr.aquasys.daeau.station.links.stationlink

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

case class StationLink(stationLinkedType: Long, stationLinkedCode: String)

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  def get(code: String, stationType: Long): Seq[StationLink]
}

class AnormStationLinkDao @Inject()(database: Database) extends StationLinkDao {
  def get(code: String, stationType: Long): Seq[StationLink] = database.withConnection { implicit c =>
    SQL"SELECT linked_type, linked_code FROM station_link WHERE code = $code AND station_type = $stationType"
      .as(Macro.parser[StationLink]("linked_type", "linked_code").*)
  }
}
