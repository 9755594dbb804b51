/*
 * Answers the diagnostic referential lists, each read whole from ProblemSolutionDao, and the
 * actions of events from PiezometerEventDao, all as JSON strings.
 */
package controllers

import javax.inject.Inject

import dao.itf.{PiezometerEventDao, ProblemSolutionDao}
import domain.EventIntervention
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

/** The diagnostic referential, and the actions of events. */
class ProblemSolutionController @Inject()(implicit problemSolutionDao: ProblemSolutionDao, eventDao: PiezometerEventDao, logUtil: LogUtil) {

  def getAllDiagnostic(message: JsValue): String = Json.toJson(problemSolutionDao.getDiagnostics).toString()

  def getAllLinkMateriel(message: JsValue): String = Json.toJson(problemSolutionDao.getMaterialLinks).toString()

  def getAllLinkEventType(message: JsValue): String = Json.toJson(problemSolutionDao.getEventTypeLinks).toString()

  def getAllSolution(message: JsValue): String = Json.toJson(problemSolutionDao.getSolutions).toString()

  def getAllProblemSolution(message: JsValue): String = Json.toJson(problemSolutionDao.getProblemSolutions).toString()

  /**
   * The pair read is (piezometer id, event number), so only that event's actions are returned.
   */
  def getActions(message: JsValue): String = message.validate(EventIntervention.piezometerEventReads).fold(error => {
    // Invalid input is logged and answered {"error":400}.
    logUtil.error("Can't validate json for event :\n" + JsError.toJson(error))
    Json.obj("error" -> 400).toString()
  }, event => Json.toJson(eventDao.getActions(event._1, Some(event._2))).toString())

  /**
   * None as the number makes the DAO return the actions of every event of the piezometer.
   */
  def getAllActions(message: JsValue): String = message.validate(EventIntervention.piezometerReads).fold(error => {
    logUtil.error("Can't validate json for piezometer id :\n" + JsError.toJson(error))
    Json.obj("error" -> 400).toString()
  }, id => Json.toJson(eventDao.getActions(id, None)).toString())
}
