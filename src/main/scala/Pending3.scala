// Placeholders of issue 3: each handler answers 501 until the issue is resolved.
package controllers {
  import fr.aquasys.rabbitmq.util.ErrorUtil
  import play.api.libs.json._
  class CampaignController {
    def getPiezometerCampaigns(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getPiezometerCampaign(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def createPiezometerCampaign(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getProgressCampaign(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getAllProgressCampaign(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getCurrentPiezometerCampaigns(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getCompletedPiezometerCampaigns(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getPiezometerCampaignsByStation(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
  class EventController {
    val piezometerEventReads: Reads[Int] = (JsPath \ "id").read[Int]
    def getAllEvents(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getEvents(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getEventLastReplacementActions(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def addEvent(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def createEventWithDiagnostic(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def updateEvent(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def updateEventWithDiagnostic(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def deleteEvent(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getEvent(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def publishEvent(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getEventsByCampaign(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getEventsToClose(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def sendByMail(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
  class ProblemSolutionController {
    def getAllDiagnostic(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getAllLinkMateriel(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getAllLinkEventType(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getAllSolution(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getAllProblemSolution(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getActions(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getAllActions(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
}

package domain {
  import play.api.libs.json._
  object PiezometerCampaign {
    val piezometerCampaignsReads: Reads[Int] = (JsPath \ "id").read[Int]
  }
  object PiezometerEvent {
    val piezometerEventReads: Reads[Int] = (JsPath \ "id").read[Int]
    val codeCampaignnRead: Reads[Int] = (JsPath \ "id").read[Int]
  }
  object EventIntervention {
    val piezometerEventReads: Reads[Int] = (JsPath \ "id").read[Int]
    val piezometerReads: Reads[Int] = (JsPath \ "id").read[Int]
  }
}

package domain.output {
  import play.api.libs.json._
  object EventReplacementAction {
    val remplacementActionsRead: Reads[Int] = (JsPath \ "id").read[Int]
  }
  case class PiezometerStationsWithCampaignsAndEventsOutput(id: Int)
  object PiezometerStationsWithCampaignsAndEventsOutput {
    implicit val writes: Writes[PiezometerStationsWithCampaignsAndEventsOutput] = Json.writes[PiezometerStationsWithCampaignsAndEventsOutput]
  }
}

package domain.input {
  import play.api.libs.json._
  object PiezometerEventInput {
    val piezometerEventReads: Reads[Int] = (JsPath \ "id").read[Int]
  }
  object EventWithDiagnosticInput {
    val piezometerEventDiagnosticRead: Reads[Int] = (JsPath \ "id").read[Int]
    val piezometerIdEventDiagnosticRead: Reads[Int] = (JsPath \ "id").read[Int]
  }
  object EventInput {
    val userRead: Reads[Int] = (JsPath \ "id").read[Int]
  }
}

package dao.itf {
  import domain.output.PiezometerStationsWithCampaignsAndEventsOutput
  class PiezometerEventDao {
    def getPiezometerStationDataWithCampaignsAndEvents(ids: Seq[Int]): Seq[PiezometerStationsWithCampaignsAndEventsOutput] = Seq()
  }
}
