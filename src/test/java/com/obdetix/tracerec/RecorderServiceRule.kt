package com.obdetix.tracerec

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Binds ScreenRecorder the way Android does: the activity's bindService gets the binder of a created
 * service. Robolectric hands a null name and binder unless told. Put it before the activity rule
 * (@get:Rule(order = 0)). After the test it destroys the activities the test left alive, as the
 * system would when the task ends, so their compositions do not outlive the test.
 */
class RecorderServiceRule : ExternalResource() {
    lateinit var controller: ServiceController<ScreenRecorder>
    val service: ScreenRecorder get() = controller.get()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alive = mutableListOf<Activity>()
    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) { alive += activity }
        override fun onActivityDestroyed(activity: Activity) { alive -= activity }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    }

    override fun before() {
        // lifecycle keeps the first test's Application in a static factory that builds GalleryViewModel.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        val intent = Intent(app, ScreenRecorder::class.java)
        controller = Robolectric.buildService(ScreenRecorder::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, ScreenRecorder::class.java), controller.get().onBind(intent)
        )
        app.registerActivityLifecycleCallbacks(tracker)
    }

    override fun after() {
        app.unregisterActivityLifecycleCallbacks(tracker)
        alive.toList().forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
    }
}
