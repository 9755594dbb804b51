// Stand-in for the MeteEauNappes API: Authorize/authenticate gives a token for its own email and
// password only, Model lists the models of stubs/meteonappes-models.json to that bearer token only.
package stubs

import java.net.InetSocketAddress
import java.nio.file.{Files, Paths}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.Json

object MeteoNappesStandIn {
  val Email = "user@example.org"
  val Password = "secret"
  private val Token = "stand-in-token"

  /** Serves the API under the port's root (0: a free one); returns the running server. */
  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      val path = ex.getRequestURI.getPath
      val (status, body) =
        if (path.endsWith("/Authorize/authenticate")) {
          val json = Json.parse(ex.getRequestBody)
          if ((json \ "email").asOpt[String].contains(Email) && (json \ "password").asOpt[String].contains(Password))
            (200, Json.obj("token" -> Token).toString)
          else (401, """{"message":"Bad credentials"}""")
        } else if (path.endsWith("/Model") && ex.getRequestHeaders.getFirst("Authorization") == s"Bearer $Token")
          (200, new String(Files.readAllBytes(Paths.get("stubs/meteonappes-models.json")), "UTF-8"))
        else (401, """{"message":"Unauthorized"}""")
      val bytes = body.getBytes("UTF-8")
      ex.getResponseHeaders.set("Content-Type", "application/json")
      ex.sendResponseHeaders(status, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    server
  }
}
