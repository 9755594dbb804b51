// Stand-in for the ADES IPS web service: computes the standardised piezometric index of the posted
// monthly averages (MonthlyAverages=[yyyy-MM:value,...], IPSDate=yyyy-MM) and answers its members.
package stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.time.YearMonth

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import play.api.libs.json.Json

import scala.io.Source
import scala.util.Try

object IpsStandIn {
  /** Serves the index on every path of the port (0: a free one); returns the running server. */
  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      val form = Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString.split("&").map(_.split("=", 2))
        .map(kv => kv(0) -> URLDecoder.decode(kv(1), "UTF-8")).toMap
      val answer = Try {
        val averages = form("MonthlyAverages").stripPrefix("[").stripSuffix("]").split(",").map(_.split(":"))
          .map(a => a(0) -> a(1).toDouble).toMap
        // The month's average as an anomaly against the same calendar month of every year sent
        def index(month: String): Option[Double] = averages.get(month).map { value =>
          val same = averages.collect { case (m, v) if m.endsWith(month.takeRight(3)) => v }
          val mean = same.sum / same.size
          val sd = math.sqrt(same.map(v => (v - mean) * (v - mean)).sum / same.size)
          if (sd == 0) 0.0 else (value - mean) / sd
        }
        val date = form("IPSDate")
        val ips = index(date).get
        val trend = index(YearMonth.parse(date).minusMonths(1).toString)
          .map(p => if (ips > p) "hausse" else if (ips < p) "baisse" else "stable").getOrElse("stable")
        Json.obj("member" -> Json.arr(
          Json.obj("id" -> "IPS", "result" -> Json.obj("value" -> ips)),
          Json.obj("id" -> "ClasseIPS", "result" -> Json.obj("term" ->
            (Seq(-1.28, -0.84, -0.25, 0.25, 0.84, 1.28).count(_ < ips) + 1).toString)),
          Json.obj("id" -> "TendanceIPS", "result" -> Json.obj("term" -> trend))))
      }.getOrElse(Json.obj("error" -> "No monthly average for the IPS date"))
      val bytes = answer.toString.getBytes("UTF-8")
      ex.getResponseHeaders.set("Content-Type", "application/json")
      ex.sendResponseHeaders(200, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    server
  }
}
