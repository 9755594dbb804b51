// Stand-in for the Facebook Graph API page feed: records each post and answers {"id": ..}.
package stubs

import java.net.InetSocketAddress

import com.sun.net.httpserver.HttpServer

object FacebookStandIn {
  val posts = collection.mutable.ListBuffer[String]()

  /** Starts the server on the port (0: a free one); returns the port. */
  def start(port: Int): Int = {
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", exchange => {
      val post = scala.io.Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
      println(s"Facebook post: $post")
      val answer = posts.synchronized { posts += post; s"""{"id":"${posts.size}"}""" }.getBytes("UTF-8")
      exchange.sendResponseHeaders(200, answer.length)
      exchange.getResponseBody.write(answer)
      exchange.close()
    })
    server.start()
    server.getAddress.getPort
  }
}
