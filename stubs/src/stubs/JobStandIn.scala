// Stand-in for the job service: answers JobRouting.JOB_EXECUTE_RPC with an execution for the jobs
// it knows (-13: the IAEau models calculation) and an error member for any other.
package stubs

import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import play.api.libs.json.{JsValue, Json}

object JobStandIn extends RPC {
  /** The jobs it knows. */
  @volatile var knownJobs: Set[Long] = Set(-13L)

  def execute(message: JsValue): String = (message \ "id").asOpt[Long].filter(knownJobs) match {
    case Some(_) => Json.obj("execution" -> System.currentTimeMillis).toString
    case None => Json.obj("error" -> s"Unknown job ${message \ "id"}").toString
  }

  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    ("job.rpc", RoutingStore.RPC_EXCHANGE, Seq((execute _, JobRouting.JOB_EXECUTE_RPC, None)))
}
