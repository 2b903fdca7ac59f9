/*
 * Downloading and rendering run on a plain background thread. OkHttp fetches the file into the
 * cache directory, then each page is drawn into a screen-wide white bitmap. The result returns to
 * the UI thread, which either adds one image view per page or shows the unavailable message.
 */
package com.daltanor.audiocompanion.ui.help

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.textview.MaterialTextView
import com.daltanor.audiocompanion.R
import com.daltanor.audiocompanion.utils.TITLE
import com.daltanor.audiocompanion.utils.URL_STRING
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Shows the PDF at the URL_STRING extra, page by page, under the TITLE extra. The guide address
 * may be null or empty (the settings row is offered regardless): the screen then says that no
 * guide is available, as it does when the download or the rendering fails.
 */
class PDFViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)
        findViewById<MaterialTextView>(R.id.tvPdfTitle).text = intent.getStringExtra(TITLE)
        val url = intent.getStringExtra(URL_STRING)
        if (url.isNullOrEmpty()) {
            showUnavailable()
            return
        }
        Thread {
            // Any exception becomes null, including the HTTP failure that download throws, so
            // every failure shows the unavailable message.
            val pages = try {
                renderPages(download(url))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // A PDF with zero pages also counts as unavailable.
            runOnUiThread { if (pages.isNullOrEmpty()) showUnavailable() else showPages(pages) }
        }.start()
    }

    private fun download(url: String): File {
        // A fixed name, so each download overwrites the previous one.
        val file = File(cacheDir, "guide.pdf")
        // The call runs synchronously on this thread. A non-success status throws, which the
        // caller's catch turns into the unavailable message.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        return file
    }

    private fun renderPages(file: File): List<Bitmap> {
        val pages = ArrayList<Bitmap>()
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            val width = resources.displayMetrics.widthPixels
            for (i in 0 until renderer.pageCount) {
                // Bitmap height keeps the page's aspect ratio, multiplying before dividing to keep
                // integer precision. For example, width 1080 and a 612 by 792 page give 1080 * 792
                // / 612 = 1397.
                renderer.openPage(i).use { page ->
                    val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                    // Filled white because rendering draws onto the bitmap as it is, so areas the
                    // page leaves undrawn would otherwise stay transparent.
                    bitmap.eraseColor(Color.WHITE)
                    // With no clip or transform, the whole page is scaled to fill the bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.add(bitmap)
                }
            }
        }
        return pages
    }

    private fun showPages(pages: List<Bitmap>) {
        val container = findViewById<LinearLayoutCompat>(R.id.llPdfPages)
        pages.forEach { bitmap ->
            container.addView(AppCompatImageView(this).apply {
                // Keeps each page's aspect ratio when the vertical container sizes the view.
                adjustViewBounds = true
                setImageBitmap(bitmap)
            })
        }
    }

    private fun showUnavailable() {
        findViewById<MaterialTextView>(R.id.tvPdfMessage).visibility = View.VISIBLE
    }
}
