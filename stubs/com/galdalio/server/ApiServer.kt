// Stand-in for the app's API server, which can't be had, and for the crash-log store behind the
// OSS SDK (a cloud server). A small HTTP server on 127.0.0.1 that keeps accounts keyed by login
// token and computes every answer from its state. Tests and the start command run it in-process;
// the app reaches it through the MMKV setting `current_host`.
package com.galdalio.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Routes (the token comes in the `token` header; ids in a JSON body `{"id": n}`):
 * POST /api/heartbeat, GET /api/user/check, GET /api/subscription, GET /sub/<key> (YAML),
 * GET /api/expenses?page=n, POST /api/order/report, POST /api/sign, GET /api/notice,
 * GET /api/activity, GET /api/node/show, GET /api/log/params, POST /api/connection/start,
 * POST /api/connection/status, POST /api/connection/stop, GET /api/hosts,
 * POST /api/hosts/record (`{"hosts": [...]}`), PUT /galdalio/<key> (the OSS PutObject).
 */
class ApiServer {

    class ExpenseRecord(val id: Int) {
        /**
         * null until the order is reported.
         */
        @Volatile
        var reportFlag: Boolean? = null
    }

    class Node(val name: String, val type: String, val server: String, val port: Int)

    class Connection(val id: Int, val token: String) {
        @Volatile
        var open = true

        @Volatile
        var pings = 0
    }

    private class Account(val token: String, val username: String) {
        var expiry = 0L
        val records = ArrayList<ExpenseRecord>()
        var signDay: LocalDate? = null
        var giftMinutes = 0
        var heartbeats = 0
        val hosts = ArrayList<String>()
        val subKey: String = UUID.randomUUID().toString().replace("-", "")
        var nodes = listOf(
            Node("Hong Kong 01", "ss", "hk01.nodes.example", 8388),
            Node("Japan 01", "ss", "jp01.nodes.example", 8389),
            Node("United States 01", "ss", "us01.nodes.example", 8390)
        )
    }

    private class Credentials(val accessKeyId: String, val accessKeySecret: String, val securityToken: String)

    private val gson = Gson()
    private val accounts = HashMap<String, Account>()
    private val connectionsById = HashMap<Int, Connection>()
    private val credentials = HashMap<String, Credentials>()
    private val storedObjects = HashMap<String, ByteArray>()
    private var nextConnectionId = 1
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @get:Synchronized
    var port = 0
        private set

    val url: String
        get() = "http://127.0.0.1:$port/"

    @get:Synchronized @set:Synchronized
    var notice: String = "Welcome. A new version is ready to download."

    /**
     * The minutes that a day's first sign-in gives.
     */
    @get:Synchronized @set:Synchronized
    var signGiftMinutes: Int = 30

    /**
     * null: the download URL is `<url>download`.
     */
    @get:Synchronized @set:Synchronized
    var downloadUrl: String? = null

    /**
     * null: the activity list is empty.
     */
    @get:Synchronized @set:Synchronized
    var activityContent: String? = "Top up this week and get 7 extra days."

    /**
     * null: the redirect link is `<url>activity`.
     */
    @get:Synchronized @set:Synchronized
    var activityLink: String? = null

    @get:Synchronized @set:Synchronized
    var countryFlag = false

    /**
     * The host list this server offers. Empty: only its own url.
     */
    @get:Synchronized @set:Synchronized
    var hostList: List<String> = emptyList()

    /**
     * Objects the OSS PutObject stored, by key (a copy).
     */
    val objects: Map<String, ByteArray>
        @Synchronized get() = HashMap(storedObjects)

    fun start(port: Int = 0): ApiServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "api-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, mapOf("code" to 500, "msg" to e.toString()))
            } finally {
                exchange.close()
            }
        }
        http.start()
        synchronized(this) {
            server = http
            executor = pool
            this.port = http.address.port
        }
        return this
    }

    /**
     * Stops answering: the port is closed.
     */
    fun stop() {
        val http: HttpServer?
        val pool: ExecutorService?
        synchronized(this) {
            http = server
            pool = executor
            server = null
            executor = null
        }
        http?.stop(0)
        pool?.shutdownNow()
    }

    /**
     * The account the login screen leaves: unpaid (expiry 0), no expense records.
     */
    @Synchronized
    fun createAccount(token: String, username: String) {
        accounts[token] = Account(token, username)
    }

    @Synchronized
    fun setExpiry(token: String, millis: Long) {
        account(token).expiry = millis
    }

    @Synchronized
    fun setNodes(token: String, nodes: List<Node>) {
        account(token).nodes = nodes
    }

    @Synchronized
    fun expiry(token: String): Long = account(token).expiry

    @Synchronized
    fun addExpenseRecord(token: String, id: Int) {
        account(token).records.add(ExpenseRecord(id))
    }

    @Synchronized
    fun expenseRecords(token: String): List<ExpenseRecord> = ArrayList(account(token).records)

    /**
     * Minutes granted by daily sign-ins so far.
     */
    @Synchronized
    fun giftMinutes(token: String): Int = account(token).giftMinutes

    @Synchronized
    fun heartbeats(token: String): Int = account(token).heartbeats

    /**
     * Hosts the app sent with POST /api/hosts/record, as sent.
     */
    @Synchronized
    fun recordedHosts(token: String): List<String> = ArrayList(account(token).hosts)

    @Synchronized
    fun connection(id: Int): Connection? = connectionsById[id]

    /**
     * The URL of the account's YAML node list.
     */
    @Synchronized
    fun subscriptionUrl(token: String): String = "${url}sub/${account(token).subKey}"

    private fun account(token: String): Account =
        accounts[token] ?: throw IllegalArgumentException("no account for token $token")

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        if (method == "PUT" && path.startsWith("/galdalio/")) {
            putObject(exchange, path.removePrefix("/galdalio/"))
            return
        }
        if (method == "GET" && path.startsWith("/sub/")) {
            val yaml = synchronized(this) {
                accounts.values.firstOrNull { it.subKey == path.removePrefix("/sub/") }?.let { subscriptionYaml(it) }
            }
            if (yaml == null) {
                reply(exchange, 404, mapOf("code" to 404, "msg" to "no such subscription"))
            } else {
                send(exchange, 200, "text/yaml; charset=utf-8", yaml.toByteArray())
            }
            return
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java) ?: JsonObject()
        val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port") + "/"
        val query = exchange.requestURI.query.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val token = exchange.requestHeaders.getFirst("token")
        val answer: Pair<Int, Any> = synchronized(this) {
            val account = token?.let { accounts[it] }
            when ("$method $path") {
                "GET /api/hosts" -> 200 to mapOf("code" to 200, "data" to hostList.ifEmpty { listOf(url) })
                "POST /api/heartbeat" -> 200 to heartbeat(account)
                "GET /api/user/check" -> 200 to checkLogin(account)
                "GET /api/subscription" -> 200 to subscription(account, base)
                "GET /api/expenses" -> 200 to expenses(account, query["page"]?.toIntOrNull() ?: 1)
                "POST /api/order/report" -> 200 to report(account, json.intOrNull("id"))
                "POST /api/sign" -> 200 to sign(account)
                "GET /api/notice" -> 200 to notice(account, base)
                "GET /api/activity" -> 200 to activity(account, base)
                "GET /api/node/show" -> 200 to showNode(account)
                "GET /api/log/params" -> 200 to uploadParams(account)
                "POST /api/connection/start" -> 200 to connectionStart(account)
                "POST /api/connection/status" -> connectionUpdate(account, json.intOrNull("id"), false)
                "POST /api/connection/stop" -> connectionUpdate(account, json.intOrNull("id"), true)
                "POST /api/hosts/record" -> 200 to recordHosts(account, json)
                else -> 404 to mapOf("code" to 404, "msg" to "no route $method $path")
            }
        }
        reply(exchange, answer.first, answer.second)
    }

    private fun unknownToken(): Map<String, Any> = mapOf("code" to -2, "msg" to "unknown token")

    private fun heartbeat(account: Account?): Any {
        account ?: return unknownToken()
        account.heartbeats++
        return mapOf("code" to 0)
    }

    private fun checkLogin(account: Account?): Any {
        account ?: return unknownToken()
        val data = mapOf("vpnExpireTime" to account.expiry, "expired" to (account.expiry <= System.currentTimeMillis()))
        return mapOf("code" to 0, "data" to data)
    }

    private fun subscription(account: Account?, base: String): Any {
        account ?: return mapOf("code" to "-2", "msg" to "unknown token", "data" to "")
        return mapOf("code" to "1000", "msg" to "ok", "data" to "${base}sub/${account.subKey}")
    }

    private fun subscriptionYaml(account: Account): String {
        val sb = StringBuilder("mixed-port: 7890\nmode: rule\nproxies:\n")
        for (node in account.nodes) {
            sb.append("  - {name: ${quote(node.name)}, type: ${node.type}, server: ${node.server}, ")
                .append("port: ${node.port}, cipher: aes-128-gcm, password: ${quote(account.subKey)}}\n")
        }
        sb.append("proxy-groups:\n  - name: Proxy\n    type: select\n    proxies:\n")
        for (node in account.nodes) {
            sb.append("      - ${quote(node.name)}\n")
        }
        sb.append("rules:\n  - MATCH,Proxy\n")
        return sb.toString()
    }

    private fun quote(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun expenses(account: Account?, page: Int): Any {
        account ?: return mapOf("code" to "-2", "msg" to "unknown token")
        val pageSize = 10
        val from = ((page.coerceAtLeast(1) - 1) * pageSize).coerceAtMost(account.records.size)
        val to = (from + pageSize).coerceAtMost(account.records.size)
        val list = account.records.subList(from, to).map { mapOf("id" to it.id, "reportFlag" to it.reportFlag) }
        val data = mapOf("expensesRecords" to list, "page" to page, "total" to account.records.size)
        return mapOf("code" to "1000", "data" to data)
    }

    private fun report(account: Account?, id: Int?): Any {
        account ?: return unknownToken()
        val record = account.records.firstOrNull { it.id == id }
            ?: return mapOf("code" to 404, "msg" to "no order $id")
        record.reportFlag = true
        return mapOf("code" to 200)
    }

    private fun sign(account: Account?): Any {
        account ?: return mapOf("code" to "-2", "message" to "unknown token")
        val today = LocalDate.now()
        if (account.signDay == today) {
            return mapOf("code" to "1001", "message" to "Already signed in today")
        }
        val gift = signGiftMinutes
        account.signDay = today
        account.giftMinutes += gift
        return mapOf("code" to "1000", "message" to "ok", "data" to mapOf("signGiftmins" to gift))
    }

    private fun notice(account: Account?, base: String): Any {
        account ?: return unknownToken()
        return mapOf("code" to 1000, "data" to mapOf("notice" to notice, "downloadUrl" to (downloadUrl ?: "${base}download")))
    }

    private fun activity(account: Account?, base: String): Any {
        account ?: return unknownToken()
        val list = activityContent?.let { listOf(mapOf("content" to it, "redirectLink" to (activityLink ?: "${base}activity"))) }
            ?: emptyList()
        return mapOf("code" to 200, "data" to mapOf("data" to mapOf("list" to list)))
    }

    private fun showNode(account: Account?): Any {
        account ?: return unknownToken()
        return mapOf("code" to 200, "data" to mapOf("countryFlag" to countryFlag))
    }

    private fun uploadParams(account: Account?): Any {
        account ?: return unknownToken()
        val c = Credentials("STS." + random(), random(), random())
        // The issued credentials are kept forever and stay valid past the expiration sent with
        // them, unlike STS credentials, which OSS refuses once they expire.
        credentials[c.accessKeyId] = c
        val data = mapOf(
            "accessKeyId" to c.accessKeyId,
            "accessKeySecret" to c.accessKeySecret,
            "securityToken" to c.securityToken,
            "expiration" to Instant.now().plusSeconds(3600).toString()
        )
        return mapOf("code" to 1000, "data" to mapOf("credentials" to data))
    }

    private fun random(): String = UUID.randomUUID().toString().replace("-", "")

    private fun connectionStart(account: Account?): Any {
        account ?: return unknownToken()
        val connection = Connection(nextConnectionId++, account.token)
        connectionsById[connection.id] = connection
        return mapOf("code" to 200, "data" to mapOf("id" to connection.id))
    }

    /**
     * A status ping or a stop for an open connection of this account; any other id answers 404.
     */
    private fun connectionUpdate(account: Account?, id: Int?, stop: Boolean): Pair<Int, Any> {
        account ?: return 200 to unknownToken()
        val connection = connectionsById[id]
        if (connection == null || connection.token != account.token || !connection.open) {
            return 404 to mapOf("code" to 404, "msg" to "no open connection $id")
        }
        if (stop) {
            connection.open = false
        } else {
            connection.pings++
        }
        return 200 to mapOf("code" to 200, "msg" to "ok")
    }

    private fun recordHosts(account: Account?, json: JsonObject): Any {
        account ?: return unknownToken()
        val hosts = json.getAsJsonArray("hosts") ?: return mapOf("code" to 400, "msg" to "no hosts")
        hosts.forEach { account.hosts.add(it.asString) }
        return mapOf("code" to 200, "msg" to "ok")
    }

    /**
     * The OSS PutObject: the temporary credentials must have been issued by /api/log/params.
     */
    private fun putObject(exchange: HttpExchange, key: String) {
        val bytes = exchange.requestBody.readBytes()
        // Only the key id before the colon is read, and the signature after it is never checked,
        // unlike OSS, which refuses a PutObject whose signature does not match.
        val keyId = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("OSS ")?.substringBefore(":")
        val securityToken = exchange.requestHeaders.getFirst("x-oss-security-token")
        val requestId = random().uppercase().take(24)
        exchange.responseHeaders.add("x-oss-request-id", requestId)
        val allowed = synchronized(this) {
            val c = keyId?.let { credentials[it] }
            if (c != null && c.securityToken == securityToken) {
                storedObjects[key] = bytes
                true
            } else {
                false
            }
        }
        if (!allowed) {
            val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code>" +
                "<Message>Unknown access key or security token.</Message><RequestId>$requestId</RequestId>" +
                "<HostId>127.0.0.1</HostId></Error>"
            send(exchange, 403, "application/xml", xml.toByteArray())
            return
        }
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
        exchange.responseHeaders.add("ETag", "\"$md5\"")
        send(exchange, 200, null, ByteArray(0))
    }

    private fun JsonObject.intOrNull(name: String): Int? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asInt

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String?, bytes: ByteArray) {
        if (contentType != null) {
            exchange.responseHeaders.set("Content-Type", contentType)
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) {
            exchange.responseBody.write(bytes)
        }
    }
}
