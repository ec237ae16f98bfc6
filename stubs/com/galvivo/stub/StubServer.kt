/*
 * Stand-in for the app's API server, and for the translation service, which are not rebuilt. It runs
 * on 127.0.0.1 for README's run command and the tests, and answers from stubs/data/dramas.json:
 * the drama list (page, pageSize, orderBy, randomEnable, vodIds), a drama's detail with its videos,
 * the comments of a video (list and add), feedback, the video files that downloads fetch, the cover
 * images, and translations computed from the text and the target language.
 */
package com.galvivo.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.concurrent.thread

/**
 * Each accepted connection runs on its own daemon thread, which reads one request line, the
 * headers and a body of Content-Length bytes, merges the query and form fields into one map, and
 * hands the path to route, which returns a status, a content type and the bytes to send. handle
 * then cuts a video answer down to any requested byte range, writes the reply and closes the
 * connection after that one exchange. requests and feedback are shared by those threads as
 * CopyOnWriteArrayLists, and comments is locked while it is filtered or added to. failStatus and
 * videoPieceDelayMs are read on each request, so setting them changes only the answers that
 * follow. close stops the accept loop.
 */
class StubServer(dataFile: File = File("stubs/data/dramas.json")) : Closeable {
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val baseUrl = "http://127.0.0.1:${socket.localPort}/"
    val translateUrl = baseUrl + "translate_a/single"
    /** Each request as "METHOD path?query", oldest first. */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** The feedback posted, as its form fields. */
    val feedback: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    /** When not 0, every API call is answered with this HTTP status. */
    @Volatile var failStatus = 0
    /** When not 0, a video file is sent in 1 KB pieces this many ms apart, so that its download takes a while. */
    @Volatile var videoPieceDelayMs = 0L
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val dramas = data.getAsJsonArray("dramas").map { it.asJsonObject }
    private val comments = data.getAsJsonArray("comments").map { it.asJsonObject }.toMutableList()

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                // An accept that was blocked when close came may still take a connection: it goes unanswered.
                if (socket.isClosed) { client.close(); break }
                thread(isDaemon = true) { client.use { handle(it) } }
            }
        }
    }

    override fun close() = socket.close()

    private fun handle(client: Socket) {
        val input = DataInputStream(client.getInputStream().buffered())
        val (method, target) = readLine(input)?.split(" ") ?: return
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { input.readFully(it) }
        requests += "$method $target"
        val uri = URI(target)
        val params = form(uri.rawQuery) + form(String(body))
        var (status, type, bytes) = route(uri.path.trimStart('/'), params)
        var range = ""
        // A range of a file ("bytes=a-" or "bytes=a-b") is answered with 206, as downloads resume by ranges.
        val asked = headers["range"]?.removePrefix("bytes=")?.split("-")
        if (status == 200 && asked != null && type == "video/mp4") {
            val first = asked[0].toInt()
            val last = asked.getOrNull(1)?.toIntOrNull() ?: (bytes.size - 1)
            range = "Content-Range: bytes $first-$last/${bytes.size}\r\n"
            bytes = bytes.copyOfRange(first, last + 1)
            status = 206
        }
        val out = client.getOutputStream()
        // Written exactly as Content-Length: Aria reads that header by its exact name.
        out.write("HTTP/1.1 $status ${if (status < 300) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n${range}Connection: close\r\n\r\n".toByteArray())
        if (method != "HEAD") for (piece in bytes.indices step 1024) {
            out.write(bytes, piece, minOf(1024, bytes.size - piece))
            if (type == "video/mp4") Thread.sleep(videoPieceDelayMs)
        }
        out.flush()
    }

    private fun route(path: String, params: Map<String, String>): Triple<Int, String, ByteArray> {
        if (path.startsWith("api/") && failStatus != 0) return json(answer(500, "server error", JsonNull.INSTANCE), failStatus)
        return when {
            path == "api/v3/drama/list" -> json(ok(list(params)))
            path == "api/v3/drama/detail" -> json(detail(params["id"]?.toIntOrNull(), params["format"] ?: "mp4"))
            path == "api/v3/comment/list" -> json(ok(JsonArray().apply { commentsOf(params).forEach { add(it) } }))
            path == "api/v3/comment/add" -> json(addComment(params))
            path == "api/v3/feedback" -> json(ok(JsonNull.INSTANCE)).also { feedback += params }
            path.startsWith("video/") -> Triple(200, "video/mp4", video(path))
            path.startsWith("img/") -> Triple(200, "image/png", png(path.filter { it.isDigit() }.toIntOrNull() ?: 0))
            path == "translate_a/single" -> Triple(200, "application/json", translate(params["q"] ?: "", params["tl"] ?: "").toByteArray())
            else -> Triple(404, "text/plain", "not found".toByteArray())
        }
    }

    private fun list(params: Map<String, String>): JsonObject {
        val ids = params["vodIds"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
        var list = ids?.mapNotNull { id -> dramas.find { it["id"].asInt == id } } ?: dramas
        val hits = HITS.indexOf(params["orderBy"])
        list = when {
            params["randomEnable"] == "true" -> list.shuffled()
            hits >= 0 -> list.sortedByDescending { it["hits"].asJsonArray[hits].asInt }
            ids != null -> list
            else -> list.sortedWith(compareByDescending<JsonObject> { it["year"].asInt }.thenByDescending { it["id"].asInt })
        }
        val page = params["page"]?.toIntOrNull() ?: 1
        val size = params["pageSize"]?.toIntOrNull() ?: 20
        val items = JsonArray()
        list.drop((page - 1) * size).take(size).forEach { items.add(summary(it)) }
        return JsonObject().apply { add("list", items); addProperty("total", list.size) }
    }

    private fun summary(drama: JsonObject) = JsonObject().apply {
        listOf("id", "name", "year", "area", "tags", "content").forEach { add(it, drama[it]) }
        if (drama["cover"].asBoolean) addProperty("cover", "${baseUrl}img/${drama["id"].asInt}.png")
    }

    private fun detail(id: Int?, format: String): JsonObject {
        val drama = dramas.find { it["id"].asInt == id } ?: return answer(404, "影片不存在", JsonNull.INSTANCE)
        val videos = JsonArray()
        drama["sources"].asJsonArray.forEachIndexed { index, source ->
            for (episode in 1..drama["episodes"].asInt) {
                if (!format.split(",").contains("mp4")) continue
                videos.add(JsonObject().apply {
                    addProperty("dramaId", id)
                    addProperty("season", 1)
                    addProperty("episode", episode)
                    addProperty("source", source.asString)
                    addProperty("title", "第${episode}集")
                    addProperty("titleOld", "第${episode}集")
                    addProperty("path", "${baseUrl}video/$id/$episode/$index.mp4")
                })
            }
        }
        val result = summary(drama)
        result.add("videos", videos)
        drama["freeTime"]?.let { result.add("configDrama", JsonObject().apply { add("freeTime", it) }) }
        return ok(result)
    }

    private fun commentsOf(params: Map<String, String>) = synchronized(comments) {
        comments.filter { it["vodId"].asString == params["vodId"] && it["episode"].asString == params["episode"] }
    }

    private fun addComment(params: Map<String, String>): JsonObject {
        val content = params["content"]?.trim()
        if (content.isNullOrEmpty()) return answer(1, "评论内容不能为空", JsonNull.INSTANCE)
        val comment = JsonObject().apply {
            addProperty("id", comments.size + 1)
            addProperty("vodId", params["vodId"]?.toIntOrNull())
            addProperty("episode", params["episode"]?.toIntOrNull())
            addProperty("user", "我")
            addProperty("content", content)
            addProperty("time", java.time.LocalDate.now().toString())
        }
        synchronized(comments) { comments.add(0, comment) }
        return ok(comment)
    }

    /** A video file: its path's bytes repeated, 48 KB and some, the same every time. */
    private fun video(path: String): ByteArray {
        val size = 48 * 1024 + (path.hashCode() and 0xfff)
        val seed = path.toByteArray()
        return ByteArray(size) { seed[it % seed.size] }
    }

    /**
     * The translation answer's JSON shape: a text of up to two characters comes back as it is,
     * a longer one marked with the target language.
     */
    private fun translate(text: String, language: String): String {
        val sentence = JsonArray().apply { add(if (text.length <= 2) text else "[$language] $text"); add(text) }
        return JsonArray().apply { add(JsonArray().apply { add(sentence) }); add(JsonNull.INSTANCE); add("auto") }.toString()
    }

    /** A 60x80 PNG of one colour, picked by the number. */
    private fun png(n: Int): ByteArray {
        val rgb = byteArrayOf((n * 67).toByte(), (n * 131).toByte(), (n * 29).toByte())
        val raw = ByteArrayOutputStream()
        repeat(80) { raw.write(0); repeat(60) { raw.write(rgb) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArray(64 * 1024).let { it.copyOf(deflater.deflate(it)) }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(bytes) }
            out.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
            out.write(type.toByteArray())
            out.write(bytes)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(60).putInt(80).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", packed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun ok(data: JsonElement) = answer(0, "ok", data)

    private fun answer(code: Int, msg: String, data: JsonElement) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        add("data", data)
    }

    private fun json(answer: JsonObject, status: Int = 200) = Triple(status, "application/json; charset=utf-8", answer.toString().toByteArray())

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString("UTF-8")
            if (b == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            line.write(b)
        }
    }

    private companion object {
        val HITS = listOf("vod_hits_day", "vod_hits_week", "vod_hits_month", "vod_hits")
    }
}
