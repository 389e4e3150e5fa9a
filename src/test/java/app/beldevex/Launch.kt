package app.beldevex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.AiStub

/**
 * The app's start here, where Robolectric is the host: `mvn -B test -Dtest=Launch`. Starts the AI stand-in,
 * points the app at it, starts MainActivity through the manifest and BeldevexApp, and draws the first screen
 * to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        val stub = AiStub.start()
        val store = ApplicationProvider.getApplicationContext<BeldevexApp>().store
        store.aiBase = "http://127.0.0.1:${stub.address.port}"
        store.wordBase = "http://127.0.0.1:${stub.address.port}/wordbooks/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        stub.stop(0)
    }
}
