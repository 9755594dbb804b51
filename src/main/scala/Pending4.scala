// Placeholders of issue 4: each handler answers 501 until the issue is resolved.
package controllers {
  import fr.aquasys.rabbitmq.util.ErrorUtil
  import play.api.libs.json._
  class MeasureController {
    val piezometerDatesRead: Reads[Int] = (JsPath \ "id").read[Int]
    val replaceMeasureInputRead: Reads[Int] = (JsPath \ "id").read[Int]
    val piezometerDatesUserRead: Reads[Int] = (JsPath \ "id").read[Int]
    def getMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getMinMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getBruteMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getMeasuresStats(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getPiezometryDataTypes(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getPiezometerMeasuresWithType(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def updatePiezometerMaxMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def deletePiezometerMaxMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def updatePiezometerTypedMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def deletePiezometerTypedMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def updatePiezometerSampleMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def deletePiezometerSampleMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def updatePiezometerRawMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def replacePiezometerRawMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def resetPiezometerMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def purgePiezometerAllMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
  class SampleMeasureController {
    def getSampleMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
  class KeyFiguresController {
    def getKeyFigures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
}

package situation {
  import fr.aquasys.rabbitmq.util.ErrorUtil
  import play.api.libs.json._
  class SituationController {
    def getPiezometerSampleSituations(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getPiezometerRawSituations(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getPiezometerTypeSituations(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
    def getPiezometerDaysSituations(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
  object PiezometerSituation {
    val situationRead: Reads[Int] = (JsPath \ "id").read[Int]
    val situationTypeRead: Reads[Int] = (JsPath \ "id").read[Int]
  }
}

package chartMeasures {
  import fr.aquasys.rabbitmq.util.ErrorUtil
  import play.api.libs.json._
  class ChartMeasureController {
    def getChartMeasures(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
  object ChartMeasuresInput {
    val format: Reads[Int] = (JsPath \ "id").read[Int]
  }
}

package observatoryFollow {
  import fr.aquasys.rabbitmq.util.ErrorUtil
  import play.api.libs.json._
  class ObservatoryFollowController {
    val idsUserRead: Reads[Int] = (JsPath \ "id").read[Int]
    def observatoryFollow(message: JsValue): String = ErrorUtil.jsonError("not implemented yet", 501)
  }
}

package domain.input {
  import play.api.libs.json._
  object PiezometerSampleInput {
    val piezometerSampleMeasureInputRead: Reads[Int] = (JsPath \ "id").read[Int]
  }
  object PiezometerPurgeMeasuresInput {
    val piezometerPurgeMeasuresFormat: Reads[Int] = (JsPath \ "id").read[Int]
  }
}
