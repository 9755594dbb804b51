// Stand-in for the Facebook Graph API page feed: records each post (posts and stdout) and answers {"id": ..}.
// Started by its main (argument: the port, 8089 by default) or by start(port); port 0 takes a free one.
package stubs

import java.net.InetSocketAddress

import com.sun.net.httpserver.HttpServer

import scala.collection.mutable.ListBuffer
import scala.io.Source

object FacebookStandIn {
  val posts: ListBuffer[String] = ListBuffer()

  /** Starts the server; returns the port it listens on. */
  def start(port: Int): Int = {
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", exchange => {
      val post = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
      val answer = posts.synchronized { posts += post; s"""{"id":"${posts.size}"}""" }.getBytes("UTF-8")
      println(s"Facebook post: $post")
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, answer.length)
      exchange.getResponseBody.write(answer)
      exchange.close()
    })
    server.start()
    server.getAddress.getPort
  }

  def main(args: Array[String]): Unit = println(s"Facebook stand-in on port ${start(args.headOption.fold(8089)(_.toInt))}")
}
