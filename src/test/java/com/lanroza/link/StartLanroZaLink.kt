package com.lanroza.link

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.lanroza.link.communication.usb.UsbCommunication
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInFirmware
import standin.StandInServer
import standin.StandInSpvDevice
import standin.StandInUsbDeviceConnection
import standin.StandInUsbManager
import standin.seedCatalogue

/**
 * The start command of the README, `mvn -B -ntp -Pdev test -Dtest=StartLanroZaLink` (the usual test
 * run leaves it out): the stand-in service on the dev flavor's own address, the stand-in device
 * plugged in, the manifest's launcher Activity started as a phone starts it, and the screen it then
 * shows written to target/lanroza-link.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInUsbManager::class, StandInUsbDeviceConnection::class], qualifiers = "w360dp-h780dp-mdpi")
class StartLanroZaLink {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandInServer().start(StandInServer.DEV_PORT)
        seedCatalogue(server, mapOf("1.3.0" to StandInFirmware.build(ByteArray(4096) { it.toByte() })))
        StandInSpvDevice.attach(app)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val png = File("target/lanroza-link.png")
        ActivityScenario.launch<Activity>(launcher).use { scenario ->
            // The permission grant, the probe and the catalogue lookup, then the page's first frames.
            val end = System.currentTimeMillis() + 15_000
            while (!UsbCommunication.getInstance(app).isConnected && System.currentTimeMillis() < end) run()
            repeat(30) { run() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("LanroZa Link started on the stand-in service ${server.baseUrl} and device; screen: ${png.absolutePath}")
        server.shutdown()
        assertTrue(png.length() > 0)
    }

    private fun run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }
}
