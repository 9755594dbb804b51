// Stand-in for the maker's RPC contract: a service lists its queue, its exchange and its handlers.
package fr.aquasys.rabbitmq.api

import play.api.libs.json.JsValue

trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])
}

object RoutingStore {
  val RPC_EXCHANGE = "rpc.exchange"
}
