/*
 * Storage contract for campaigns, which ImplementedBy binds by default to its Anorm
 * implementation.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.impl.AnormPiezometerCampaignDao
import domain.{CampaignProgress, PiezometerCampaign}

@ImplementedBy(classOf[AnormPiezometerCampaignDao])
trait PiezometerCampaignDao {
  def getAll: Seq[PiezometerCampaign]
  def insert(campaign: PiezometerCampaign): Int
  def getProgress: Seq[CampaignProgress]
}
