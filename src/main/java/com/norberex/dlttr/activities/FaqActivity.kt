/*
 * Shows the FAQ as a bundled HTML asset in a WebView under the shared toolbar, and closes the
 * screen when the home arrow is pressed.
 */
package com.norberex.dlttr.activities

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import com.norberex.dlttr.R
import java.util.Locale

class FaqActivity : BaseActivity() {

    /**
     * Lazy, so the lookup runs on first use in onCreate after setContentView; touching it earlier
     * would find no view and the cast would fail.
     */
    private val mWebView: WebView by lazy {
        findViewById(R.id.web_view) as WebView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.faq_activity)

        initActionBar(findViewById(R.id.toolbar) as Toolbar?)
        setTitle(R.string.preference_faq_title)


        // Only the language code is compared, so any Russian locale such as ru_RU gets faq_ru.htm
        // and every other language gets faq_en.htm.
        when (Locale.getDefault().language) {
            "ru" -> mWebView.loadUrl("file:///android_asset/faq_ru.htm")
            else -> mWebView.loadUrl("file:///android_asset/faq_en.htm")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // finish() does not consume the event; the item still falls through to super.
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
