/*
 * Storage contract for piezometer events and their actions; Guice injects AnormPiezometerEventDao
 * unless another binding is given. insert returns the new event's number, while update and delete
 * return affected row counts.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.impl.AnormPiezometerEventDao
import domain.{EventIntervention, PiezometerEvent}
import domain.output.{EventReplacementAction, PiezometerStationsWithCampaignsAndEventsOutput}

@ImplementedBy(classOf[AnormPiezometerEventDao])
trait PiezometerEventDao {
  def getAll: Seq[PiezometerEvent]
  def getByStation(id: Int): Seq[PiezometerEvent]
  def get(id: Int, number: Int): Option[PiezometerEvent]
  def getByCampaign(code: Int): Seq[PiezometerEvent]
  def getToClose: Seq[PiezometerEvent]
  def insert(event: PiezometerEvent, actions: Seq[EventIntervention]): Int
  /**
   * None keeps the actions, and Some replaces them.
   */
  def update(event: PiezometerEvent, actions: Option[Seq[EventIntervention]]): Int
  def delete(idPiezometer: Int, number: Int): Int
  def getActions(idPiezometer: Int, number: Option[Int]): Seq[EventIntervention]
  def getLastReplacementActions(idPiezometer: Int): Seq[EventReplacementAction]
  def getPiezometerStationDataWithCampaignsAndEvents(ids: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput]
}
