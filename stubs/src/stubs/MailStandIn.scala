// Stand-in for the mail service: consumes MailRouting.MAIL_SEND (queue mail.rpc), records each mail and answers {"send":1}.
package stubs

import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import play.api.libs.json.{JsValue, Json}

object MailStandIn extends RPC {
  val mails = collection.mutable.ListBuffer[JsValue]()

  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = ("mail.rpc", RoutingStore.RPC_EXCHANGE,
    Seq(((mail: JsValue) => { println(s"Mail: $mail"); mails.synchronized(mails += mail); Json.obj("send" -> 1).toString() },
      MailRouting.MAIL_SEND, None)))
}
