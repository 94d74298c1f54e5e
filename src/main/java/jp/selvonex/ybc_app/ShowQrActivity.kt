/*
 * Draws the text that follows the first question mark of the launching address as a
 * black-and-white QR code. The text is URL-decoded, then ZXing encodes it as UTF-8 into a SIZE by
 * SIZE bit matrix, and that matrix is copied pixel by pixel into a bitmap for the image view.
 */
package jp.selvonex.ybc_app

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLDecoder

/**
 * ページ（show_qr://?<文字列>）から開き、文字列をQRコードで表示する画面
 */
class ShowQrActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_qr)
        findViewById<Button>(R.id.backButton).setOnClickListener { finish() }

        val text = URLDecoder.decode("${intent.data}".substringAfter("?"), "UTF-8")
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints)
        // The index walks the image row by row: with SIZE 512, index 513 reads column 1 of row 1,
        // which matches the row stride of SIZE passed to setPixels.
        val pixels = IntArray(SIZE * SIZE) { if (matrix[it % SIZE, it / SIZE]) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE)
        findViewById<ImageView>(R.id.image).setImageBitmap(bitmap)
    }

    companion object {
        private const val SIZE = 512
    }
}
