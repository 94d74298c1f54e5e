// Stand-in for the company's server (www.company-app.example), which can't be had here: a small
// working replacement of the API that the app calls, served over HTTPS on 127.0.0.1:443 with the
// certificate that build/android.sh makes. Its contract is what the app sends and reads:
//   start.php       ?number=&ver=&model=      registers the device: {"number": a new member number}
//   setToken.php    app_number, token         keeps the token of a known member: {"code": 0}
//   getWeather.php  app_number, municipalities {"code": 0, "image": the region's weather image}
//   weather/<r>.png                           the weather image it makes for region r
//   employee.php    app_number, now_employee  records the employee id: {"code": 0, "employee": "1"}
//   share.php       app_number                {"code": 0, "image": a data: PNG, "text": …}
// Anything it can't answer gets {"code": 1, "reason": why}. Members and tokens are kept while it runs.
// While unavailable is set, each API call gets 503 with an empty body, as an overloaded server answers.
package companyserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CompanyServer {
    const val HOST = "https://www.company-app.example"

    /** Regions with a weather image, and its colour. */
    private val regions = mapOf("default" to Color(0x3366CC), "13" to Color(0xCC6633), "27" to Color(0x33AA55))

    private val nextNumber = AtomicInteger(100001)
    private val members = ConcurrentHashMap<String, String>()
    val tokens = ConcurrentHashMap<String, String>()
    val employees = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null

    @Volatile
    @JvmStatic
    var unavailable = false

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        val trustStore = File(System.getProperty("javax.net.ssl.trustStore"))
        FileInputStream(trustStore.resolveSibling("server.p12")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/view/api/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Registers a new device and returns its member number. */
    @JvmStatic
    fun register(): String = nextNumber.getAndIncrement().toString().also { members[it] = it }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/view/api/")
        if (unavailable) return send(exchange, 503, "text/plain", ByteArray(0))
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).removePrefix("?").split("&")
            .filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val number = form["app_number"] ?: ""
        if (path.startsWith("weather/") && path.endsWith(".png")) {
            val color = regions[path.removePrefix("weather/").removeSuffix(".png")]
                ?: return send(exchange, 404, "text/plain", "no such region".toByteArray())
            return send(exchange, 200, "image/png", png(color))
        }
        val answer = when (path) {
            "start.php" -> {
                val given = form["number"] ?: ""
                mapOf("number" to if (members.containsKey(given)) given else register())
            }
            else -> if (!members.containsKey(number)) error("会員番号が登録されていません。") else when (path) {
                "setToken.php" -> form["token"]?.takeIf { it.isNotEmpty() }
                    ?.let { tokens[number] = it; mapOf("code" to 0) } ?: error("トークンがありません。")
                "getWeather.php" -> {
                    val region = form["municipalities"] ?: ""
                    if (regions.containsKey(region)) mapOf("code" to 0, "image" to "$HOST/view/api/weather/$region.png")
                    else error("地域「$region」の天気図はありません。")
                }
                "employee.php" -> form["now_employee"]?.takeIf { it.isNotEmpty() }
                    ?.let { employees[number] = it; mapOf("code" to 0, "employee" to "1", "reason" to "社員番号 $it を登録しました。") }
                    ?: error("社員番号がありません。")
                "share.php" -> mapOf("code" to 0,
                    "image" to "data:image/png;base64," + Base64.getEncoder().encodeToString(png(Color(0xCC3366))),
                    "text" to "会員番号 $number さんからのおすすめです。")
                else -> return send(exchange, 404, "text/plain", "not found".toByteArray())
            }
        }
        send(exchange, 200, "application/json; charset=UTF-8", json(answer).toByteArray())
    }

    private fun error(reason: String) = mapOf("code" to 1, "reason" to reason)

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun json(map: Map<String, Any>) = map.entries.joinToString(",", "{", "}") { (key, value) ->
        "\"$key\":" + if (value is Number) value.toString() else "\"" + value.toString()
            .replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    /** A small image of one colour. */
    private fun png(color: Color): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 48); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
