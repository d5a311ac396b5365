/*
 * Checks that SysApiManager binds the system API service by intent. Once bound, it reads the
 * device serial, and DeviceIdentifierUtils keeps that serial as confirmed and persists it. The
 * test also checks that later reboot and language changes reach the service. The service object
 * records each call in order, so the test can assert the whole sequence at the end.
 */
package com.selvero.xyxpos.core.sysapi

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenravel.system.sysapiservice.SysApiServiceStandIn
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.AppLanguageStore
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.language.LocaleStore
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysApiManagerTest {

    /**
     * Runs both before and after, so neither this test nor later classes see a manager, locale or
     * cached serial left over.
     */
    @Before
    @After
    fun tearDown() {
        // This test and later test classes in this sandbox start without a binding (an earlier
        // test's manager may hold an unconfirmed one), without the confirmed SN and without the
        // language this test applies.
        SysApiManager.instance = null
        LocaleStore.sCurrentLocale = null
        // Resets DeviceIdentifierUtils' private serial cache by reflection, so the next
        // getDeviceSn asks the service again.
        listOf("cachedDeviceSn" to null, "cachedDeviceSnConfirmed" to false).forEach { (name, value) ->
            DeviceIdentifierUtils::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(DeviceIdentifierUtils, value)
        }
    }

    @Test
    fun bindingTheSystemServiceConfirmsItsSerialAndCarriesRebootAndLocale() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val service = SysApiServiceStandIn("FV-SN-0001")
        // The component is registered with the package manager, and the bind intent is routed to
        // the recording service, so bindService connects to it.
        val component = ComponentName("com.fenravel.system.sysapiservice", "com.fenravel.system.sysapiservice.SysApiService")
        val intent = Intent("fenravel.intent.action.SYS_API_SERVICE_BIND").setPackage(component.packageName)
        shadowOf(context.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(intent.action))
        }
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, component, service)

        val manager = SysApiManager.getInstance(context)
        manager.bind(-1L, null)
        // Idling the main looper delivers the service connection before sysApi is read.
        shadowOf(Looper.getMainLooper()).idle()

        val sysApi = manager.sysApi
        assertNotNull(sysApi)
        // The system API's serial number comes first and is kept as confirmed.
        assertEquals("FV-SN-0001", DeviceIdentifierUtils.getDeviceSn(context))
        // The confirmed serial is also written to the "core_device_identifier" preferences.
        assertEquals(
            "FV-SN-0001",
            context.getSharedPreferences("core_device_identifier", 0).getString("confirmed_sys_api_sn", null),
        )

        sysApi!!.reboot()
        AppLanguageStore.sApplication = context
        // Switching to Simplified Chinese should send "locale zh_CN" to the service.
        LanguageManager.applyLanguageInternal(context, AppLanguage.SIMPLIFIED_CHINESE, false)
        val deadline = System.currentTimeMillis() + 5_000L
        // The locale call arrives asynchronously, so the test polls for it for up to 5 s.
        while ("locale zh_CN" !in service.calls && System.currentTimeMillis() < deadline) Thread.sleep(20)

        // The calls arrive in order: registration and the serial read during binding, then reboot,
        // then the locale.
        assertEquals(listOf("register", "serialNo", "reboot", "locale zh_CN"), service.calls.toList())
        assertTrue(service.callback != null)
    }
}
