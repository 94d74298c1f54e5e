// Stand-in for the APNG decoder library (not served here): fetches the address and shows its
// first frame through Android's own BitmapFactory.
package oupson.apng.decoder

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.URL

class ApngDecoder {
    companion object {
        @JvmStatic
        fun decodeApngAsyncInto(context: Context, url: URL, imageView: ImageView) {
            Thread {
                val bytes = url.openStream().use { it.readBytes() }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                Handler(Looper.getMainLooper()).post { imageView.setImageBitmap(bitmap) }
            }.start()
        }
    }
}
