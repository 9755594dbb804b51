package model.spi

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** A member of the IPS service's answer: its id (IPS, ClasseIPS, TendanceIPS) and its result. */
case class SPIResultValue(value: Option[Double], term: Option[String])

case class SPIMember(id: String, result: SPIResultValue)

case class SPIResult(member: Seq[SPIMember])

object SPIResult {
  implicit val resultReads: Reads[SPIResultValue] = (
    (JsPath \ "value").readNullable[Double] and
      (JsPath \ "term").readNullable[String])(SPIResultValue.apply _)

  implicit val spiMemberReads: Reads[SPIMember] = (
    (JsPath \ "id").read[String] and
      (JsPath \ "result").read[SPIResultValue])(SPIMember.apply _)

  val memberReads: Reads[SPIResult] = (JsPath \ "member").read[Seq[SPIMember]].map(SPIResult(_))
}
