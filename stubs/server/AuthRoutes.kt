// Stand-in server (not the real service): the sign-in host's `/auth/v1` calls that
// data/remote/SupabaseAuth.kt makes: password, sign-up, email code (printed, never mailed),
// token refresh, user, TOTP factors, logout and the PKCE code exchange. Accounts live in memory.
package com.belmevo.stubs.server

import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Account(val id: String, val email: String, @Volatile var password: String?) {
    @Volatile var confirmed = false
    val factors = CopyOnWriteArrayList<Factor>()
    val userMetadata = JsonObject()
    val providers = CopyOnWriteArrayList<String>()
    val createdAt = nowIso()

    /** The hosted plan. Nothing in the stand-in makes an account paid: checkout never completes. */
    @Volatile var plan = "free"
    @Volatile var planStatus = "none"
}

class Factor(val id: String, val friendlyName: String, val secret: ByteArray) {
    @Volatile var verified = false
    val createdAt = nowIso()
}

class AuthSession(val id: String, val account: Account) {
    @Volatile var aal = "aal1"
    @Volatile var refresh = newId()
    @Volatile var ended = false
}

class AuthState {
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, AuthSession>()
    private val refreshes = ConcurrentHashMap<String, AuthSession>()
    private val codes = ConcurrentHashMap<String, String>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val oauthCodes = ConcurrentHashMap<String, Pair<String, Account>>()

    fun account(email: String): Account? = accounts[email.trim().lowercase()]

    fun create(email: String, password: String?): Account =
        accounts.computeIfAbsent(email.trim().lowercase()) { Account(newId(), email.trim(), password) }

    fun addAccount(email: String, password: String): Account =
        create(email, password).apply {
            this.password = password; confirmed = true; if ("email" !in providers) providers += "email"
            // Signed up with a password: the account has one, as the app's own password step marks it.
            userMetadata.addProperty("has_app_password", true)
        }

    fun deleteAccount(account: Account) {
        accounts.remove(account.email.lowercase())
        sessions.values.filter { it.account == account }.forEach(::end)
    }

    fun lastCode(email: String): String? = codes[email.trim().lowercase()]

    fun sendCode(email: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email.trim().lowercase()] = code
        println("[stand-in server] email code for $email: $code")
        return code
    }

    fun takeCode(email: String, code: String): Boolean = codes.remove(email.trim().lowercase(), code.trim())

    /** The live session that [token] was minted for; 401 otherwise. */
    fun session(token: String?): AuthSession {
        val parts = token?.split('.') ?: throw HttpError(401, "invalid_token", "Sign-in required")
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) throw HttpError(401, "invalid_token", "Invalid token")
        val claims = com.google.gson.JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        if ((claims.long("exp") ?: 0) * 1000 < nowMs()) throw HttpError(401, "token_expired", "Token expired")
        val session = sessions[claims.str("session_id")] ?: throw HttpError(401, "invalid_token", "Unknown session")
        if (session.ended) throw HttpError(401, "device_session_stale", "This device was signed out")
        return session
    }

    fun newSession(account: Account): AuthSession = AuthSession(newId(), account).also {
        sessions[it.id] = it
        refreshes[it.refresh] = it
        pairingCode(account)
    }

    fun refresh(token: String): AuthSession {
        // A rotated-out refresh token fails at once here. Supabase Auth by default still accepts
        // it within a short reuse interval. Outside that interval it treats reuse as a sign of
        // theft and revokes the session's tokens, which this stub never does.
        val session = refreshes.remove(token)?.takeIf { !it.ended }
            ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        session.refresh = newId()
        refreshes[session.refresh] = session
        return session
    }

    fun end(session: AuthSession) {
        session.ended = true
        refreshes.remove(session.refresh)
    }

    private val pairingCodes = ConcurrentHashMap<String, String>()

    /** The pairing code the account's own OpenClaw (on the stand-in computer) shows now; printed when issued. */
    fun pairingCode(account: Account): String = pairingCodes.getOrPut(account.id) {
        "%06d".format(random.nextInt(1_000_000)).also { println("[stand-in server] OpenClaw pairing code for ${account.email}: $it") }
    }

    fun takePairingCode(account: Account, code: String): Boolean = pairingCodes.remove(account.id, code.trim())

    fun newChallenge(factor: Factor): String = newId().also { challenges[it] = factor.id }
    fun takeChallenge(id: String): String? = challenges.remove(id)

    fun newOAuthCode(challenge: String, account: Account): String = newId().also { oauthCodes[it] = challenge to account }
    fun takeOAuthCode(code: String): Pair<String, Account>? = oauthCodes.remove(code)

    fun oauthAccount(provider: String, email: String): Account =
        create(email, null).apply { confirmed = true; if (provider !in providers) providers += provider }

    fun newFactor(friendlyName: String) = Factor(newId(), friendlyName, ByteArray(20).also { random.nextBytes(it) })

    /** The session reply: a signed access token whose claims carry the assurance level. */
    fun sessionJson(session: AuthSession): JsonObject {
        val exp = nowMs() / 1000 + 3600
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = obj(
            "sub" to session.account.id, "email" to session.account.email, "aal" to session.aal,
            "session_id" to session.id, "role" to "authenticated", "iat" to nowMs() / 1000, "exp" to exp,
        )
        val body = b64(claims.toString().toByteArray())
        return obj(
            "access_token" to "$header.$body.${sign("$header.$body")}", "token_type" to "bearer",
            "expires_in" to 3600, "expires_at" to exp, "refresh_token" to session.refresh,
            "user" to userJson(session.account),
        )
    }

    fun userJson(a: Account): JsonObject = obj(
        "id" to a.id, "aud" to "authenticated", "role" to "authenticated", "email" to a.email,
        "email_confirmed_at" to if (a.confirmed) a.createdAt else null, "created_at" to a.createdAt,
        "app_metadata" to obj("provider" to a.providers.firstOrNull(), "providers" to a.providers.toList()),
        "user_metadata" to a.userMetadata.deepCopy(),
        "identities" to a.providers.map { obj("provider" to it, "identity_id" to "${a.id}-$it", "user_id" to a.id) },
        "factors" to a.factors.map {
            obj("id" to it.id, "friendly_name" to it.friendlyName, "factor_type" to "totp",
                "status" to if (it.verified) "verified" else "unverified", "created_at" to it.createdAt)
        },
    )

    private fun sign(data: String): String =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray()))

    companion object {
        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun authError(status: Int, code: String, msg: String) = HttpError(status, obj("code" to status, "error_code" to code, "msg" to msg))

        /** RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) for the step [step]. */
        fun totp(secret: ByteArray, step: Long): String {
            val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
                .doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val off = hash[hash.size - 1].toInt() and 0xf
            val bin = ((hash[off].toInt() and 0x7f) shl 24) or ((hash[off + 1].toInt() and 0xff) shl 16) or
                ((hash[off + 2].toInt() and 0xff) shl 8) or (hash[off + 3].toInt() and 0xff)
            return "%06d".format(bin % 1_000_000)
        }

        fun totpMatches(secret: ByteArray, code: String): Boolean {
            val step = nowMs() / 30_000
            return (-1..1).any { totp(secret, step + it) == code.trim() }
        }

        fun base32(bytes: ByteArray): String {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xff)
                bits += 8
                while (bits >= 5) {
                    out.append(alphabet[(buffer shr (bits - 5)) and 31])
                    bits -= 5
                }
            }
            if (bits > 0) out.append(alphabet[(buffer shl (5 - bits)) and 31])
            return out.toString()
        }
    }
}

fun authRoutes(state: AuthState) = Routes().apply {
    fun Call.session() = state.session(bearer())

    /** Signs [account] in: a new session at aal1 (the app then asks for the code when a factor is verified). */
    fun signIn(account: Account) = reply(state.sessionJson(state.newSession(account)))

    post("/auth/v1/token") { call ->
        val body = call.json
        when (call.query["grant_type"]) {
            "password" -> {
                val account = state.account(body.str("email").orEmpty())
                if (account == null || account.password == null || account.password != body.str("password")) {
                    throw AuthState.authError(400, "invalid_credentials", "Invalid login credentials")
                }
                if (!account.confirmed) throw AuthState.authError(400, "email_not_confirmed", "Email not confirmed")
                signIn(account)
            }
            "refresh_token" -> reply(state.sessionJson(state.refresh(body.str("refresh_token").orEmpty())))
            "pkce" -> {
                val (challenge, account) = state.takeOAuthCode(body.str("auth_code").orEmpty())
                    ?: throw AuthState.authError(400, "flow_state_not_found", "Invalid or expired sign-in code")
                val verifier = body.str("code_verifier").orEmpty()
                // The code_challenge_method sent to authorize is ignored, and the challenge is
                // always checked as S256. Supabase Auth also accepts the plain method, where the
                // verifier itself must equal the challenge.
                val computed = AuthState.b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
                if (computed != challenge) throw AuthState.authError(400, "bad_code_verifier", "Code verifier does not match")
                signIn(account)
            }
            else -> throw AuthState.authError(400, "unsupported_grant_type", "Unsupported grant type")
        }
    }

    post("/auth/v1/signup") { call ->
        val email = call.json.str("email")?.takeIf { "@" in it }
            ?: throw AuthState.authError(400, "validation_failed", "A valid email is required")
        val password = call.json.str("password")?.takeIf { it.length >= 6 }
            ?: throw AuthState.authError(422, "weak_password", "Password should be at least 6 characters")
        if (state.account(email)?.confirmed == true) throw AuthState.authError(422, "user_already_exists", "User already registered")
        val account = state.addAccount(email, password).apply { confirmed = false }
        state.sendCode(email)
        reply(state.userJson(account))
    }

    post("/auth/v1/otp") { call ->
        val email = call.json.str("email") ?: throw AuthState.authError(400, "validation_failed", "Email is required")
        if (state.account(email) == null) {
            if (call.json.bool("create_user") != true) throw AuthState.authError(422, "otp_disabled", "Signups not allowed for otp")
            state.create(email, null)
        }
        state.sendCode(email)
        ok()
    }

    // The request's type field is never read here. A code stays valid until it is used or replaced
    // by the next sendCode. Supabase Auth checks the type and rejects a code older than its
    // configured expiry.
    post("/auth/v1/verify") { call ->
        val email = call.json.str("email").orEmpty()
        val account = state.account(email)
        if (account == null || !state.takeCode(email, call.json.str("token").orEmpty())) {
            throw AuthState.authError(403, "otp_expired", "Token has expired or is invalid")
        }
        account.confirmed = true
        signIn(account)
    }

    get("/auth/v1/user") { call -> reply(state.userJson(call.session().account)) }

    // Only password and data are read, and an email or phone in the body is ignored. Supabase Auth
    // starts an address change for those, which must then be confirmed.
    put("/auth/v1/user") { call ->
        val account = call.session().account
        call.json.str("password")?.let {
            account.password = it
            if ("email" !in account.providers) account.providers += "email"
        }
        call.json.objOrNull("data")?.let { account.userMetadata.merge(it) }
        reply(state.userJson(account))
    }

    // The scope query is ignored, so only the calling session ends, as with scope=local. Supabase
    // Auth's default scope is global, which ends all of the user's sessions.
    post("/auth/v1/logout") { call ->
        state.end(call.session())
        Reply.Bytes(204, "text/plain", ByteArray(0))
    }

    // The provider's page: signs in as `email` (or a fixed address per provider) and sends the
    // browser back to redirect_to with a one-time code, as the website would.
    get("/auth/v1/authorize") { call ->
        val provider = call.query["provider"].orEmpty()
        if (provider !in setOf("google", "apple")) throw AuthState.authError(400, "validation_failed", "Unsupported provider")
        val account = state.oauthAccount(provider, call.query["email"] ?: "$provider-user@stand-in.example")
        val code = state.newOAuthCode(call.query["code_challenge"].orEmpty(), account)
        val target = call.query["redirect_to"].orEmpty()
        val location = target + (if ("?" in target) "&" else "?") + "code=" + URLEncoder.encode(code, "UTF-8")
        Reply.Redirect(location)
    }

    post("/auth/v1/factors") { call ->
        val session = call.session()
        if (call.json.str("factor_type") != "totp") throw AuthState.authError(422, "mfa_factor_not_found", "Only TOTP is supported")
        val factor = state.newFactor(call.json.str("friendly_name").orEmpty())
        session.account.factors += factor
        val secret = AuthState.base32(factor.secret)
        val uri = "otpauth://totp/Belmevo:${URLEncoder.encode(session.account.email, "UTF-8")}?secret=$secret&issuer=Belmevo"
        // The URI as a QR code, one square a dark module.
        val qr = QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 0, 0)
        val modules = (0 until qr.height).joinToString("") { y -> (0 until qr.width).filter { qr[it, y] }.joinToString("") { "M$it ${y}h1v1h-1z" } }
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 ${qr.width} ${qr.height}"><path d="$modules"/></svg>"""
        ok("id" to factor.id, "type" to "totp", "friendly_name" to factor.friendlyName,
            "totp" to obj("qr_code" to "data:image/svg+xml;utf-8,$svg", "secret" to secret, "uri" to uri))
    }

    fun Call.factor(session: AuthSession): Factor = session.account.factors.firstOrNull { it.id == params[0] }
        ?: throw AuthState.authError(404, "mfa_factor_not_found", "Factor not found")

    post("/auth/v1/factors/{id}/challenge") { call ->
        val session = call.session()
        val factor = call.factor(session)
        // expires_at is only reported: takeChallenge keeps a challenge until it is used, at any
        // age. Supabase Auth rejects verifying a challenge that is past its expiry.
        ok("id" to state.newChallenge(factor), "type" to "totp", "expires_at" to nowMs() / 1000 + 300)
    }

    post("/auth/v1/factors/{id}/verify") { call ->
        val session = call.session()
        val factor = call.factor(session)
        if (state.takeChallenge(call.json.str("challenge_id").orEmpty()) != factor.id) {
            throw AuthState.authError(422, "mfa_challenge_expired", "Challenge expired")
        }
        if (!AuthState.totpMatches(factor.secret, call.json.str("code").orEmpty())) {
            throw AuthState.authError(422, "mfa_verification_failed", "Invalid TOTP code entered")
        }
        factor.verified = true
        session.aal = "aal2"
        reply(state.sessionJson(session))
    }

    delete("/auth/v1/factors/{id}") { call ->
        val session = call.session()
        val factor = call.factor(session)
        if (factor.verified && session.aal != "aal2") throw AuthState.authError(403, "insufficient_aal", "AAL2 required")
        session.account.factors.remove(factor)
        ok("id" to factor.id)
    }
}
