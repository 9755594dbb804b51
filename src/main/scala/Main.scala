import controllers.PiezometryController
import fr.aquasys.rabbitmq.util.RabbitMQUtil
import play.api.inject.guice.GuiceApplicationBuilder

/** Starts the service: builds the application and consumes the RPC queue of PiezometryController. */
object Main extends App {
  val app = new GuiceApplicationBuilder().build()
  app.injector.instanceOf[RabbitMQUtil].consumeRPC(app.injector.instanceOf[PiezometryController])
}
