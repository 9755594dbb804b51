package controllers

import javax.inject.Inject

import dao.itf.PiezometerCampaignDao
import domain.PiezometerCampaign
import domain.PiezometerCampaign._
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._

class CampaignController @Inject()(implicit campaignDao: PiezometerCampaignDao, logUtil: LogUtil) {

  private def badMessage(what: String)(error: Seq[(JsPath, Seq[JsonValidationError])]): String = {
    logUtil.error(s"Can't validate json for $what :\n" + JsError.toJson(error).toString())
    Json.obj("error" -> 400).toString()
  }

  def getPiezometerCampaigns(message: JsValue): String = Json.toJson(campaignDao.getAll).toString()

  def getPiezometerCampaign(message: JsValue): String = message.validate(piezometerCampaignsReads).fold(badMessage("campaign id"),
    id => campaignDao.get(id).fold(Json.obj("error" -> 404).toString())(Json.toJson(_).toString()))

  /** Creates the campaign with its piezometers. */
  def createPiezometerCampaign(message: JsValue): String = message.validate[PiezometerCampaign]
    .fold(badMessage("campaign"), campaign => Json.obj("insert" -> 1, "id" -> campaignDao.insert(campaign)).toString())

  def getProgressCampaign(message: JsValue): String = message.validate(piezometerCampaignsReads).fold(badMessage("campaign id"),
    id => campaignDao.getProgress.find(_.id == id).fold(Json.obj("error" -> 404).toString())(Json.toJson(_).toString()))

  def getAllProgressCampaign(message: JsValue): String = Json.toJson(campaignDao.getProgress).toString()

  def getCurrentPiezometerCampaigns(message: JsValue): String = Json.toJson(campaignDao.getByStatus(CURRENT)).toString()

  def getCompletedPiezometerCampaigns(message: JsValue): String = Json.toJson(campaignDao.getByStatus(COMPLETED)).toString()

  /** The campaigns that visit the piezometer. */
  def getPiezometerCampaignsByStation(message: JsValue): String = message.validate(piezometerCampaignsReads)
    .fold(badMessage("piezometer id"), id => Json.toJson(campaignDao.getByStation(id)).toString())
}
