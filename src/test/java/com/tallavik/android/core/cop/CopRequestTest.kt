/*
 * Exercises the account request classes against an AccountStandIn server that start() opens before
 * each test and stop() closes after it, with SynapseSDK initialised to client "client-1", scope
 * "profile" and the server's url given twice. Most tests sign up first through signUp() and pass
 * the returned user, or its id and token, to later requests. Results are checked through Execute()
 * return values, status codes, raw response text, thrown exceptions, and values AccountStandIn
 * derives, such as idFor, tokenFor and codeFor.
 */
package com.tallavik.android.core.cop

import com.tallavik.android.core.AccountStandIn
import com.tallavik.android.core.AccountStandIn.Companion.codeFor
import com.tallavik.android.core.FitnessUnit
import com.tallavik.android.core.Gender
import com.tallavik.android.core.IRazerUser
import com.tallavik.android.core.InvalidOtpCode
import com.tallavik.android.core.Language
import com.tallavik.android.core.LoginType
import com.tallavik.android.core.SignupRequest
import com.tallavik.android.core.SmsOtpLimitExeededException
import com.tallavik.android.core.SocialNetwork
import com.tallavik.android.core.SynapseSDK
import com.tallavik.android.core.TfaNotSetupException
import com.tallavik.android.core.UnauthorizedException
import com.tallavik.android.core.UserDataV7
import com.tallavik.android.core.UserProfile
import com.tallavik.android.core.UserProfileItem
import com.tallavik.android.core.WSException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CopRequestTest {
    private lateinit var server: AccountStandIn

    @Before
    fun start() {
        server = AccountStandIn()
        // Init runs for each test so the SDK points at that test's fresh server.
        SynapseSDK.GetInstance().Init(7, "client-1", "profile", server.url, server.url)
    }

    @After
    fun stop() = server.close()

    private fun signUp() = RegisterRequest("ann@example.com", "pw").also { assertTrue(it.Execute()) }.GetV5Response()

    /**
     * Builds a six-digit code that always differs from the given one: add 1 and wrap at a million,
     * so "123456" becomes "123457" and "999999" becomes "000000".
     */
    private fun wrong(code: String) = "%06d".format((code.toInt() + 1) % 1_000_000)

    /**
     * Each fragment must appear somewhere in the raw text; the failure message names the fragment
     * and the text searched.
     */
    private fun assertSent(raw: String, vararg parts: String) = parts.forEach { assertTrue("$it in $raw", it in raw) }

    @Test
    fun registerInEachForm() {
        val ann = signUp()
        // Ids are derived from the login name, so the expected id can be computed without asking
        // the server.
        assertEquals(AccountStandIn.idFor("ann@example.com"), ann.GetId())

        // This form passes Ann's id and token, and the response is expected to carry Ann's id.
        val full = RegisterRequest("bo@example.com", "pw", true, "bo_r", "Bo & Co", "read1", "consent1", ann.GetId(), ann.GetToken())
        assertTrue(full.Execute())
        assertEquals(ann.GetId(), full.GetV5Response().GetId())
        // The nickname must arrive XML-escaped, "&" as "&amp;", and the true flag as 1.
        assertSent(full.GetResponse().GetRawResponse(), "<Nickname>Bo &amp; Co</Nickname>", "<Newsletter>1</Newsletter>")

        // Password and confirmation must match; a mismatch fails with status 4001.
        assertTrue(RegisterRequest(ann.GetId(), "ann_r", "Ann", "pw2", "pw2").Execute())
        val mismatch = RegisterRequest(ann.GetId(), "ann_r", "Ann", "pw2", "pw3")
        assertFalse(mismatch.Execute())
        assertEquals(4001, mismatch.GetResponse().GetStatus())

        // Profile fields set here must reach the request body under the tags checked below, for
        // example March as BirthMonth 3 and German as de.
        val signup = SignupRequest(null, "+15550100", "pw", true).apply {
            UserProfile.SetGender(Gender.Female)
            UserProfile.SetBirthdate(GregorianCalendar(1990, Calendar.MARCH, 4).time)
            UserProfile.SetWeight(61.5f)
            UserProfile.SetFitnessUnit(FitnessUnit.Metric)
            UserProfile.SetLanguage(Language.German)
            SetSocialNetwork(SocialNetwork("fb", "fb-token"))
        }
        val v5 = RegisterRequest(signup)
        assertTrue(v5.Execute())
        assertEquals(AccountStandIn.idFor("+15550100"), v5.GetV5Response().GetId())
        assertSent(v5.GetResponse().GetRawResponse(), "<phone-conflict-check>false</phone-conflict-check>",
            "<BirthMonth>3</BirthMonth>", "<weight>61.5</weight>", "<unit>metric</unit>", "<Language>de</Language>", "<name>fb</name>")
    }

    @Test
    fun thirdPartyLogin() {
        val login = ThirdPartyLoginRequest("facebook", "code1", "Facebook", "1", "hazel")
        assertTrue(login.Execute())
        // Third-party ids derive from the provider and code joined by a colon.
        val id = AccountStandIn.idFor("facebook:code1")
        assertEquals(id, login.GetResponse().GetId())
        assertEquals(AccountStandIn.tokenFor(id), login.GetResponse().GetToken())
        // A null code makes the login fail.
        assertFalse(ThirdPartyLoginRequest("facebook", null, "Facebook", "1", "hazel").Execute())
    }

    @Test
    fun requestVerificationByKeyOrByUser() {
        val ann = signUp()
        // Verification can be asked for by registration key with the matching email or by the user
        // object; a key paired with another email is refused.
        assertTrue(RequestVerificationRequest(ann.GetRegistrationKey(), "ann@example.com", LoginType.Email).Execute())
        assertTrue(RequestVerificationRequest(ann, "+15550100", LoginType.Phone).Execute())
        assertFalse(RequestVerificationRequest(ann.GetRegistrationKey(), "eve@example.com", LoginType.Email).Execute())
    }

    @Test
    fun putUserProfileSendsItemsWithTheirAccessAndSkipsPrivateOnes() {
        // Three access types: the friends item must carry an access attribute, the undefined one
        // none, and the public one must be left out.
        val profile = UserProfile().apply {
            GetProfileItems().addAll(listOf(UserProfileItem("Nickname", "Ann <3", UserProfileItem.AccessType.FRIENDS),
                UserProfileItem("City", "Oslo", UserProfileItem.AccessType.UNDEFINED),
                UserProfileItem("ZipCode", "0150", UserProfileItem.AccessType.PUBLIC)))
        }
        val put = PutUserProfileRequest(signUp(), profile)
        assertTrue(put.Execute())
        val raw = put.GetResponse().GetRawResponse()
        // Values are XML-escaped, "<" arriving as "&lt;".
        assertSent(raw, "<Nickname access=\"friends\">Ann &lt;3</Nickname>", "<City>Oslo</City>")
        assertFalse(raw, "ZipCode" in raw)
    }

    @Test
    fun putUserDataV7AndAddAndRemoveAnEmail() {
        val ann = signUp()
        val data = UserDataV7().apply {
            SetCity("Oslo")
            SetBirthdate(GregorianCalendar(1990, Calendar.MARCH, 4).time)
            SetWeightFitnessUnit(FitnessUnit.Imperial)
            SetPushNotificationEnabled(true)
            SetLanguage(Language.French)
        }
        val put = PutUserDataRequestV7(ann, "old", "new", data)
        assertTrue(put.Execute())
        // Booleans go out as 1 or 0; automatic location was never set and is still sent as 0.
        assertSent(put.GetResponse().GetRawResponse(), "<City>Oslo</City>", "<BirthDay>4</BirthDay>",
            "<unit-weight>imperial</unit-weight>", "<push-notifications>1</push-notifications>",
            "<automatic-location>0</automatic-location>", "<Language>fr</Language>")
        // postEmailChange and postRemoveEmail return raw response text, so fragments are checked
        // on their return values.
        assertSent(PutUserDataRequestV7.postEmailChange(ann, "ann2@example.com"), "<email>ann2@example.com</email><method>add</method>")
        assertSent(PutUserDataRequestV7.postRemoveEmail(ann, "ann2@example.com"), "<method>remove</method>")
    }

    @Test
    fun userUpdatesWithAForgedTokenAreRefused() {
        // An id that belongs to Ann paired with a token the server never issued.
        val intruder = object : IRazerUser {
            override fun GetId() = AccountStandIn.idFor("ann@example.com")
            override fun GetToken() = "forged"
        }
        val put = PutUserProfileRequest(intruder, UserProfile())
        assertFalse(put.Execute())
        // Refusal differs per call: the profile request returns false with status 4114, while the
        // email helper throws.
        assertEquals(4114, put.GetResponse().GetStatus())
        assertThrows(UnauthorizedException::class.java) { PutUserDataRequestV7.postEmailChange(intruder, "eve@example.com") }
    }

    @Test
    fun requestOtpCodeThenTheLimitNamesTheLastTransaction() {
        val ann = signUp()
        // The first OTP request returns a transaction id; a second one right after hits the limit.
        val tx = TFAAvailableMethodsRequest.requestForOTPCode(ann.GetId(), ann.GetToken())
        val limit = assertThrows(SmsOtpLimitExeededException::class.java) {
            TFAAvailableMethodsRequest.requestForOTPCode(ann.GetId(), ann.GetToken())
        }
        assertEquals(tx, limit.lastTransactionId)
        // The remaining wait reported must fall between 1 and 60 seconds.
        assertTrue(limit.remainingSecs in 1..60)
    }

    @Test
    fun exchangeCodesForAnOtpTokenThenForBackupCodes() {
        val ann = signUp()
        val id = ann.GetId()
        // Authenticator codes come from the user id, while email or SMS codes come from the
        // transaction id.
        val otpToken = TFAAvailableMethodsRequest.getOtpTokenAuthenticator(id, ann.GetToken(), codeFor(id))
        assertEquals(AccountStandIn.otpTokenFor(id), otpToken)
        val tx = TFAAvailableMethodsRequest.requestForOTPCode(id, ann.GetToken())
        // Both routes must yield the same OTP token.
        assertEquals(otpToken, TFAAvailableMethodsRequest.getOtpTokenEmailOrSMS(id, ann.GetToken(), tx, codeFor(tx)))
        assertThrows(InvalidOtpCode::class.java) {
            TFAAvailableMethodsRequest.getOtpTokenEmailOrSMS(id, ann.GetToken(), tx, wrong(codeFor(tx)))
        }

        // A valid OTP token yields five backup codes; a forged one is refused with code 4599.
        assertEquals(5, TFAAuthenticate.generateBackupCodes(id, ann.GetToken(), otpToken).executeGenerateBackupCode().size)
        val refused = assertThrows(WSException::class.java) {
            TFAAuthenticate.generateBackupCodes(id, ann.GetToken(), "forged").executeGenerateBackupCode()
        }
        assertEquals(4599, refused.code)
    }

    @Test
    fun signInWithAListedAuthenticatorOrAResentSmsCode() {
        val ann = signUp()
        val id = ann.GetId()
        val methods = TFAAvailableMethodsRequest.getTFAAvailableMethods(id, ann.GetToken())
        // Methods come back in order, authenticator first, and that entry's auth_id is used below
        // to sign in by app.
        assertEquals(listOf("authenticator", "email"), methods.map { it.getString("type") })
        // A stale token makes the method listing throw.
        assertThrows(TfaNotSetupException::class.java) { TFAAvailableMethodsRequest.getTFAAvailableMethods(id, "stale") }
        val byApp = TFAAuthenticate.createAuthenticatorReqest(false, codeFor(id), methods[0].getString("auth_id"), null, null)
        assertTrue(byApp.Execute())
        // Signing in by authenticator returns Ann's existing token.
        assertEquals(ann.GetToken(), byApp.GetResponse().GetToken())

        val first = TFAAvailableMethodsRequest.requestForOTPCode(id, ann.GetToken())
        val resend = TFAAuthenticate.createResendSMSRequest(first, "tfa-adhoc-otp")
        assertTrue(resend.Execute())
        val tx = resend.getTransactionId()
        // Resending opens a new transaction, and the SMS code must match that new transaction.
        assertNotEquals(first, tx)
        assertFalse(TFAAuthenticate.createSMSAuthenticatorReqest(true, wrong(codeFor(tx)), tx, "fp-1", null).Execute())
        val bySms = TFAAuthenticate.createSMSAuthenticatorReqest(true, codeFor(tx), tx, "fp-1", null)
        assertTrue(bySms.Execute())
        assertEquals(id, bySms.GetResponse().GetId())
    }

    @Test
    fun recoveryEmailAndRemoveATrustedDevice() {
        val ann = signUp()
        assertTrue(TFAAuthenticate.createRecoveryEmailRequest("ann@example.com").Execute())
        // An empty address is refused.
        assertFalse(TFAAuthenticate.createRecoveryEmailRequest("").Execute())
        val remove = TFAAuthenticate.createRemoveTrustedDeviceRequest(ann.GetId(), ann.GetToken(), "fp-1")
        assertTrue(remove.Execute())
        assertSent(remove.GetResponse().GetRawResponse(), "<fingerprint>fp-1</fingerprint>")
    }

    @Test
    fun refreshThenRevokeARefreshToken() {
        // The refresh token is made for "ann" without any signup.
        val rt = AccountStandIn.refreshTokenFor("ann")
        // Client and scope are null here, yet the token must carry "profile" and an access token
        // derived with "client-1", both as passed to Init.
        val refresh = TokenRefreshRequest(rt, null, null)
        assertTrue(refresh.Execute())
        val token = refresh.GetResponse().GetToken()
        assertEquals("profile", token.scope)
        // The access token is "at-" plus the first 16 characters of the hash of the refresh token
        // joined with the client id.
        assertEquals("at-" + AccountStandIn.hash(rt + "client-1").take(16), token.accessToken)
        assertTrue(RevokeTokenRequest(token).Execute())
        // Once revoked, refreshing fails even with explicit client and scope, and revoking again
        // fails.
        assertFalse("a revoked token no longer refreshes", TokenRefreshRequest(rt, "client-1", "profile").Execute())
        assertFalse(RevokeTokenRequest(token).Execute())
    }

    @Test
    fun tokenJsonRoundTripKeepsTheExpiry() {
        val token = Token("""{"access_token":"a","refresh_token":"r","token_type":"Bearer","scope":"s","expires_in":3600}""")
        val copy = Token(token.getJsonString())
        assertEquals("r", copy.refreshToken)
        // The copy's expiry may differ slightly from the original's; a gap under two seconds
        // passes.
        assertTrue(abs(copy.expiry - token.expiry) < 2000)
    }
}
