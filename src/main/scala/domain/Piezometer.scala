package domain

import play.api.libs.json.{JsPath, Reads}

object Piezometer {
  /** Reads the piezometer id of a message. */
  val piezometerRead: Reads[Int] = (JsPath \ "id").read[Int]
}
