/*
 * Sends a typed text message as an SMS from a single screen and reports each part's send result in
 * a short toast. A click checks the SEND_SMS permission and either sends right away or asks for
 * it, and the permission callback sends once the user grants it. The text is split into parts, and
 * each part gets a broadcast PendingIntent for the same private action. The result receiver that
 * turns those broadcasts into toasts is registered only between onStart and onStop.
 */
package com.example.smssender

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    private lateinit var editPhoneNumber: EditText
    private lateinit var editMessage: EditText

    /**
     * Runs once for each part that reports back, so a message split into three parts can show up
     * to three toasts. It reads resultCode, which the system sets on the PendingIntent broadcast,
     * and any code not listed is shown as a number.
     */
    private val smsSentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val resultMessage = when (resultCode) {
                Activity.RESULT_OK -> "전송 완료"
                SmsManager.RESULT_ERROR_RADIO_OFF -> "전송 실패: 비행기 모드 또는 무선 꺼짐"
                SmsManager.RESULT_ERROR_NO_SERVICE -> "전송 실패: 통신 서비스 없음"
                SmsManager.RESULT_ERROR_NULL_PDU -> "전송 실패: PDU 오류"
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "전송 실패: 일반 오류"
                else -> "전송 실패: 결과 코드 $resultCode"
            }
            Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This is registered while the activity is being constructed, which the result API requires
     * before the activity is started. A grant calls sendSms, which reads the fields that onCreate
     * filled in.
     */
    private val requestSmsPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            sendSms()
        } else {
            Toast.makeText(this, "SMS 권한이 필요합니다", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(ACTION_SMS_SENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the flag must be given explicitly, and the receiver is not exported, so
            // other apps cannot fake results.
            registerReceiver(smsSentReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(smsSentReceiver, filter)
        }
    }

    override fun onStop() {
        // This pairs with onStart, so any result that arrives while the activity is stopped is
        // dropped without a toast.
        unregisterReceiver(smsSentReceiver)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        editPhoneNumber = findViewById(R.id.editPhoneNumber)
        editMessage = findViewById(R.id.editMessage)
        val buttonSend: Button = findViewById(R.id.buttonSend)

        buttonSend.setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.SEND_SMS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                sendSms()
            } else {
                requestSmsPermission.launch(Manifest.permission.SEND_SMS)
            }
        }
    }

    private fun sendSms() {
        val phoneNumber = editPhoneNumber.text.toString().trim()
        val message = editMessage.text.toString().trim()

        // Checks the trimmed values, so input made only of spaces counts as empty.
        if (phoneNumber.isEmpty() || message.isEmpty()) {
            Toast.makeText(this, "전화번호와 메시지를 입력하세요", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // Below API 31 SmsManager is no system service.
            val smsManager = getSystemService(SmsManager::class.java)
                ?: @Suppress("DEPRECATION") SmsManager.getDefault()
            // A message that fits in one SMS comes back as a single part.
            val messageParts = smsManager.divideMessage(message)
            val sentPendingIntents = ArrayList<PendingIntent>(messageParts.size)

            // One sent-status PendingIntent per message part, distinguished by request code
            messageParts.indices.forEach { partIndex ->
                val sentIntent = Intent(ACTION_SMS_SENT).setPackage(packageName)
                // Each part's Intent is identical, so only the request code keeps their
                // PendingIntents from being the same object.
                val sentPendingIntent = PendingIntent.getBroadcast(
                    this,
                    partIndex,
                    sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                sentPendingIntents.add(sentPendingIntent)
            }

            // A null service center uses the default one. A null delivery list means no delivery
            // reports are sent, only send results.
            smsManager.sendMultipartTextMessage(
                phoneNumber,
                null,
                messageParts,
                sentPendingIntents,
                null
            )
        } catch (e: Exception) {
            // Shows the exception message from any failure in lookup or sending.
            Toast.makeText(this, "전송 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * The receiver's filter and each sent Intent both use this action, so the two must match.
         */
        private const val ACTION_SMS_SENT = "com.example.smssender.SMS_SENT"
    }
}
