package com.example.smssender

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsForm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        listOf(R.id.editPhoneNumber, R.id.editMessage, R.id.buttonSend).forEach {
            assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility)
        }
    }
}
