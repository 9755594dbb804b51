/*
 * Answers campaign requests from JSON messages with JSON strings. Every read loads all campaigns
 * or all progress rows from PiezometerCampaignDao and filters them in memory. Invalid input is
 * logged and answered {"error":400}, and an unknown id {"error":404}.
 */
package controllers

import javax.inject.Inject

import dao.itf.PiezometerCampaignDao
import domain.PiezometerCampaign
import domain.PiezometerCampaign.piezometerCampaignsReads
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._

/** Campaigns (a few a year): read whole, filtered here; status 1: current, 2: completed. */
class CampaignController @Inject()(implicit campaignDao: PiezometerCampaignDao, logUtil: LogUtil) {

  /**
   * Shared failure branch of every validating method.
   */
  private def badMessage(error: Seq[(JsPath, Seq[JsonValidationError])]): String = {
    logUtil.error("Can't validate json for campaign :\n" + JsError.toJson(error))
    Json.obj("error" -> 400).toString()
  }

  def getPiezometerCampaigns(message: JsValue): String = Json.toJson(campaignDao.getAll).toString()

  /**
   * The value read by piezometerCampaignsReads is compared with each campaign's id.
   */
  def getPiezometerCampaign(message: JsValue): String = message.validate(piezometerCampaignsReads).fold(badMessage,
    id => campaignDao.getAll.find(_.id == id).fold(Json.obj("error" -> 404).toString())(Json.toJson(_).toString()))

  /** Creates the campaign with its piezometers. */
  def createPiezometerCampaign(message: JsValue): String = message.validate[PiezometerCampaign]
    .fold(badMessage, campaign => Json.obj("insert" -> 1, "id" -> campaignDao.insert(campaign)).toString())

  /**
   * Same lookup, but over the progress rows instead of the campaigns.
   */
  def getProgressCampaign(message: JsValue): String = message.validate(piezometerCampaignsReads).fold(badMessage,
    id => campaignDao.getProgress.find(_.id == id).fold(Json.obj("error" -> 404).toString())(Json.toJson(_).toString()))

  def getAllProgressCampaign(message: JsValue): String = Json.toJson(campaignDao.getProgress).toString()

  /**
   * status is optional; a campaign without one is in neither this list nor the completed one.
   */
  def getCurrentPiezometerCampaigns(message: JsValue): String = Json.toJson(campaignDao.getAll.filter(_.status.contains(1))).toString()

  def getCompletedPiezometerCampaigns(message: JsValue): String = Json.toJson(campaignDao.getAll.filter(_.status.contains(2))).toString()

  /** The campaigns that visit the piezometer. */
  def getPiezometerCampaignsByStation(message: JsValue): String = message.validate(piezometerCampaignsReads)
    .fold(badMessage, id => Json.toJson(campaignDao.getAll.filter(_.piezometers.contains(id))).toString())
}
