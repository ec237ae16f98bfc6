package com.galvivo

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.galvivo.base.CommonFragmentActivity
import com.galvivo.bird.R
import com.galvivo.module.FragmentSetting
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.Application

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsScreenOpensThroughStart() {
        val app = RuntimeEnvironment.getApplication()
        FragmentSetting.start(app)
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(CommonFragmentActivity::class.java, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("V4.4.47", activity.findViewById<TextView>(R.id.tv_version).text.toString())
    }
}
