package controllers

import javax.inject.Inject

import dao.itf.{PiezometerEventDao, ProblemSolutionDao}
import domain.EventIntervention
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

/** The diagnostic referential, and the actions of events. */
class ProblemSolutionController @Inject()(implicit problemSolutionDao: ProblemSolutionDao, piezometerEventDao: PiezometerEventDao,
                                          logUtil: LogUtil) {

  def getAllDiagnostic(message: JsValue): String = Json.toJson(problemSolutionDao.getDiagnostics).toString()

  def getAllLinkMateriel(message: JsValue): String = Json.toJson(problemSolutionDao.getMaterialLinks).toString()

  def getAllLinkEventType(message: JsValue): String = Json.toJson(problemSolutionDao.getEventTypeLinks).toString()

  def getAllSolution(message: JsValue): String = Json.toJson(problemSolutionDao.getSolutions).toString()

  def getAllProblemSolution(message: JsValue): String = Json.toJson(problemSolutionDao.getProblemSolutions).toString()

  /** The actions of one event. */
  def getActions(message: JsValue): String =
    message.validate(EventIntervention.piezometerEventReads).fold(
      error => {
        logUtil.error("Can't validate json for event read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      event => Json.toJson(piezometerEventDao.getActions(event._1, event._2)).toString()
    )

  /** The actions of all events of one piezometer. */
  def getAllActions(message: JsValue): String =
    message.validate(EventIntervention.piezometerReads).fold(
      error => {
        logUtil.error("Can't validate json for piezometer id read :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      id => Json.toJson(piezometerEventDao.getActions(id)).toString()
    )
}
