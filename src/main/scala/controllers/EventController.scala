package controllers

import javax.inject.Inject

import dao.itf.PiezometerEventDao
import domain._
import domain.input._
import domain.output.EventReplacementAction
import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil, RabbitMQUtil}
import fr.aquasys.utils.DateUtil
import fr.aquasys.utils.EventUtil.eventIdAndStationIdAndEmailRead
import play.api.Configuration
import play.api.libs.json._
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._

class EventController @Inject()(implicit piezometerEventDao: PiezometerEventDao, piezometerDaeau: PiezometerDaeau,
                                sieauParametersDao: SieauParametersDao, rabbitMQUtil: RabbitMQUtil, ws: WSClient,
                                configuration: Configuration, logUtil: LogUtil) {

  /** A piezometer id and an event number. */
  val piezometerEventReads: Reads[(Int, Int)] = EventIntervention.piezometerEventReads

  private def badMessage(what: String)(error: Seq[(JsPath, Seq[JsonValidationError])]): String = {
    logUtil.error(s"Can't validate json for $what :\n" + JsError.toJson(error).toString())
    Json.obj("error" -> 400).toString()
  }

  /** The title (piezometer code and name) and the text (title, date, comment) of an event. */
  private def eventText(idPiezometer: Int, number: Int): Option[(String, String)] = for {
    event <- piezometerEventDao.get(idPiezometer, number)
    piezometer <- piezometerDaeau.find(idPiezometer)
    title = s"${piezometer.code} - ${piezometer.name.getOrElse("")}"
  } yield (title, s"$title\n${DateUtil.getDate(event.date)}\n${event.comment.getOrElse("")}")

  def getAllEvents(message: JsValue): String = Json.toJson(piezometerEventDao.getAll).toString()

  def getEvents(message: JsValue): String = message.validate(Piezometer.piezometerRead)
    .fold(badMessage("piezometer id"), id => Json.toJson(piezometerEventDao.getByStation(id)).toString())

  def getEvent(message: JsValue): String = message.validate(piezometerEventReads).fold(badMessage("event"),
    event => piezometerEventDao.get(event._1, event._2).fold(Json.obj("error" -> 404).toString())(Json.toJson(_).toString()))

  def getEventsByCampaign(message: JsValue): String = message.validate(PiezometerEvent.codeCampaignnRead)
    .fold(badMessage("campaign code"), code => Json.toJson(piezometerEventDao.getByCampaign(code)).toString())

  def getEventsToClose(message: JsValue): String = Json.toJson(piezometerEventDao.getToClose).toString()

  def getEventLastReplacementActions(message: JsValue): String = message.validate(EventReplacementAction.remplacementActionsRead)
    .fold(badMessage("piezometer id"), id => Json.toJson(piezometerEventDao.getLastReplacementActions(id)).toString())

  /** Adds the event under the next number of its piezometer, answered as id. */
  def addEvent(message: JsValue): String = message.validate(PiezometerEventInput.piezometerEventReads)
    .fold(badMessage("event"), event => Json.obj("insert" -> 1, "id" -> piezometerEventDao.insert(event, Nil)).toString())

  def createEventWithDiagnostic(message: JsValue): String = message.validate(EventWithDiagnosticInput.piezometerEventDiagnosticRead)
    .fold(badMessage("event"), input => Json.obj("insert" -> 1, "id" -> piezometerEventDao.insert(input._1, input._2)).toString())

  def updateEvent(message: JsValue): String = message.validate(PiezometerEvent.piezometerEventReads)
    .fold(badMessage("event"), event => Json.obj("update" -> piezometerEventDao.update(event, None)).toString())

  /** Updates the event and replaces its actions. */
  def updateEventWithDiagnostic(message: JsValue): String = message.validate(EventWithDiagnosticInput.piezometerIdEventDiagnosticRead)
    .fold(badMessage("event"), input => Json.obj("update" -> piezometerEventDao.update(input._1, Some(input._2))).toString())

  def deleteEvent(message: JsValue): String = message.validate(PiezometerEventInput.piezometerEventReads)
    .fold(badMessage("event"), event => Json.obj("delete" -> piezometerEventDao.delete(event.idPiezometer, event.number)).toString())

  /** Posts the event's text to the Facebook page at facebook.url, with the page token of the parameter facebookToken. */
  def publishEvent(message: JsValue): String = message.validate(EventInput.userRead).fold(badMessage("event"), input => {
    val (user, id, number) = input
    (sieauParametersDao.getString("facebookToken"), eventText(id, number)) match {
      case (Some(token), Some((_, text))) =>
        val response = Await.result(ws.url(configuration.get[String]("facebook.url"))
          .post(Json.obj("message" -> text, "access_token" -> token)), 1.minute)
        logUtil.info(s"Event $number of piezometer $id published by $user: ${response.status} ${response.body}")
        if (response.status == 200) Json.obj("publish" -> 1).toString() else ErrorUtil.jsonError("Facebook refused the post", 500, logUtil)
      case (token, _) => ErrorUtil.jsonError(if (token.isEmpty) "No facebook token" else s"No event $number on piezometer $id", 404, logUtil)
    }
  })

  /** Hands the event to the mail service. */
  def sendByMail(message: JsValue): String = message.validate(eventIdAndStationIdAndEmailRead).fold(badMessage("event"), input => {
    val (eventId, stationId, email) = input
    eventText(stationId, eventId).fold(Json.obj("error" -> 404).toString()) { case (title, text) =>
      val mail = Json.obj("to" -> email, "subject" -> s"Event of $title", "body" -> text)
      Await.result(rabbitMQUtil.sendRPC[JsValue](MailRouting.MAIL_SEND, mail.toString()), 1.minute)
      Json.obj("send" -> 1).toString()
    }
  })
}
