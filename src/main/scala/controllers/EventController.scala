/*
 * Serves piezometer event requests. Each method validates the JSON message with a Reads, calls
 * PiezometerEventDao and answers a JSON string, or logs the error and answers {"error":400}.
 * publishEvent and sendByMail both build their text with eventText. publishEvent posts it to a
 * Facebook page over HTTP, sendByMail sends it through a RabbitMQ RPC, and each blocks up to one
 * minute for the answer.
 */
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
import fr.aquasys.utils.DateUtil.getDate
import fr.aquasys.utils.EventUtil.eventIdAndStationIdAndEmailRead
import play.api.Configuration
import play.api.libs.json._
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._

class EventController @Inject()(implicit eventDao: PiezometerEventDao, piezometerDaeau: PiezometerDaeau, rabbitMQUtil: RabbitMQUtil,
                                sieauParametersDao: SieauParametersDao, ws: WSClient, configuration: Configuration, logUtil: LogUtil) {

  /**
   * Reads the pair (piezometer id, event number) that getEvent hands to eventDao.get.
   */
  val piezometerEventReads: Reads[(Int, Int)] = EventIntervention.piezometerEventReads

  private def badMessage(error: Seq[(JsPath, Seq[JsonValidationError])]): String = {
    logUtil.error("Can't validate json for event :\n" + JsError.toJson(error))
    Json.obj("error" -> 400).toString()
  }

  /** The title (piezometer code and name) and the text (title, date, comment) of an event. */
  private def eventText(id: Int, number: Int): Option[(String, String)] = for {
    // The result is None when either the event or its piezometer is missing.
    event <- eventDao.get(id, number)
    piezometer <- piezometerDaeau.find(id)
    // A missing name leaves the title as "code - ".
    title = s"${piezometer.code} - ${piezometer.name.getOrElse("")}"
  } yield (title, s"$title\n${getDate(event.date)}\n${event.comment.getOrElse("")}")

  def getAllEvents(message: JsValue): String = Json.toJson(eventDao.getAll).toString()

  def getEvents(message: JsValue): String =
    message.validate(Piezometer.piezometerRead).fold(badMessage, id => Json.toJson(eventDao.getByStation(id)).toString())

  def getEvent(message: JsValue): String = message.validate(piezometerEventReads).fold(badMessage,
    event => eventDao.get(event._1, event._2).fold(Json.obj("error" -> 404).toString())(Json.toJson(_).toString()))

  def getEventsByCampaign(message: JsValue): String =
    message.validate(PiezometerEvent.codeCampaignRead).fold(badMessage, code => Json.toJson(eventDao.getByCampaign(code)).toString())

  def getEventsToClose(message: JsValue): String = Json.toJson(eventDao.getToClose).toString()

  def getEventLastReplacementActions(message: JsValue): String = message.validate(EventReplacementAction.remplacementActionsRead)
    .fold(badMessage, id => Json.toJson(eventDao.getLastReplacementActions(id)).toString())

  /** Adds the event under the next number of its piezometer, answered as id. */
  def addEvent(message: JsValue): String = message.validate(PiezometerEventInput.piezometerEventReads)
    .fold(badMessage, event => Json.obj("insert" -> 1, "id" -> eventDao.insert(event, Nil)).toString())

  /**
   * The validated pair is the event and its actions, which the DAO inserts in one transaction.
   */
  def createEventWithDiagnostic(message: JsValue): String = message.validate(EventWithDiagnosticInput.piezometerEventDiagnosticRead)
    .fold(badMessage, input => Json.obj("insert" -> 1, "id" -> eventDao.insert(input._1, input._2)).toString())

  /**
   * None leaves the event's actions as they are.
   */
  def updateEvent(message: JsValue): String = message.validate(PiezometerEvent.piezometerEventReads)
    .fold(badMessage, event => Json.obj("update" -> eventDao.update(event, None)).toString())

  /** Updates the event and replaces its actions. */
  def updateEventWithDiagnostic(message: JsValue): String = message.validate(EventWithDiagnosticInput.piezometerIdEventDiagnosticRead)
    .fold(badMessage, input => Json.obj("update" -> eventDao.update(input._1, Some(input._2))).toString())

  /**
   * Only idPiezometer and number of the validated input are used.
   */
  def deleteEvent(message: JsValue): String = message.validate(PiezometerEventInput.piezometerEventReads)
    .fold(badMessage, event => Json.obj("delete" -> eventDao.delete(event.idPiezometer, event.number)).toString())

  /** Posts the event's text to the Facebook page at facebook.url, with the page token of the parameter facebookToken. */
  def publishEvent(message: JsValue): String = message.validate(EventInput.userRead).fold(badMessage, input => {
    // The first element of the input is not used here.
    val (_, id, number) = input
    (sieauParametersDao.getString("facebookToken"), eventText(id, number)) match {
      // Both the token and the event text are required; the title is dropped.
      case (Some(token), Some((_, text))) =>
        // Await.result throws if the post takes more than a minute.
        val response = Await.result(ws.url(configuration.get[String]("facebook.url"))
          .post(Json.obj("message" -> text, "access_token" -> token)), 1.minute)
        // Any status other than 200 is answered with error 500 carrying Facebook's response body.
        if (response.status == 200) Json.obj("publish" -> 1).toString() else ErrorUtil.jsonError(s"Facebook: ${response.body}", 500, logUtil)
      // A missing token is reported first, even when the event is missing too.
      case (token, _) => ErrorUtil.jsonError(if (token.isEmpty) "No facebook token" else s"No event $number on piezometer $id", 404, logUtil)
    }
  })

  /** Hands the event to the mail service. */
  def sendByMail(message: JsValue): String = message.validate(eventIdAndStationIdAndEmailRead).fold(badMessage, input => {
    // The tuple order here is (number, id, email), unlike the (_, id, number) of publishEvent.
    val (number, id, email) = input
    eventText(id, number).fold(Json.obj("error" -> 404).toString()) { case (title, text) =>
      val mail = Json.obj("to" -> email, "subject" -> s"Event of $title", "body" -> text)
      // The mail service's reply is awaited but not read, so "send" 1 only means it answered
      // within a minute.
      Await.result(rabbitMQUtil.sendRPC[JsValue](MailRouting.MAIL_SEND, mail.toString()), 1.minute)
      Json.obj("send" -> 1).toString()
    }
  })
}
