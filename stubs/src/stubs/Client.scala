// Stand-in for the system's other services: sends one routing key and one JSON message through the
// broker and prints the reply. Arguments: the routing key, the JSON message.
package stubs

import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil}
import play.api.libs.json.JsValue
import play.api.{Configuration, Environment}

import scala.concurrent.Await
import scala.concurrent.duration._

object Client extends App {
  val rabbitMQUtil = new RabbitMQUtil(Configuration.load(Environment.simple()), new LogUtil)
  println(Await.result(rabbitMQUtil.sendRPC[JsValue](args(0), args(1)), 1.minute))
  sys.exit(0)
}
