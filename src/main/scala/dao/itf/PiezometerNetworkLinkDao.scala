/*
 * Read-only contract for piezometer–network links, with getAll overloaded for an id list; Guice
 * binds it to AnormPiezometerNetworkLinkDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.impl.AnormPiezometerNetworkLinkDao
import domain.links.PiezometerNetworkLink

@ImplementedBy(classOf[AnormPiezometerNetworkLinkDao])
trait PiezometerNetworkLinkDao {
  def getAll(): Seq[PiezometerNetworkLink]
  def getAll(ids: Seq[Int]): Seq[PiezometerNetworkLink]
  def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLink]
  def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink]
}
