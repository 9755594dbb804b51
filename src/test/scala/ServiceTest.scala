/*
 * Runs the controller through the broker as the service would. It seeds one piezometer, registers
 * PiezometryController as RPC consumer on RabbitMQUtil, then sends two requests and blocks up to
 * 30 seconds on each reply.
 */
import TestApp.{app, reset}
import controllers.PiezometryController
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting._
import fr.aquasys.rabbitmq.util.RabbitMQUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration._

/** The service as Main starts it: its queue consumed, a routing key dispatched, the reply sent back. */
class ServiceTest {
  @Test def answersThroughTheBroker(): Unit = {
    reset("INSERT INTO piezometer VALUES (1, 'BSS001', 'P1', NULL, 100);")
    val rabbitMQUtil = app.injector.instanceOf[RabbitMQUtil]
    rabbitMQUtil.consumeRPC(app.injector.instanceOf[PiezometryController])
    def send(key: String, message: String) = Await.result(rabbitMQUtil.sendRPC[JsValue](key, message), 30.seconds)
    assertEquals(Json.parse("""[{"id":1,"groundRefAlti":100}]"""), send(PIEZOMETER_CHART_LANDMARKS_READ, """{"ids":[1]}"""))
    // A failing request still gets an answer: the reply carries 500 in its error field, and the
    // future completes rather than failing.
    assertEquals(500, (send(PIEZOMETER_SPI_LINKED_STATIONS_READ, """{"stationIds":[1],"stationType":9}""") \ "error").as[Int])
  }
}
