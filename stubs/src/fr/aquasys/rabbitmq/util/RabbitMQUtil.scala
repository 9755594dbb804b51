// Stand-in for the maker's RabbitMQ helper: the RPC consumer of a service's handler table, and RPC calls to other services.
package fr.aquasys.rabbitmq.util

import java.util.UUID
import javax.inject.{Inject, Singleton}

import com.rabbitmq.client._
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import play.api.Configuration
import play.api.libs.json.{Json, Reads}

import scala.concurrent.{Future, Promise}
import scala.util.Try

@Singleton
class RabbitMQUtil @Inject()(configuration: Configuration, logUtil: LogUtil) {

  private lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(configuration.get[String]("rabbitmq.host"))
    factory.setPort(configuration.get[Int]("rabbitmq.port"))
    factory.setUsername(configuration.get[String]("rabbitmq.user"))
    factory.setPassword(configuration.get[String]("rabbitmq.password"))
    factory.newConnection()
  }

  /**
   * Declares the exchange and the queue of the table, binds every routing key and answers each
   * message with its handler's string, sent to reply-to with the same correlation id.
   */
  def consumeRPC(rpc: RPC): Unit = {
    val (queue, exchange, handlers) = rpc.initRPC()
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT)
    channel.queueDeclare(queue, false, false, false, null)
    handlers.foreach(h => channel.queueBind(queue, exchange, h._2))
    val table = handlers.map(h => h._2 -> h._1).toMap
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val key = envelope.getRoutingKey
        val answer = Try(table(key)(Json.parse(body))).recover { case e: Throwable =>
          ErrorUtil.jsonError(s"Error in handler $key : $e", 500, logUtil)
        }.get
        if (props.getReplyTo != null) {
          val replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build()
          channel.basicPublish("", props.getReplyTo, replyProps, answer.getBytes("UTF-8"))
        }
      }
    })
    logUtil.info(s"Consuming $queue on $exchange: ${handlers.size} routing keys")
  }

  /**
   * Publishes the message on the RPC exchange with a reply-to queue and a correlation id; the future
   * completes with the parsed reply.
   */
  def sendRPC[T](routing: String, message: String)(implicit reads: Reads[T]): Future[T] = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(RoutingStore.RPC_EXCHANGE, BuiltinExchangeType.DIRECT)
    val replyQueue = channel.queueDeclare().getQueue
    val correlationId = UUID.randomUUID().toString
    val promise = Promise[T]()
    channel.basicConsume(replyQueue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
        if (props.getCorrelationId == correlationId) {
          promise.complete(Try(Json.parse(body).as[T]))
          Try(channel.close())
        }
    })
    val props = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue).build()
    channel.basicPublish(RoutingStore.RPC_EXCHANGE, routing, props, message.getBytes("UTF-8"))
    promise.future
  }
}
