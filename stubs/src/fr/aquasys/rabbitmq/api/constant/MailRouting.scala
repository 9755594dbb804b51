// Stand-in for the maker's routing constants of the mail service.
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_SEND = "mail.send"
}
