/*
 * Checks QR scanning and showing. The camera picture is chosen through a system property pointing
 * at a generated PNG, and after each test the property is cleared. Main's scan flow is run by
 * hand: the started QRActivity is built, the test waits for it to finish, and its result is passed
 * back to main. Other tests cover the camera permission request, pinch-zoom limits, the reader and
 * shower screens opened from a page, and how often the analyzer fires and whether it closes
 * frames.
 */
package jp.selvonex.ybc_app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.media.Image
import android.os.Vibrator
import android.webkit.WebView
import android.widget.ImageView
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import jp.selvonex.ybc_app.ui.main.QrCodeAnalyzer
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class QrTest {
    private val app = startAppProcess().also { it.registered() }

    @After
    fun noPicture() {
        // System properties are shared by the whole JVM, so without this a picture from an earlier
        // test would still be seen; cameraFailureShowsItsMessage depends on there being none.
        System.clearProperty(ProcessCameraProvider.PICTURE)
    }

    /** Points the camera stand-in at a picture of a QR code holding text (a blank one for ""). */
    private fun cameraSees(text: String) {
        val picture = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        val matrix = if (text.isEmpty()) null else QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Dark modules become black pixels and the rest white. An empty text has no matrix, so the
        // picture is all white and holds no code.
        for (x in 0 until 300) for (y in 0 until 300) picture.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xFFFFFF)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        System.setProperty(ProcessCameraProvider.PICTURE, file.path)
    }

    /** Runs the QRActivity that main started and hands its result back, as Android does. */
    private fun scanFromMain(main: MainActivity) {
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(QRActivity::class.java.name, started.intent.component!!.className)
        val qr = Robolectric.buildActivity(QRActivity::class.java, started.intent).setup().get()
        // QRActivity finishes on its own once it has a result or a failure, so the test polls
        // instead of calling it.
        waitFor { qr.isFinishing }
        shadowOf(main).receiveResult(started.intent, shadowOf(qr).resultCode, shadowOf(qr).resultIntent)
    }

    @Test
    fun mainScanOpensEachCodeInWebScreen() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two scans run in a row on one main screen, so each must open its own code, not one left
        // from the earlier scan.
        for (page in listOf("https://www.station-portal.example/view/a.html", "https://www.station-portal.example/view/b.html")) {
            cameraSees(page)
            main.onQRClick(main.findViewById(R.id.qrBtn))
            scanFromMain(main)
            val web = shadowOf(main).nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(page, web.dataString)
        }
        // The vibrator's last run lasted 300 ms.
        assertEquals(300L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }

    @Test
    fun cameraFailureShowsItsMessage() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onQRClick(main.findViewById(R.id.qrBtn))
        scanFromMain(main)
        // No picture is set, so opening the camera fails and the failure is shown as an alert.
        assertEquals("No camera available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun cameraPermissionIsAskedThenScanStarts() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onQRClick(main.findViewById(R.id.qrBtn))
        val request = shadowOf(main).lastRequestedPermission
        // Main uses request code 200 for the camera. Only after the grant is passed back does
        // QRActivity start.
        assertEquals(200, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))
        main.onRequestPermissionsResult(200, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(QRActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun pinchZoomsWithinTheCamerasRange() {
        cameraSees("")
        val qr = Robolectric.buildActivity(QRActivity::class.java).setup().get()
        val control = qr.findViewById<jp.selvonex.ybc_app.ui.main.CameraControlView>(R.id.wrapper_view)
        waitFor { control.scaleChangedListener != null }
        // The listener returns the zoom it applied, clamped to the range 1 to 4: a request of 2
        // stays 2, 9 becomes 4, and 0.5 becomes 1.
        assertEquals(2f, control.scaleChangedListener!!.onScaleChanged(control, 2f))
        assertEquals(4f, control.scaleChangedListener!!.onScaleChanged(control, 9f))
        assertEquals(1f, control.scaleChangedListener!!.onScaleChanged(control, 0.5f))
    }

    /** The screen that a web screen's page opens by sending address. */
    private fun openedFromPage(address: String): Intent {
        val web = webScreen("https://www.station-portal.example/view/tab/top.html").get()
        val webView = web.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, address)
        return shadowOf(web).nextStartedActivity
    }

    @Test
    fun readQrOpensTheCodeInWebScreen() {
        val started = openedFromPage("read_qr://")
        cameraSees("https://www.station-portal.example/view/c.html")
        val reader = Robolectric.buildActivity(ReadQrActivity::class.java, started).setup().get()
        waitFor { reader.isFinishing }
        val opened = shadowOf(reader).nextStartedActivity
        assertEquals(WebActivity::class.java.name, opened.component!!.className)
        assertEquals("https://www.station-portal.example/view/c.html", opened.dataString)
    }

    @Test
    fun showQrShowsTheTextAsACode() {
        // The text is percent-encoded. Everything after the first "?" is the text, and a later "?"
        // inside it is kept, as the decoded assertion below shows.
        val started = openedFromPage("show_qr://?%E4%BC%9A%E5%93%A1-7731?id=78")
        val show = Robolectric.buildActivity(ShowQrActivity::class.java, started).setup().get()
        val bitmap = (show.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The bitmap's ARGB pixels feed zxing's luminance source, so the code is read back from
        // what the screen actually drew.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("会員-7731?id=78", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        show.findViewById<android.view.View>(R.id.backButton).performClick()
        assertTrue(show.isFinishing)
    }

    @Test
    fun analyzerDetectsAtMostOnceASecondAndClosesEveryFrame() {
        var detections = 0
        val analyzer = QrCodeAnalyzer { detections++ }
        val frames = List(4) { BlankFrame() }
        // Three frames arrive back to back, and only one of them may count as a detection.
        frames.take(3).forEach { analyzer.analyze(it) }
        waitFor { detections == 1 }
        // After a second has passed, the next frame may be detected again.
        Thread.sleep(1000)
        analyzer.analyze(frames[3])
        waitFor { detections == 2 }
        // Every frame is closed, including the ones the analyzer skipped.
        assertTrue(frames.all { it.closed })
    }

    /**
     * An 8×8 image with one plane of 64 zero bytes, so it holds no code. Only the proxy's close is
     * recorded, since the inner image's close does nothing.
     */
    private class BlankFrame : ImageProxy {
        var closed = false
        override val image: Image = object : Image() {
            override fun getFormat() = 35
            override fun getWidth() = 8
            override fun getHeight() = 8
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
                override fun getRowStride() = 8
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(64)
            })
            override fun close() {}
        }

        override fun close() {
            closed = true
        }
    }
}
