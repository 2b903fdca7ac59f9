// STAND-IN: not the real account service. A small HTTP server (JDK HttpServer on 127.0.0.1, port 0)
// that answers the calls of com.tallavik.android.core.cop for tests and the README example: the COP
// XML calls (sign-up, profile, verification, two-factor) and the OAuth token calls. Every id, token,
// transaction and one-time code is derived from what was sent; bad input gets an error reply.
package com.tallavik.android.core

import com.sun.net.httpserver.HttpServer
import com.tallavik.android.core.cop.RegisterRequest
import com.tallavik.android.core.cop.TokenRefreshRequest
import org.jdom2.Element
import org.jdom2.input.SAXBuilder
import org.jdom2.output.XMLOutputter
import org.json.JSONObject
import java.io.StringReader
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Starts a loopback HttpServer in the constructor, so url can be used right away, and close stops
 * it; one root handler passes each request's path, raw query and body to answer and turns a thrown
 * exception into a 500 plain-text reply. The /token and /revoke paths read URL-encoded form fields
 * and reply in JSON. Every other path parses the body as a COP XML document and treats the sender
 * as signed in when the User's Token equals tokenFor of its ID, except the third-party code path,
 * which reads the code from the URL. Replies are a COP root with Status, an optional Message and
 * payload elements; error status 4114 is sent as HTTP 401 and other errors as 400. State kept
 * between calls has three parts: a counter that numbers transaction ids as tx-{user}-{n}, a
 * per-user record of the last one-time-code request that makes /7/totp/get refuse a second request
 * within 60 seconds, and a set of revoked refresh tokens that valid rejects afterwards.
 */
class AccountStandIn : AutoCloseable {
    private class Reply(val http: Int, val type: String, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var sequence = 0
    private val lastOtp = HashMap<String, Pair<String, Long>>() // user id -> last transaction, time
    private val revoked = HashSet<String>()

    /** Base URL of both the account service and the token service. */
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val reply = try {
                answer(ex.requestURI.path, ex.requestURI.rawQuery ?: "", ex.requestBody.readBytes().decodeToString())
            } catch (e: Exception) {
                Reply(500, "text/plain", e.toString())
            }
            val bytes = reply.body.toByteArray()
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.http, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(path: String, query: String, body: String): Reply {
        if (path == "/token") return refresh(form(body))
        if (path == "/revoke") return revoke(form(query))
        if (path.startsWith("/razerapi/")) { // /razerapi/{party}/thirdpartycode/{code}.xml
            val parts = path.split("/")
            val code = parts[4].removeSuffix(".xml")
            if (code.isEmpty() || code == "null") return error(4001, "No authorization code")
            return ok(user(idFor(parts[2] + ":" + code), withToken = true))
        }
        val cop = SAXBuilder().build(StringReader(body)).rootElement
        val user = cop.getChild("User")
        val opts = cop.getChild("auth-opts")
        val authed = user?.getChildText("ID")?.takeIf { user.getChildText("Token") == tokenFor(it) }
        return when (path) {
            "/7/user/put", "/5/user/put" -> {
                val login = listOf("email", "phone").mapNotNull { user.getChildText(it) }.firstOrNull { it.isNotEmpty() }
                    ?: return error(4001, "email or phone required")
                if (user.getChild("ID") != null && authed == null) return error(4114, "Invalid token")
                val id = authed ?: idFor(login)
                ok(echo(user, id).addContent(text("Token", tokenFor(id))).addContent(text("registration-key", keyFor(login))))
            }
            "/1/user/put" -> {
                val pw = user.getChildText("Password1")
                if (pw.isNullOrEmpty() || pw != user.getChildText("Password2")) return error(4001, "Passwords differ")
                ok(echo(user, user.getChildText("ID") ?: ""))
            }
            "/5/loginverification/put" -> {
                val login = listOf("email", "phone").mapNotNull { user.getChildText(it) }.firstOrNull()
                    ?: return error(4001, "email or phone required")
                val key = user.getChildText("registration-key")
                when {
                    key != null && key != keyFor(login) -> error(4001, "Unknown registration key")
                    key == null && authed == null -> error(4114, "Invalid token")
                    else -> ok(echo(user, authed ?: idFor(login)))
                }
            }
            "/7/recovery/get" -> {
                val recovery = cop.getChild("recovery")
                if (recovery.getChildText("email")?.contains("@") != true) return error(4001, "No e-mail")
                ok(recovery.clone())
            }
            "/7/token/get" -> signIn(opts.getChild("transaction") ?: opts.getChild("authenticator"))
            "/7/totp/get" -> {
                if (user == null) { // resend: a new transaction for the same user
                    val tx = opts.getChild("transaction")
                    val owner = ownerOf(tx.getChildText("id")) ?: return error(4001, "Unknown transaction")
                    return ok(transaction(newTransaction(owner), tx.getChildText("purpose")))
                }
                val id = authed ?: return error(4114, "Invalid token")
                val last = lastOtp[id]
                val wait = last?.let { 60 - (System.currentTimeMillis() - it.second) / 1000 } ?: 0
                if (last != null && wait > 0) return error(4320, "OTP limit exceeded",
                    Element("auth-opts").addContent(Element("transaction")
                        .addContent(text("remaining_secs", wait.toString()))
                        .addContent(text("last_transaction_id", last.first))))
                val tx = newTransaction(id)
                lastOtp[id] = tx to System.currentTimeMillis()
                ok(transaction(tx, opts.getChild("transaction").getChildText("purpose")))
            }
            else -> {
                val id = authed ?: return error(4114, "Invalid token")
                when (path) {
                    "/1/user/post", "/7/user/post" -> ok(echo(user, id))
                    "/7/tfamethod/get" -> ok(Element("auth-opts").addContent(Element("tfa-methods")
                        .addContent(Element("method").addContent(text("type", "authenticator")).addContent(text("auth_id", "a-$id")))
                        .addContent(Element("method").addContent(text("type", "email")))))
                    "/7/totp/post" -> {
                        val app = opts.getChild("authenticator")
                        val tx = opts.getChild("transaction")?.getChildText("id")
                        val good = if (app != null) app.getChildText("token") == codeFor(id)
                            else ownerOf(tx) == id && opts.getChild("transaction").getChildText("totp") == codeFor(tx!!)
                        if (good) ok(user(id).addContent(text("OTPToken", otpTokenFor(id)))) else error(4512, "Invalid code")
                    }
                    "/7/securitycode/put" -> {
                        if (user.getChildText("OTPToken") != otpTokenFor(id)) return error(4599, "Invalid OTPToken")
                        ok(Element("recovery").addContent(Element("codes").addContent((1..5).map {
                            Element("code").addContent(text("value", hash("backup:$id:$it").take(8)))
                        })))
                    }
                    "/7/authmachine/delete" -> ok(opts.clone())
                    else -> Reply(404, "text/plain", "No such call: $path")
                }
            }
        }
    }

    /** Sign-in with a one-time code: for a transaction (SMS/e-mail) or the user's authenticator. */
    private fun signIn(opt: Element): Reply {
        val tx = opt.getChildText("id")
        val id = if (!tx.isNullOrEmpty()) ownerOf(tx) else opt.getChildText("auth_id")?.removePrefix("a-")
        if (id.isNullOrEmpty()) return error(4001, "Unknown transaction or authenticator")
        val code = opt.getChildText("code") ?: opt.getChildText("totp") ?: opt.getChildText("token")
        if (code != codeFor(if (!tx.isNullOrEmpty()) tx else id)) return error(4512, "Invalid code")
        return ok(user(id, withToken = true))
    }

    private fun refresh(form: Map<String, String>): Reply {
        val rt = form["refresh_token"] ?: ""
        if (form["grant_type"] != "refresh_token" || !valid(rt))
            return Reply(400, "application/json", JSONObject().put("error", "invalid_grant").toString())
        return Reply(200, "application/json", JSONObject().put("access_token", "at-" + hash(rt + form["client_id"]).take(16))
            .put("refresh_token", rt).put("token_type", "Bearer").put("scope", form["scope"]).put("expires_in", 3600).toString())
    }

    private fun revoke(form: Map<String, String>): Reply {
        val rt = form["refresh_token"] ?: ""
        if (!valid(rt)) return Reply(400, "application/json", JSONObject().put("error", "invalid_token").toString())
        revoked += rt
        return Reply(200, "application/json", JSONObject().put("revoked", true).toString())
    }

    private fun valid(rt: String) = rt !in revoked && rt == refreshTokenFor(rt.substringAfter("rt-").substringBeforeLast("."))

    private fun form(s: String) = s.split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun newTransaction(id: String) = "tx-$id-${++sequence}"

    private fun ownerOf(tx: String?) = tx?.takeIf { it.startsWith("tx-") }?.substringAfter("tx-")?.substringBeforeLast("-")

    private fun transaction(tx: String, purpose: String?) = Element("auth-opts")
        .addContent(Element("transaction").addContent(text("id", tx)).addContent(text("purpose", purpose)))

    /** The user as stored: what was sent, less the secrets, under the given id. */
    private fun echo(sent: Element, id: String) = user(id).addContent(sent.children
        .filter { it.name !in setOf("ID", "Token", "password", "new-password", "Password1", "Password2", "Avatar") }
        .map { it.clone() })

    private fun user(id: String, withToken: Boolean = false) = Element("User").addContent(text("ID", id))
        .also { if (withToken) it.addContent(text("Token", tokenFor(id))) }

    private fun text(name: String, value: String?) = Element(name).setText(value)

    private fun ok(vararg payload: Element) = cop(200, 0, null, *payload)

    private fun error(status: Int, message: String, vararg payload: Element) =
        cop(if (status == 4114) 401 else 400, status, message, *payload)

    private fun cop(http: Int, status: Int, message: String?, vararg payload: Element): Reply {
        val root = Element("COP").addContent(text("Status", status.toString()))
        if (message != null) root.addContent(text("Message", message))
        payload.forEach { root.addContent(it) }
        return Reply(http, "application/xml; charset=utf-8", XMLOutputter().outputString(root))
    }

    companion object {
        fun hash(s: String) = BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.toByteArray())).toString(16).padStart(40, '0')
        fun idFor(login: String) = "u" + hash("id:$login").take(12)
        fun tokenFor(id: String) = "t" + hash("token:$id").take(16)
        fun keyFor(login: String) = "rk" + hash("key:$login").take(12)
        /** The six-digit code the service sends for a transaction, or the user's authenticator shows. */
        fun codeFor(x: String) = "%06d".format(BigInteger(hash("otp:$x"), 16).mod(BigInteger.valueOf(1_000_000)).toInt())
        fun otpTokenFor(id: String) = "ot" + hash("otptoken:$id").take(16)
        /** A refresh token as the token service issues it at sign-in. */
        fun refreshTokenFor(subject: String) = "rt-$subject." + hash("rt:$subject").take(8)

        /** README example: sign up and refresh a token against the stand-in. */
        @JvmStatic
        fun main(args: Array<String>) {
            AccountStandIn().use { server ->
                SynapseSDK.GetInstance().Init(7, "example-client", "profile", server.url, server.url)
                val signup = RegisterRequest("ann@example.com", "secret")
                println("sign-up ok=${signup.Execute()} id=${signup.GetV5Response().GetId()} token=${signup.GetV5Response().GetToken()}")
                val refresh = TokenRefreshRequest(refreshTokenFor(signup.GetV5Response().GetId()), null, null)
                println("refresh ok=${refresh.Execute()} access_token=${refresh.GetResponse().GetToken().accessToken}")
            }
        }
    }
}
