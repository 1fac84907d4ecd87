/*
 * Robolectric tests that drive MainActivity's SMS form by filling the number and message fields,
 * clicking send, and reading back the last multipart send recorded by the shadow SmsManager. Every
 * test first launches through a helper that registers a stub "isms" binder and optionally grants
 * SEND_SMS. The tests then check trimming and splitting, blank input, the permission round trip,
 * status toasts delivered through the sent PendingIntent, and the failure path when the SMS
 * service is gone.
 */
package com.example.smssender

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.android.internal.telephony.ISms
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(granted: Boolean = true) = run {
        // The stub binder must be registered before setup so SmsManager finds a service. Without
        // the grant, the activity has to request SEND_SMS itself.
        ShadowServiceManager.addBinderService("isms", ISms::class.java,
            object : ISms.Default() { override fun asBinder() = Binder() })
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns the shadow's last multipart params, so null means no send has happened yet in this
     * activity.
     */
    private fun MainActivity.send(number: String, message: String) = run {
        findViewById<EditText>(R.id.editPhoneNumber).setText(number)
        findViewById<EditText>(R.id.editMessage).setText(message)
        findViewById<Button>(R.id.buttonSend).performClick()
        sent()
    }

    /**
     * Falls back to SmsManager.getDefault() when getSystemService yields null, which is the case
     * after the "sms" service is removed later in the send test.
     */
    private fun MainActivity.sent() =
        shadowOf(getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()).lastSentMultipartTextMessageParams

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launchShowsForm() {
        val activity = launch().get()
        listOf(R.id.editPhoneNumber, R.id.editMessage, R.id.buttonSend).forEach {
            assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility)
        }
    }

    @Test
    fun sendsTrimmedLongMessageInPartsWithOneSentIntentEach() {
        val message = "a".repeat(200)
        val activity = launch().get()
        // The padded number and message check that both fields are trimmed before sending.
        val sent = activity.send(" 010-1234-5678 ", "  $message ")!!
        assertEquals("010-1234-5678", sent.destinationAddress)
        assertEquals(message, sent.parts.joinToString(""))
        // 200 characters need more than one part. Request codes 0 and 1 show that each part gets
        // its own sent PendingIntent.
        assertEquals(listOf(0, 1), sent.sentIntents.map { shadowOf(it).requestCode })
        // As below API 31
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService("sms")
        // Sending still works once the activity must fall back to the default SmsManager.
        assertEquals("010", activity.send("010", "hi")!!.destinationAddress)
    }

    @Test
    fun blankNumberOrMessageSendsNothing() {
        val activity = launch().get()
        assertNull(activity.send(" ", "hi"))
        assertNull(activity.send("010", " "))
        // One toast is shown for each blank attempt.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("전화번호와 메시지를 입력하세요", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun asksForPermissionAndSendsOnlyWhenGranted() {
        val activity = launch(granted = false).get()
        fun answer(result: Int) = run {
            assertNull(activity.send("010", "hi"))
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS), request.requestedPermissions)
            // Feeds the recorded request code back to the activity, the same way a user answering
            // the permission dialog would.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            activity.sent()
        }
        assertNull(answer(PackageManager.PERMISSION_DENIED))
        assertEquals("SMS 권한이 필요합니다", ShadowToast.getTextOfLatestToast())
        assertEquals("010", answer(PackageManager.PERMISSION_GRANTED)!!.destinationAddress)
    }

    @Test
    fun toastsEachSentStatusUntilStopped() {
        val controller = launch()
        // With a single part, index 0 is the only sent intent. Firing it with a code stands in for
        // the radio reporting the send status.
        val sentIntent = controller.get().send("010", "hi")!!.sentIntents[0]
        mapOf(
            Activity.RESULT_OK to "전송 완료",
            SmsManager.RESULT_ERROR_NO_SERVICE to "전송 실패: 통신 서비스 없음",
            99 to "전송 실패: 결과 코드 99"
        ).forEach { (code, text) ->
            sentIntent.send(code)
            // The status toast appears only after the result is delivered on the main looper, so
            // the looper must be idled first.
            idle()
            assertEquals(text, ShadowToast.getTextOfLatestToast())
        }
        // After stop, the status result should produce no toast, so the count stays at 3.
        controller.stop()
        sentIntent.send(Activity.RESULT_OK)
        idle()
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun toastsSendFailure() {
        val activity = launch().get()
        ShadowServiceManager.setServiceAvailability("isms", false)
        // Clearing the cached binder forces a fresh lookup, which fails because the service is now
        // unavailable.
        ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sISms", null)
        activity.send("010", "hi")
        assertEquals("전송 실패: Sms is not supported", ShadowToast.getTextOfLatestToast())
    }
}
