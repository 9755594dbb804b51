// Stand-in for the maker's routing constants of the job service.
package fr.aquasys.rabbitmq.api.constant

object JobRouting {
  val JOB_EXECUTE_RPC = "job.execute.rpc"
}
