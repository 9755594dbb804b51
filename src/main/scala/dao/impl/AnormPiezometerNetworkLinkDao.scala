/*
 * Reads piezometer–network links with Anorm, either whole or selected by piezometer or by network,
 * and always sorts them so results come in a stable order.
 */
package dao.impl

import javax.inject.Inject

import anorm._
import dao.itf.PiezometerNetworkLinkDao
import domain.links.PiezometerNetworkLink
import play.api.db.Database

class AnormPiezometerNetworkLinkDao @Inject()(database: Database) extends PiezometerNetworkLinkDao {
  /**
   * The columns are given in the order of the case class fields.
   */
  private val parser = Macro.parser[PiezometerNetworkLink]("id_piezometer", "id_network")

  def getAll(): Seq[PiezometerNetworkLink] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_network_link ORDER BY id_piezometer, id_network".as(parser.*)
  }

  /** The links of the given piezometers. */
  def getAll(ids: Seq[Int]): Seq[PiezometerNetworkLink] = if (ids.isEmpty) Seq() else database.withConnection { implicit c =>
    // Anorm expands the sequence into one parameter per id; the empty case is answered earlier,
    // because IN () is not valid SQL.
    SQL"SELECT * FROM piezometer_network_link WHERE id_piezometer IN ($ids) ORDER BY id_piezometer, id_network".as(parser.*)
  }

  def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLink] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_network_link WHERE id_piezometer = $idPiezometer ORDER BY id_network".as(parser.*)
  }

  def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometer_network_link WHERE id_network = $idNetwork ORDER BY id_piezometer".as(parser.*)
  }
}
