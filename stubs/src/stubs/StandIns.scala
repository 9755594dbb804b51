// Starts the stand-ins of the outside services: the IPS service, the MeteEauNappes API and the Facebook
// page feed (ports from the arguments, else 9101, 9102 and 9103), and the job and mail services' consumers on the broker.
package stubs

import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil}
import play.api.{Configuration, Environment}

object StandIns extends App {
  val ipsPort = args.lift(0).fold(9101)(_.toInt)
  val meteoPort = args.lift(1).fold(9102)(_.toInt)
  val facebookPort = args.lift(2).fold(9103)(_.toInt)
  IpsStandIn.start(ipsPort)
  println(s"IPS stand-in: http://localhost:$ipsPort/IPS.ashx")
  MeteoNappesStandIn.start(meteoPort)
  println(s"MeteEauNappes stand-in: http://localhost:$meteoPort (${MeteoNappesStandIn.Email} / ${MeteoNappesStandIn.Password})")
  FacebookStandIn.start(facebookPort)
  println(s"Facebook stand-in: http://localhost:$facebookPort/feed")
  val rabbitMQUtil = new RabbitMQUtil(Configuration.load(Environment.simple()), new LogUtil)
  rabbitMQUtil.consumeRPC(JobStandIn)
  rabbitMQUtil.consumeRPC(MailStandIn)
  println("Job service and mail stand-ins: consuming job.rpc and mail.rpc")
}
