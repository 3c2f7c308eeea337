// Stand-in for the real cloud server, which can't be had here. It serves exactly the calls of
// data/CloudApi and the links they hand out (/stream/<token>, /s/<token>), computing every answer
// from the accounts and files it stores, so the app's tests talk to a real HTTP server.
//
// Data folder layout:
//   <data>/state.json          accounts (salted password hashes, temporary/pending flags, 2FA secret,
//                              pending 2FA secret, recovery codes, photo sync revision), sign-in tokens,
//                              stream links, shares, trash records and photo orientations; rewritten
//                              after each change and read back at start
//   <data>/files/<user>/...    the user's files: API path "a/b" is <data>/files/<user>/a/b
//   <data>/trash/<user>/<id>   one trashed file or folder; its original path is in the trash record
//   <data>/tmp/                uploads while they are being received (emptied at start)
package com.dalbelor.cloud.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.*
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess

/** An answer other than 200: the status and the Russian text the app shows. */
private class HttpError(val code: Int, val detail: String) : Exception(detail)

// ---- Saved state (every field has a default so Gson builds them through the no-arg constructor) ----
private class Account(
    var salt: String = "", var hash: String = "", var temporary: Boolean = false, var pending: Boolean = false,
    var totpSecret: String? = null, var pendingSecret: String? = null,
    var recoveryCodes: MutableList<String> = ArrayList(), var revision: Long = 1,
)
private class Share(
    var id: Int = 0, var user: String = "", var path: String = "", var expiresAt: Long = 0,
    var isFolder: Boolean = false, var mode: String = "browse", var token: String = "",
)
private class TrashRec(var id: String = "", var user: String = "", var path: String = "", var deletedAt: Long = 0, var isDir: Boolean = false)
private class StreamLink(var user: String = "", var path: String = "")
private class State(
    var accounts: MutableMap<String, Account> = LinkedHashMap(),
    var tokens: MutableMap<String, String> = LinkedHashMap(),
    var streams: MutableMap<String, StreamLink> = LinkedHashMap(),
    var shares: MutableList<Share> = ArrayList(),
    var nextShareId: Int = 1,
    var trash: MutableList<TrashRec> = ArrayList(),
    var orientations: MutableMap<String, MutableMap<String, Int>> = LinkedHashMap(),
)
private class IndexEntry(val path: String, val name: String, val isDir: Boolean, val size: Long)
private class SearchIndex(val builtAtMs: Long, val entries: List<IndexEntry>)

private const val DAY = 86_400L
private const val TRASH_DAYS = 30
private const val INDEX_MAX_AGE_MS = 60_000L
private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
private val MONTHS = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
    "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")
private val MIME = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
    "bmp" to "image/bmp", "avif" to "image/avif", "mp4" to "video/mp4", "webm" to "video/webm", "mov" to "video/quicktime",
    "m4v" to "video/x-m4v", "ogv" to "video/ogg", "mkv" to "video/x-matroska", "3gp" to "video/3gpp", "ts" to "video/mp2t",
    "m3u8" to "application/vnd.apple.mpegurl", "mpd" to "application/dash+xml", "avi" to "video/x-msvideo",
    "wmv" to "video/x-ms-wmv", "flv" to "video/x-flv",
)
private val MEDIA = MIME.keys
private val TEXT_MIME = mapOf("txt" to "text/plain; charset=utf-8", "pdf" to "application/pdf", "json" to "application/json")

class StubServer(val dataDir: File, private val requestedPort: Int = 0, val quota: Long = 0, val host: String = "127.0.0.1") {
    private val lock = Any()
    private val random = SecureRandom()
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val pretty: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
    private var state = State()
    private val seeds = LinkedHashMap<String, Pair<String, Boolean>>()
    private val indexes = HashMap<String, SearchIndex>()
    private var server: HttpServer? = null
    private var executor: ThreadPoolExecutor? = null

    /** Seeds an account (replacing the password and flags of one with that name, which also approves it). */
    fun addUser(name: String, password: String, temporary: Boolean = false): StubServer {
        synchronized(lock) {
            if (server == null) seeds[name] = password to temporary else { seed(name, password, temporary); save() }
        }
        return this
    }

    fun start(): StubServer {
        synchronized(lock) {
            check(server == null) { "already started" }
            listOf("files", "trash", "tmp").forEach { File(dataDir, it).mkdirs() }
            File(dataDir, "tmp").listFiles()?.forEach { it.deleteRecursively() }
            val saved = File(dataDir, "state.json")
            state = if (saved.isFile) gson.fromJson(saved.readText(), State::class.java) ?: State() else State()
            seeds.forEach { (name, pw) -> seed(name, pw.first, pw.second) }
            save()
            val count = AtomicInteger()
            val pool = ThreadPoolExecutor(16, 16, 30, TimeUnit.SECONDS, LinkedBlockingQueue(),
                ThreadFactory { r -> Thread(r, "stub-http-${count.incrementAndGet()}").apply { isDaemon = true } })
            pool.allowCoreThreadTimeOut(true)
            val s = HttpServer.create(InetSocketAddress(host, requestedPort), 64)
            s.createContext("/") { handle(it) }
            s.executor = pool
            s.start()
            server = s
            executor = pool
        }
        return this
    }

    val port: Int get() = server?.address?.port ?: requestedPort
    val url: String get() = "http://$host:$port"

    fun stop() { server?.stop(0); executor?.shutdownNow(); server = null; executor = null }

    companion object {
        /** The RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) of a base32 secret at [timeSec]. */
        fun totp(secretBase32: String, timeSec: Long = System.currentTimeMillis() / 1000): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(base32Decode(secretBase32), "HmacSHA1"))
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(Math.floorDiv(timeSec, 30L)).array())
            val o = h[h.size - 1].toInt() and 0xf
            val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            return (bin % 1_000_000).toString().padStart(6, '0')
        }
    }

    // ---- Plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            route(ex)
        } catch (e: HttpError) {
            if (ex.responseCode == -1) runCatching { json(ex, mapOf("detail" to e.detail), e.code) }
        } catch (e: Exception) {
            if (ex.responseCode == -1) runCatching {
                json(ex, mapOf("detail" to "Ошибка сервера: ${e.message ?: e.javaClass.simpleName}"), 500)
            }
        } finally {
            runCatching { ex.close() }
        }
    }

    private fun route(ex: HttpExchange) {
        val m = ex.requestMethod.uppercase()
        val p = ex.requestURI.path ?: "/"
        val get = m == "GET" || m == "HEAD"
        when {
            p.startsWith("/stream/") && get -> stream(ex, p.removePrefix("/stream/"))
            p.startsWith("/s/") && get -> sharePage(ex)
            p == "/api/auth/login" && m == "POST" -> login(ex)
            p == "/api/auth/register" && m == "POST" -> register(ex)
            p.startsWith("/api/") -> api(ex, m, p.removePrefix("/api/").trimEnd('/'), auth(ex, p == "/api/auth/change-password"))
            else -> throw HttpError(404, "Не найдено")
        }
    }

    private fun api(ex: HttpExchange, m: String, p: String, user: String) {
        val q = query(ex)
        when ("$m $p") {
            "POST auth/change-password" -> changePassword(ex, user)
            "GET usage" -> json(ex, mapOf("used" to usedBytes(user), "quota" to quota))
            "GET files" -> listFolder(ex, user, q["path"])
            "POST files/mkdir" -> mkdir(ex, user)
            "DELETE files" -> deleteToTrash(ex, user, q["path"])
            "POST files/upload" -> upload(ex, user, q["path"])
            "GET files/download" -> download(ex, user, q["path"])
            "GET media" -> media(ex, user)
            "GET files/stream-link" -> streamLink(ex, user, q["path"])
            "POST shares" -> createShare(ex, user)
            "GET shares" -> json(ex, synchronized(lock) { liveShares(user).map { shareJson(it) } })
            "POST shares/revoke-all" -> revokeShares(ex, user, null)
            "POST shares/revoke-folder" -> revokeShares(ex, user, norm(body(ex).str("path")))
            "GET photos/sync-state" -> json(ex, mapOf("revision" to synchronized(lock) { account(user).revision }))
            "POST photos/upload" -> uploadPhoto(ex, user, q["taken_at"])
            "GET photos/orientation" -> getOrientation(ex, user, q["path"])
            "PUT photos/orientation" -> setOrientation(ex, user)
            "GET 2fa/status" -> json(ex, mapOf("enabled" to synchronized(lock) { account(user).totpSecret != null }))
            "POST 2fa/setup" -> twoFactorSetup(ex, user)
            "POST 2fa/enable" -> twoFactorEnable(ex, user)
            "POST 2fa/disable" -> twoFactorDisable(ex, user)
            "POST 2fa/recovery-codes" -> twoFactorRegenerate(ex, user)
            "GET trash" -> listTrash(ex, user)
            "POST trash/restore" -> restore(ex, user, q["path"], q["mode"])
            "DELETE trash" -> purgeTrash(ex, user, q["path"])
            "GET search" -> search(ex, user, q["q"])
            "GET disk" -> disk(ex)
            else -> if (m == "DELETE" && p.startsWith("shares/")) revokeShare(ex, user, p.removePrefix("shares/"))
            else throw HttpError(404, "Не найдено")
        }
    }

    /** The signed-in user of the bearer token; accounts with a temporary password only reach change-password. */
    private fun auth(ex: HttpExchange, allowTemporary: Boolean): String {
        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        synchronized(lock) {
            val user = state.tokens[token] ?: throw HttpError(401, "Требуется вход")
            val acc = state.accounts[user]
            if (acc == null || acc.pending) throw HttpError(401, "Требуется вход")
            if (acc.temporary && !allowTemporary) throw HttpError(403, "Сначала смените временный пароль")
            return user
        }
    }

    private fun account(user: String) = state.accounts[user] ?: throw HttpError(401, "Требуется вход")

    private fun query(ex: HttpExchange): Map<String, String> = try {
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
        }
    } catch (e: IllegalArgumentException) {
        throw HttpError(400, "Неверные параметры запроса")
    }

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(UTF_8)
        if (text.isBlank()) return JsonObject()
        return try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { throw HttpError(400, "Неверный JSON в запросе") }
    }

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.let {
        if (it.isJsonPrimitive) it.asString else throw HttpError(400, "Поле «$k» должно быть строкой")
    }

    private fun JsonObject.long(k: String): Long? = get(k)?.takeIf { !it.isJsonNull }?.let {
        runCatching { it.asLong }.getOrElse { throw HttpError(400, "Поле «$k» должно быть числом") }
    }

    private fun json(ex: HttpExchange, obj: Any?, code: Int = 200) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(obj).toByteArray(UTF_8))

    private fun ok(ex: HttpExchange) = json(ex, mapOf("status" to "ok"))

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod.equals("HEAD", true)) {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Sends a file, or the single range that a `Range: bytes=a-b` header asks for (206). */
    private fun sendFile(ex: HttpExchange, f: File, type: String, disposition: String?) {
        val size = f.length()
        var start = 0L
        var end = size - 1
        var code = 200
        val h = ex.responseHeaders
        h.set("Accept-Ranges", "bytes")
        val m = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (m != null && (m.groupValues[1].isNotEmpty() || m.groupValues[2].isNotEmpty())) {
            val a = m.groupValues[1].toLongOrNull()
            val b = m.groupValues[2].toLongOrNull()
            if (m.groupValues[1].isEmpty()) start = if (b == null || b == 0L) size else maxOf(0L, size - b)
            else { start = a ?: size; if (b != null) end = minOf(b, size - 1) }
            if (start >= size || start > end) {
                h.set("Content-Range", "bytes */$size")
                throw HttpError(416, "Неверный диапазон")
            }
            code = 206
            h.set("Content-Range", "bytes $start-$end/$size")
        }
        val len = end - start + 1
        h.set("Content-Type", type)
        disposition?.let { h.set("Content-Disposition", it) }
        if (ex.requestMethod.equals("HEAD", true) || len <= 0L) {
            h.set("Content-Length", maxOf(len, 0L).toString())
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, len)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(1 shl 16)
            var left = len
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(left, buf.size.toLong()).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    private fun save() {
        val tmp = File(dataDir, "state.json.tmp")
        tmp.writeText(pretty.toJson(state))
        Files.move(tmp.toPath(), File(dataDir, "state.json").toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
    }

    private fun seed(name: String, password: String, temporary: Boolean) {
        val acc = state.accounts.getOrPut(name) { Account() }
        setPassword(acc, password)
        acc.temporary = temporary
        acc.pending = false
        userDir(name).mkdirs()
    }

    private fun setPassword(acc: Account, pw: String) { acc.salt = randomHex(16); acc.hash = hashPassword(pw, acc.salt) }

    private fun hashPassword(pw: String, salt: String) =
        hex(MessageDigest.getInstance("SHA-256").digest("$salt:$pw".toByteArray(UTF_8)))

    private fun passwordMatches(acc: Account, pw: String) =
        MessageDigest.isEqual(hashPassword(pw, acc.salt).toByteArray(), acc.hash.toByteArray())

    private fun randomHex(bytes: Int) = hex(ByteArray(bytes).also { random.nextBytes(it) })

    private fun now() = System.currentTimeMillis() / 1000

    /** "a//b/" -> "a/b"; ".." anywhere is refused. */
    private fun norm(path: String?): String {
        val parts = (path ?: "").replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.any { it == ".." }) throw HttpError(400, "Недопустимый путь")
        return parts.joinToString("/")
    }

    private fun join(folder: String, name: String) = if (folder.isEmpty()) name else "$folder/$name"
    private fun userDir(user: String) = File(dataDir, "files/$user")
    private fun fileOf(user: String, path: String) = if (path.isEmpty()) userDir(user) else File(userDir(user), path)
    private fun trashFile(r: TrashRec) = File(dataDir, "trash/${r.user}/${r.id}")
    private fun inUpload(path: String) = path == "Upload" || path.startsWith("Upload/")
    private fun within(path: String, folder: String) = folder.isEmpty() || path == folder || path.startsWith("$folder/")
    private fun relPath(user: String, f: File) = f.relativeTo(userDir(user)).invariantSeparatorsPath
    private fun userFiles(user: String) = userDir(user).walkTopDown().filter { it != userDir(user) }
    private fun usedBytes(user: String) = userFiles(user).filter { it.isFile }.sumOf { it.length() }

    /** The search index of [user] is rebuilt on the next search. */
    private fun changed(user: String) { indexes.remove(user) }

    private fun checkQuota(user: String, extra: Long) {
        if (quota > 0 && usedBytes(user) + extra > quota) throw HttpError(507, "Недостаточно места (квота)")
    }

    private fun dropOrientations(user: String, path: String) {
        state.orientations[user]?.keys?.removeIf { within(it, path) }
    }

    // ---- Account ----

    private fun login(ex: HttpExchange) {
        val b = body(ex)
        val name = b.str("username")?.trim() ?: ""
        val pw = b.str("password") ?: ""
        val otp = b.str("otp")
        val answer = synchronized(lock) {
            val acc = state.accounts[name]
            if (acc == null || !passwordMatches(acc, pw)) throw HttpError(401, "Неверный логин или пароль")
            if (acc.pending) throw HttpError(403, "Учётная запись ожидает подтверждения администратором")
            acc.totpSecret?.let { secret ->
                if (otp.isNullOrBlank()) throw HttpError(401, "Требуется одноразовый код (2FA)")
                if (!totpMatches(secret, otp) && !useRecoveryCode(acc, otp)) throw HttpError(401, "Неверный одноразовый код")
            }
            val token = randomHex(24)
            state.tokens[token] = name
            save()
            mapOf("access_token" to token, "username" to name, "password_change_required" to acc.temporary, "is_admin" to false)
        }
        json(ex, answer)
    }

    private fun register(ex: HttpExchange) {
        val b = body(ex)
        val name = b.str("username")?.trim() ?: ""
        val pw = b.str("password") ?: ""
        if (name.isEmpty() || pw.isBlank()) throw HttpError(400, "Укажите имя пользователя и пароль")
        if (name == "." || name == ".." || name.any { it == '/' || it == '\\' || it.isISOControl() }) {
            throw HttpError(400, "Недопустимое имя пользователя")
        }
        synchronized(lock) {
            if (state.accounts.containsKey(name)) throw HttpError(409, "Пользователь уже существует")
            state.accounts[name] = Account(pending = true).also { setPassword(it, pw) }
            save()
        }
        json(ex, mapOf("status" to "pending", "detail" to "Заявка принята. Дождитесь подтверждения администратором."))
    }

    private fun changePassword(ex: HttpExchange, user: String) {
        val b = body(ex)
        val old = b.str("old_password") ?: ""
        val new = b.str("new_password") ?: ""
        synchronized(lock) {
            val acc = account(user)
            if (!passwordMatches(acc, old)) throw HttpError(400, "Неверный текущий пароль")
            if (new.length < 12) throw HttpError(400, "Новый пароль должен быть не короче 12 символов")
            setPassword(acc, new)
            acc.temporary = false
            save()
        }
        ok(ex)
    }

    // ---- Files ----

    private fun listFolder(ex: HttpExchange, user: String, path: String?) {
        val np = norm(path)
        val dir = fileOf(user, np)
        if (!dir.isDirectory) throw HttpError(404, "Папка не найдена")
        val items = (dir.listFiles() ?: emptyArray())
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }, { it.name }))
            .map { mapOf("name" to it.name, "is_dir" to it.isDirectory, "size" to (if (it.isFile) it.length() else 0L), "modified" to it.lastModified() / 1000) }
        json(ex, mapOf("path" to np, "items" to items))
    }

    private fun mkdir(ex: HttpExchange, user: String) {
        val np = norm(body(ex).str("path"))
        if (np.isEmpty()) throw HttpError(400, "Укажите имя папки")
        synchronized(lock) {
            val f = fileOf(user, np)
            if (f.exists()) throw HttpError(409, "Уже существует")
            try { Files.createDirectories(f.toPath()) } catch (e: IOException) { throw HttpError(409, "Путь занят файлом") }
            changed(user)
        }
        ok(ex)
    }

    private fun deleteToTrash(ex: HttpExchange, user: String, path: String?) {
        val np = norm(path)
        if (np.isEmpty()) throw HttpError(400, "Нельзя удалить корневую папку")
        synchronized(lock) {
            val f = fileOf(user, np)
            if (!f.exists()) throw HttpError(404, "Не найдено")
            val rec = TrashRec(randomHex(8), user, np, now(), f.isDirectory)
            val dest = trashFile(rec)
            dest.parentFile.mkdirs()
            Files.move(f.toPath(), dest.toPath())
            state.trash += rec
            dropOrientations(user, np)
            if (inUpload(np)) account(user).revision++
            changed(user)
            save()
        }
        ok(ex)
    }

    private fun upload(ex: HttpExchange, user: String, path: String?) {
        val folder = norm(path)
        val (name, tmp) = receiveFile(ex)
        try {
            val rel = join(folder, name)
            synchronized(lock) {
                val dir = fileOf(user, folder)
                val dest = fileOf(user, rel)
                if (dest.isDirectory) throw HttpError(409, "Уже есть папка «$name»")
                checkQuota(user, tmp.length() - (if (dest.isFile) dest.length() else 0L))
                if (!dir.isDirectory && !dir.mkdirs()) throw HttpError(409, "Путь занят файлом")
                Files.move(tmp.toPath(), dest.toPath(), REPLACE_EXISTING)
                changed(user)
            }
            json(ex, mapOf("status" to "ok", "path" to rel))
        } finally {
            tmp.delete()
        }
    }

    /**
     * Reads a multipart/form-data body (chunked or not) and streams the part named "file" into a
     * temp file; returns its file name and that temp file.
     */
    private fun receiveFile(ex: HttpExchange): Pair<String, File> {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("""(?i)boundary=(?:"([^"]+)"|([^;\s]+))""").find(type)
            ?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } } ?: throw HttpError(400, "Ожидается multipart/form-data")
        val bad = HttpError(400, "Неполный multipart-запрос")
        // A CRLF in front lets the first boundary be found like all the others.
        val input = SequenceInputStream(ByteArrayInputStream("\r\n".toByteArray()), BufferedInputStream(ex.requestBody, 1 shl 16))
        val delimiter = "\r\n--$boundary".toByteArray(ISO_8859_1)
        var result: Pair<String, File>? = null
        try {
            if (!copyUntil(input, delimiter, null)) throw bad
            while (true) {
                val rest = readLine(input) ?: throw bad
                if (rest.startsWith("--")) break
                var disposition = ""
                while (true) {
                    val line = readLine(input) ?: throw bad
                    if (line.isEmpty()) break
                    if (line.startsWith("content-disposition:", ignoreCase = true)) disposition = line.substringAfter(':')
                }
                val filename = headerParam(disposition, "filename*")?.let { URLDecoder.decode(it.substringAfter("''").replace("+", "%2B"), UTF_8) }
                    ?: headerParam(disposition, "filename")
                if (headerParam(disposition, "name") == "file" && filename != null && result == null) {
                    val name = safeName(filename)
                    val tmp = File.createTempFile("upload", ".part", File(dataDir, "tmp"))
                    result = name to tmp
                    if (!BufferedOutputStream(FileOutputStream(tmp)).use { copyUntil(input, delimiter, it) }) throw bad
                } else if (!copyUntil(input, delimiter, null)) throw bad
            }
        } catch (e: Exception) {
            result?.second?.delete()
            throw e
        }
        return result ?: throw HttpError(400, "В запросе нет части «file» с файлом")
    }

    /** Copies [input] to [out] up to [delimiter] (whose only CR is its first byte); false if the stream ends first. */
    private fun copyUntil(input: InputStream, delimiter: ByteArray, out: OutputStream?): Boolean {
        var j = 0
        while (true) {
            val b = input.read()
            if (b < 0) return false
            if (b.toByte() == delimiter[j]) {
                if (++j == delimiter.size) return true
                continue
            }
            if (j > 0) { out?.write(delimiter, 0, j); j = 0 }
            if (b.toByte() == delimiter[0]) j = 1 else out?.write(b)
        }
    }

    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return buf.toString(UTF_8).removeSuffix("\r")
            if (buf.size() > 16_384) throw HttpError(400, "Слишком длинный заголовок части")
            buf.write(b)
        }
    }

    private fun headerParam(header: String, key: String): String? {
        val m = Regex("""(?i)(?:^|;)\s*${Regex.escape(key)}\s*=\s*(?:"((?:[^"\\]|\\.)*)"|([^;]*))""").find(header) ?: return null
        return if (m.groups[1] != null) m.groupValues[1].replace(Regex("""\\(.)"""), "$1") else m.groupValues[2].trim()
    }

    private fun safeName(raw: String): String {
        val name = raw.replace("%22", "\"").substringAfterLast('/').substringAfterLast('\\').trim()
        if (name.isEmpty() || name == "." || name == ".." || name.any { it.isISOControl() }) throw HttpError(400, "Недопустимое имя файла")
        return name
    }

    private fun download(ex: HttpExchange, user: String, path: String?) {
        val f = fileOf(user, norm(path))
        if (!f.isFile) throw HttpError(404, "Файл не найден")
        sendFile(ex, f, "application/octet-stream", attachment(f.name))
    }

    private fun media(ex: HttpExchange, user: String) {
        val list = userFiles(user).filter { it.isFile && it.extension.lowercase() in MEDIA }
            .map { mapOf("path" to relPath(user, it), "size" to it.length(), "modified" to it.lastModified() / 1000) }.toList()
        json(ex, list)
    }

    private fun streamLink(ex: HttpExchange, user: String, path: String?) {
        val np = norm(path)
        if (!fileOf(user, np).isFile) throw HttpError(404, "Файл не найден")
        val token = synchronized(lock) {
            state.streams.entries.firstOrNull { it.value.user == user && it.value.path == np }?.key
                ?: randomHex(16).also { state.streams[it] = StreamLink(user, np); save() }
        }
        json(ex, mapOf("url" to "/stream/$token"))
    }

    private fun stream(ex: HttpExchange, token: String) {
        val link = synchronized(lock) { state.streams[token] } ?: throw HttpError(404, "Ссылка недействительна")
        val f = fileOf(link.user, link.path)
        if (!f.isFile) throw HttpError(404, "Файл не найден")
        sendFile(ex, f, mime(f.name), null)
    }

    // ---- Shares ----

    private fun shareJson(s: Share) =
        mapOf("id" to s.id, "path" to s.path, "expires_at" to s.expiresAt, "is_folder" to s.isFolder, "url" to "/s/${s.token}")

    /** Drops expired links, then gives the user's remaining ones. */
    private fun liveShares(user: String): List<Share> {
        if (state.shares.removeIf { it.expiresAt <= now() }) save()
        return state.shares.filter { it.user == user }
    }

    private fun createShare(ex: HttpExchange, user: String) {
        val b = body(ex)
        val np = norm(b.str("path"))
        val hours = b.long("expires_hours") ?: 168
        val mode = b.str("mode") ?: "browse"
        if (mode != "browse" && mode != "zip") throw HttpError(400, "Неизвестный режим ссылки")
        if (hours <= 0) throw HttpError(400, "Срок действия должен быть больше нуля")
        val f = fileOf(user, np)
        if (!f.exists()) throw HttpError(404, "Не найдено")
        if (mode == "zip" && !f.isDirectory) throw HttpError(400, "Архивом можно поделиться только папкой")
        val share = synchronized(lock) {
            Share(state.nextShareId++, user, np, now() + hours * 3600, f.isDirectory, mode, randomHex(16))
                .also { state.shares += it; save() }
        }
        json(ex, shareJson(share))
    }

    private fun revokeShare(ex: HttpExchange, user: String, id: String) {
        synchronized(lock) {
            val s = liveShares(user).find { it.id.toString() == id } ?: throw HttpError(404, "Ссылка не найдена")
            state.shares.remove(s)
            save()
        }
        ok(ex)
    }

    /** Revokes all the user's links, or those at or inside [folder]. */
    private fun revokeShares(ex: HttpExchange, user: String, folder: String?) {
        val n = synchronized(lock) {
            val gone = liveShares(user).filter { folder == null || within(it.path, folder) }
            state.shares.removeAll(gone.toSet())
            save()
            gone.size
        }
        json(ex, mapOf("ok" to true, "revoked" to n))
    }

    private fun sharePage(ex: HttpExchange) {
        val segs = ex.requestURI.rawPath.removePrefix("/s/").split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), UTF_8) }
        val token = segs.firstOrNull() ?: throw HttpError(404, "Ссылка недействительна")
        val share = synchronized(lock) {
            state.shares.find { it.token == token && it.expiresAt > now() && state.accounts.containsKey(it.user) }
        } ?: throw HttpError(404, "Ссылка недействительна")
        val rel = norm(segs.drop(1).joinToString("/"))
        val base = fileOf(share.user, share.path)
        if (!base.exists()) throw HttpError(404, "Ссылка недействительна")
        val target = if (rel.isEmpty()) base else File(base, rel)
        when {
            !base.isDirectory || share.mode == "browse" && target.isFile -> {
                if (!target.isFile) throw HttpError(404, "Не найдено")
                sendFile(ex, target, mime(target.name), attachment(target.name))
            }
            share.mode == "zip" -> if (rel.isEmpty()) sendZip(ex, base, (share.path.substringAfterLast('/').ifEmpty { "cloud" }) + ".zip")
                else throw HttpError(404, "Не найдено")
            target.isDirectory -> sendListing(ex, share, rel, target)
            else -> throw HttpError(404, "Не найдено")
        }
    }

    private fun sendListing(ex: HttpExchange, share: Share, rel: String, dir: File) {
        fun link(r: String) = "/s/${share.token}" + r.split('/').filter { it.isNotEmpty() }.joinToString("") { "/" + enc(it) }
        val title = esc(share.path.substringAfterLast('/').ifEmpty { "Общая папка" } + if (rel.isEmpty()) "" else "/$rel")
        val sb = StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><ul>\n")
        if (rel.isNotEmpty()) sb.append("<li><a href=\"${link(rel.substringBeforeLast('/', ""))}\">..</a></li>\n")
        for (f in (dir.listFiles() ?: emptyArray()).sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))) {
            val size = if (f.isFile) " (${f.length()} Б)" else ""
            sb.append("<li><a href=\"${link(join(rel, f.name))}\">${esc(f.name)}${if (f.isDirectory) "/" else ""}</a>$size</li>\n")
        }
        sb.append("</ul></body></html>\n")
        send(ex, 200, "text/html; charset=utf-8", sb.toString().toByteArray(UTF_8))
    }

    private fun sendZip(ex: HttpExchange, dir: File, name: String) {
        ex.responseHeaders.set("Content-Type", "application/zip")
        ex.responseHeaders.set("Content-Disposition", attachment(name))
        if (ex.requestMethod.equals("HEAD", true)) { ex.sendResponseHeaders(200, -1); return }
        ex.sendResponseHeaders(200, 0)
        ZipOutputStream(BufferedOutputStream(ex.responseBody, 1 shl 16)).use { zip ->
            for (f in dir.walkTopDown().filter { it != dir }) {
                val r = f.relativeTo(dir).invariantSeparatorsPath
                zip.putNextEntry(ZipEntry(if (f.isDirectory) "$r/" else r).apply { time = f.lastModified() })
                if (f.isFile) f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    // ---- Photo auto-upload ----

    private fun uploadPhoto(ex: HttpExchange, user: String, takenAt: String?) {
        val taken = takenAt?.toLongOrNull() ?: throw HttpError(400, "Укажите taken_at (Unix-время)")
        val date = try { Instant.ofEpochSecond(taken).atZone(ZoneId.systemDefault()) } catch (e: Exception) { throw HttpError(400, "Неверное taken_at") }
        val folder = "Upload/${date.year}/${MONTHS[date.monthValue - 1]}"
        val (name, tmp) = receiveFile(ex)
        try {
            val dot = name.lastIndexOf('.')
            val stem = if (dot > 0) name.substring(0, dot) else name
            val ext = if (dot > 0) name.substring(dot) else ""
            val answer = synchronized(lock) {
                // The first free "name (n).ext", unless one of the taken ones already holds these bytes.
                var n = 1
                var rel = "$folder/$name"
                while (fileOf(user, rel).exists() && !(fileOf(user, rel).isFile && sameBytes(fileOf(user, rel), tmp))) {
                    rel = "$folder/$stem (${++n})$ext"
                }
                val dest = fileOf(user, rel)
                if (dest.exists()) mapOf("status" to "exists", "path" to rel)
                else {
                    checkQuota(user, tmp.length())
                    if (!dest.parentFile.isDirectory && !dest.parentFile.mkdirs()) throw HttpError(409, "Путь занят файлом")
                    Files.move(tmp.toPath(), dest.toPath())
                    changed(user)
                    mapOf("status" to "uploaded", "path" to rel)
                }
            }
            json(ex, answer)
        } finally {
            tmp.delete()
        }
    }

    private fun sameBytes(a: File, b: File) = Files.mismatch(a.toPath(), b.toPath()) == -1L

    private fun getOrientation(ex: HttpExchange, user: String, path: String?) {
        val np = norm(path)
        if (!fileOf(user, np).isFile) throw HttpError(404, "Файл не найден")
        json(ex, mapOf("path" to np, "degrees" to synchronized(lock) { state.orientations[user]?.get(np) ?: 0 }))
    }

    private fun setOrientation(ex: HttpExchange, user: String) {
        val b = body(ex)
        val np = norm(b.str("path"))
        val d = b.long("degrees") ?: throw HttpError(400, "Укажите угол поворота")
        if (d % 90 != 0L) throw HttpError(400, "Угол поворота должен быть кратен 90°")
        if (!fileOf(user, np).isFile) throw HttpError(404, "Файл не найден")
        val degrees = ((d % 360 + 360) % 360).toInt()
        synchronized(lock) {
            state.orientations.getOrPut(user) { LinkedHashMap() }[np] = degrees
            save()
        }
        json(ex, mapOf("path" to np, "degrees" to degrees))
    }

    // ---- Two-factor ----

    private fun totpMatches(secret: String, code: String): Boolean {
        val c = code.filter { !it.isWhitespace() }
        if (c.length != 6 || !c.all { it.isDigit() }) return false
        val t = now()
        return (-1..1).any { totp(secret, t + it * 30L) == c }
    }

    /** True (and the code is used up) when [code] is one of the account's unused recovery codes. */
    private fun useRecoveryCode(acc: Account, code: String) =
        acc.recoveryCodes.remove(code.lowercase().filter { it.isLetterOrDigit() })

    private fun newRecoveryCodes(): MutableList<String> {
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        return MutableList(10) { String(CharArray(10) { alphabet[random.nextInt(alphabet.length)] }) }
    }

    private fun twoFactorSetup(ex: HttpExchange, user: String) {
        val secret = synchronized(lock) {
            val acc = account(user)
            if (acc.totpSecret != null) throw HttpError(409, "Двухфакторная защита уже включена")
            base32(ByteArray(20).also { random.nextBytes(it) }).also { acc.pendingSecret = it; save() }
        }
        val label = enc("Cloud:$user").replace("%3A", ":")
        json(ex, mapOf("secret" to secret,
            "otpauth_url" to "otpauth://totp/$label?secret=$secret&issuer=Cloud&algorithm=SHA1&digits=6&period=30"))
    }

    private fun twoFactorEnable(ex: HttpExchange, user: String) {
        val code = body(ex).str("code") ?: ""
        val codes = synchronized(lock) {
            val acc = account(user)
            val pending = acc.pendingSecret ?: throw HttpError(400, "Сначала начните настройку")
            if (!totpMatches(pending, code)) throw HttpError(400, "Неверный код")
            acc.totpSecret = pending
            acc.pendingSecret = null
            acc.recoveryCodes = newRecoveryCodes()
            save()
            acc.recoveryCodes.toList()
        }
        json(ex, mapOf("recovery_codes" to codes))
    }

    /** The checks of disable and recovery-codes: the password, then a TOTP or an unused recovery code. */
    private fun checkPasswordAndCode(acc: Account, b: JsonObject) {
        if (!passwordMatches(acc, b.str("password") ?: "")) throw HttpError(403, "Неверный пароль")
        val secret = acc.totpSecret ?: throw HttpError(400, "Двухфакторная защита не включена")
        val code = b.str("code") ?: ""
        if (!totpMatches(secret, code) && !useRecoveryCode(acc, code)) throw HttpError(400, "Неверный код")
    }

    private fun twoFactorDisable(ex: HttpExchange, user: String) {
        val b = body(ex)
        synchronized(lock) {
            val acc = account(user)
            checkPasswordAndCode(acc, b)
            acc.totpSecret = null
            acc.pendingSecret = null
            acc.recoveryCodes = ArrayList()
            save()
        }
        ok(ex)
    }

    private fun twoFactorRegenerate(ex: HttpExchange, user: String) {
        val b = body(ex)
        val codes = synchronized(lock) {
            val acc = account(user)
            checkPasswordAndCode(acc, b)
            acc.recoveryCodes = newRecoveryCodes()
            save()
            acc.recoveryCodes.toList()
        }
        json(ex, mapOf("recovery_codes" to codes))
    }

    // ---- Recovery ----

    /** The newest trash record of [user] with original path [path]. */
    private fun newestTrash(user: String, path: String) =
        state.trash.filter { it.user == user && it.path == path }.asReversed().maxByOrNull { it.deletedAt }

    /** Deletes trash records and their files for good; purging anything from Upload bumps the sync revision. */
    private fun purge(user: String, recs: List<TrashRec>) {
        if (recs.isEmpty()) return
        recs.forEach { trashFile(it).deleteRecursively() }
        state.trash.removeAll(recs.toSet())
        if (recs.any { inUpload(it.path) }) account(user).revision++
        save()
    }

    private fun listTrash(ex: HttpExchange, user: String) {
        val list = synchronized(lock) {
            val t = now()
            purge(user, state.trash.filter { it.user == user && t - it.deletedAt > TRASH_DAYS * DAY })
            state.trash.filter { it.user == user }.asReversed().sortedByDescending { it.deletedAt }.map {
                mapOf("id" to it.id, "path" to it.path, "deleted_at" to it.deletedAt, "is_dir" to it.isDir,
                    "days_left" to TRASH_DAYS - ((t - it.deletedAt) / DAY).toInt())
            }
        }
        json(ex, list)
    }

    private fun restore(ex: HttpExchange, user: String, path: String?, mode: String?) {
        if (mode != "to_root" && mode != "overwrite") throw HttpError(400, "Неизвестный режим восстановления")
        val np = norm(path)
        val target = synchronized(lock) {
            val rec = newestTrash(user, np) ?: throw HttpError(404, "Нет в корзине")
            val src = trashFile(rec)
            if (!src.exists()) { state.trash.remove(rec); save(); throw HttpError(404, "Нет в корзине") }
            val target = if (mode == "to_root") np.substringAfterLast('/') else np
            val dest = fileOf(user, target)
            if (mode == "to_root" && dest.exists()) throw HttpError(409, "В корне уже есть «$target»")
            if (dest.exists()) { dest.deleteRecursively(); dropOrientations(user, target) }
            val parent = dest.parentFile
            if (!parent.isDirectory && !parent.mkdirs()) throw HttpError(409, "Не удалось создать папку для «$target»")
            Files.move(src.toPath(), dest.toPath())
            state.trash.remove(rec)
            changed(user)
            save()
            target
        }
        json(ex, mapOf("status" to "ok", "path" to target))
    }

    private fun purgeTrash(ex: HttpExchange, user: String, path: String?) {
        val n = synchronized(lock) {
            val recs = if (path == null) state.trash.filter { it.user == user }
            else listOf(newestTrash(user, norm(path)) ?: throw HttpError(404, "Нет в корзине"))
            purge(user, recs)
            recs.size
        }
        json(ex, mapOf("status" to "ok", "purged" to n))
    }

    private fun search(ex: HttpExchange, user: String, q: String?) {
        val term = q?.trim() ?: ""
        if (term.isEmpty()) throw HttpError(400, "Пустой поисковый запрос")
        val index = synchronized(lock) {
            val cur = indexes[user]
            if (cur != null && System.currentTimeMillis() - cur.builtAtMs <= INDEX_MAX_AGE_MS) cur
            else SearchIndex(System.currentTimeMillis(), userFiles(user).map {
                IndexEntry(relPath(user, it), it.name, it.isDirectory, if (it.isFile) it.length() else 0L)
            }.toList()).also { indexes[user] = it }
        }
        val hits = index.entries.filter { it.name.contains(term, ignoreCase = true) }.sortedBy { it.path }.map { e ->
            val f = fileOf(user, e.path)
            val stale = if (e.isDir) !f.isDirectory else !f.isFile || f.length() != e.size
            mapOf("path" to e.path, "is_dir" to e.isDir, "size" to e.size, "stale" to stale)
        }
        json(ex, hits)
    }

    private fun disk(ex: HttpExchange) {
        val store = Files.getFileStore(dataDir.toPath())
        val usable = store.usableSpace
        val total = store.totalSpace
        json(ex, mapOf("free" to usable, "free_percent" to if (total > 0) (100 * usable / total).toInt() else 0))
    }
}

// ---- Helpers ----

private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

private fun enc(s: String) = URLEncoder.encode(s, UTF_8).replace("+", "%20")

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun mime(name: String): String {
    val ext = name.substringAfterLast('.', "").lowercase()
    return MIME[ext] ?: TEXT_MIME[ext] ?: "application/octet-stream"
}

/** Content-Disposition for a download: an ASCII fallback name plus the exact UTF-8 one. */
private fun attachment(name: String): String {
    val ascii = name.map { if (it.code in 32..126 && it != '"' && it != '\\') it else '_' }.joinToString("")
    return "attachment; filename=\"$ascii\"; filename*=UTF-8''${enc(name)}"
}

private fun base32(bytes: ByteArray): String {
    val sb = StringBuilder()
    var buf = 0
    var bits = 0
    for (b in bytes) {
        buf = ((buf shl 8) or (b.toInt() and 0xff)) and 0xffff
        bits += 8
        while (bits >= 5) { sb.append(B32[(buf shr (bits - 5)) and 31]); bits -= 5 }
    }
    if (bits > 0) sb.append(B32[(buf shl (5 - bits)) and 31])
    return sb.toString()
}

private fun base32Decode(s: String): ByteArray {
    val out = ByteArrayOutputStream()
    var buf = 0
    var bits = 0
    for (c in s.uppercase()) {
        if (c == '=' || c == '-' || c.isWhitespace()) continue
        val v = B32.indexOf(c)
        require(v >= 0) { "not base32: $c" }
        buf = ((buf shl 5) or v) and 0xffff
        bits += 5
        if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
    }
    return out.toByteArray()
}

private fun usage(problem: String): Nothing {
    System.err.println(problem)
    System.err.println("usage: --data DIR [--port N] [--host H] [--quota BYTES] [--user name:pw]... [--temp-user name:pw]...")
    exitProcess(2)
}

fun main(args: Array<String>) {
    var port = 8080
    var data: String? = null
    var quota = 0L
    var host = "127.0.0.1"
    val users = mutableListOf<Triple<String, String, Boolean>>()
    var i = 0
    fun value(): String = args.getOrNull(i + 1)?.also { i++ } ?: usage("${args[i]} needs a value")
    while (i < args.size) {
        when (val a = args[i]) {
            "--port" -> port = value().toIntOrNull() ?: usage("--port needs a number")
            "--data" -> data = value()
            "--quota" -> quota = value().toLongOrNull() ?: usage("--quota needs a number of bytes")
            "--host" -> host = value()
            "--user", "--temp-user" -> {
                val v = value()
                if (':' !in v) usage("$a needs name:password")
                users += Triple(v.substringBefore(':'), v.substringAfter(':'), a == "--temp-user")
            }
            else -> usage("unknown option $a")
        }
        i++
    }
    val server = StubServer(File(data ?: usage("--data DIR is required")), port, quota, host)
    users.forEach { (name, pw, temp) -> server.addUser(name, pw, temp) }
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stand-in cloud server on http://$host:${server.port}")
    System.out.flush()
    Thread.currentThread().join()
}
