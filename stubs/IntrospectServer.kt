// A stand-in for the desktop server that the library streams to, which can't be had here. It
// listens on localhost, keeps what each stream sends (a start with clearHistory clears it),
// prints one line per request, and hands out each action id that its user queued once.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import model.ActionCommand
import model.CreateActionCommand
import model.DeleteActionCommand
import model.GroupUpdate
import model.LogUpdate
import model.MarkTimelinePayload
import model.PendingCommandList
import model.StreamStartCommand
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class IntrospectServer(port: Int = 0) {
    class Stream {
        var start: StreamStartCommand? = null
        val groups = CopyOnWriteArrayList<GroupUpdate>()
        val logs = CopyOnWriteArrayList<LogUpdate>()
        val marks = CopyOnWriteArrayList<MarkTimelinePayload>()
        val actions = ConcurrentHashMap<String, String>()
        val screenshots = ConcurrentHashMap<Pair<String, String>, ByteArray>()
        val queuedActionIds = CopyOnWriteArrayList<String>()
    }

    private val streams = ConcurrentHashMap<String, Stream>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stream(id: String): Stream = streams.getOrPut(id) { Stream() }

    /** Queues the action id in each stream that registered it. */
    fun run(actionId: String) = streams.values.filter { it.actions.containsKey(actionId) }.forEach { it.queuedActionIds += actionId }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.split("/").drop(1)
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
        }
        val body = exchange.requestBody.readBytes()
        val text = body.decodeToString()
        val stream = if (path.size >= 3 && path[0] == "streams") stream(path[1]) else null
        var answer = ""
        val route = "${exchange.requestMethod} ${path.drop(2).joinToString("/")}"
        val status = try { when {
            stream == null -> if (path == listOf("status")) 200 else 404
            route == "POST start" -> {
                val command = Json.decodeFromString<StreamStartCommand>(text)
                val started = if (command.clearHistory) Stream().also { streams[path[1]] = it } else stream
                started.start = command
                200
            }
            route == "POST groups" -> 200.also { stream.groups += Json.decodeFromString<GroupUpdate>(text) }
            route == "POST logs" -> 200.also { stream.logs += Json.decodeFromString<LogUpdate>(text) }
            route == "POST timeline" -> 200.also { stream.marks += Json.decodeFromString<MarkTimelinePayload>(text) }
            route == "POST screenshots" -> {
                val key = query.getValue("group") to query.getValue("key")
                if (body.isEmpty()) stream.screenshots.remove(key) else stream.screenshots[key] = body
                200
            }
            route == "POST actions" -> {
                val command = Json.decodeFromString<CreateActionCommand>(text)
                stream.actions[command.id] = command.description
                200
            }
            route == "DELETE actions" -> 200.also { stream.actions.remove(Json.decodeFromString<DeleteActionCommand>(text).id) }
            route == "GET actions/pending" -> {
                val ids = stream.queuedActionIds.toList()
                stream.queuedActionIds.removeAll(ids)
                answer = Json.encodeToString(PendingCommandList(ids.map { ActionCommand(it) }))
                200
            }
            else -> 404
        } } catch (e: IllegalArgumentException) {
            400 // a body that doesn't decode
        }
        println("${exchange.requestMethod} ${exchange.requestURI} (${body.size} bytes) -> $status")
        val bytes = answer.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Starts the server on the port given (8080 by default); a typed line `run <action id>` queues that action. */
fun main(args: Array<String>) {
    val server = IntrospectServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Introspect stand-in server on http://localhost:${server.port}")
    generateSequence(::readLine).filter { it.startsWith("run ") }.forEach { server.run(it.removePrefix("run ").trim()) }
}
