package com.obdetix.tracerec

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Binds ScreenRecorder the way Android does: the activity's bindService gets the binder of a created
 * service. Robolectric hands a null name and binder unless told. Put it before the activity rule
 * (@get:Rule(order = 0)).
 */
class RecorderServiceRule : ExternalResource() {
    lateinit var controller: ServiceController<ScreenRecorder>
    val service: ScreenRecorder get() = controller.get()

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // lifecycle keeps the first test's Application in a static factory that builds GalleryViewModel.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        val intent = Intent(app, ScreenRecorder::class.java)
        controller = Robolectric.buildService(ScreenRecorder::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, ScreenRecorder::class.java), controller.get().onBind(intent)
        )
    }

    /** Android runs the service the app started: each start with an action reaches it. Returns whether there was one. */
    fun runStarts(): Boolean {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val starts = generateSequence { shadowOf(app).nextStartedService }.filter { it.action != null }.toList()
        starts.forEach { service.onStartCommand(it, 0, 1) }
        return starts.isNotEmpty()
    }
}
