// Stand-in for the mail service: consumes MailRouting.MAIL_SEND on the queue mail.rpc, records each mail (mails and
// stdout) and answers {"send":1}. Started by its main, or by RabbitMQUtil.consumeRPC(MailStandIn).
package stubs

import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil}
import play.api.libs.json.{JsValue, Json}
import play.api.{Configuration, Environment}

import scala.collection.mutable.ListBuffer

object MailStandIn extends RPC {
  val mails: ListBuffer[JsValue] = ListBuffer()

  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    ("mail.rpc", RoutingStore.RPC_EXCHANGE, Seq(((mail: JsValue) => {
      mails.synchronized(mails += mail)
      println(s"Mail: $mail")
      Json.obj("send" -> 1).toString()
    }, MailRouting.MAIL_SEND, None)))

  def main(args: Array[String]): Unit = new RabbitMQUtil(Configuration.load(Environment.simple()), new LogUtil).consumeRPC(this)
}
