// Stand-in for the maker's job log: one row of the job_log table a line.
package fr.aquasys.utils

import javax.inject.Inject

import anorm._
import play.api.db.Database

class JobLogUtil @Inject()(database: Database) {
  def log(jobExecutionId: Long, state: String, message: String, code: String): Unit = database.withConnection { implicit c =>
    SQL"INSERT INTO job_log(job_execution_id, state, message, code, date) VALUES ($jobExecutionId, $state, $message, $code, now())"
      .executeUpdate()
  }
}
