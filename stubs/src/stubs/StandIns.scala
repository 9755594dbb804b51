// Starts the stand-ins of the outside services: the IPS service and the MeteEauNappes API (ports
// from the arguments, else 9101 and 9102), and the job service's consumer on the broker.
package stubs

import fr.aquasys.rabbitmq.util.{LogUtil, RabbitMQUtil}
import play.api.{Configuration, Environment}

object StandIns extends App {
  val ipsPort = args.lift(0).fold(9101)(_.toInt)
  val meteoPort = args.lift(1).fold(9102)(_.toInt)
  IpsStandIn.start(ipsPort)
  println(s"IPS stand-in: http://localhost:$ipsPort/IPS.ashx")
  MeteoNappesStandIn.start(meteoPort)
  println(s"MeteEauNappes stand-in: http://localhost:$meteoPort (${MeteoNappesStandIn.Email} / ${MeteoNappesStandIn.Password})")
  new RabbitMQUtil(Configuration.load(Environment.simple()), new LogUtil).consumeRPC(JobStandIn)
  println("Job service stand-in: consuming job.rpc")
}
