// Stand-in for CameraX's ProcessCameraProvider (the camera is a device): a bound ImageAnalysis gets
// frames made from the picture that the system property ybc.camera.picture names (any image file
// that javax.imageio reads), one at a time, each handed on as an ImageProxy whose Image holds the
// picture's luminance (Y) plane. With no picture set, the camera can't start: bindToLifecycle
// throws IllegalStateException.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    @Volatile
    private var running: Thread? = null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val path = System.getProperty(PICTURE) ?: throw IllegalStateException("No camera available")
        val picture = ImageIO.read(File(path)) ?: throw IllegalStateException("No camera available")
        val width = picture.width
        val height = picture.height
        val luminance = ByteArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = picture.getRGB(x, y)
            luminance[y * width + x] = (((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000).toByte()
        }
        useCases.filterIsInstance<ImageAnalysis>().forEach { analysis ->
            val thread = Thread {
                while (running === Thread.currentThread()) {
                    val frame = Frame(width, height, luminance)
                    (analysis.executor ?: Executor { it.run() }).execute { analysis.analyzer?.analyze(frame) }
                    frame.closed.await(1, TimeUnit.SECONDS)
                    Thread.sleep(FRAME_MILLIS)
                }
            }
            thread.isDaemon = true
            running = thread
            thread.start()
        }
        return Camera()
    }

    fun unbindAll() {
        running = null
    }

    private class Frame(private val frameWidth: Int, private val frameHeight: Int, luminance: ByteArray) : ImageProxy {
        val closed = CountDownLatch(1)
        private val luminanceBuffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer()

        override val image: Image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = frameWidth
            override fun getHeight() = frameHeight
            override fun getTimestamp() = System.nanoTime()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
                override fun getRowStride() = frameWidth
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = luminanceBuffer.duplicate()
            })
            override fun close() {}
        }

        override fun close() = closed.countDown()
    }

    companion object {
        const val PICTURE = "ybc.camera.picture"
        private const val FRAME_MILLIS = 100L

        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = object : ListenableFuture<ProcessCameraProvider> {
            override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun get() = provider
            override fun get(timeout: Long, unit: TimeUnit) = provider
        }
    }
}
