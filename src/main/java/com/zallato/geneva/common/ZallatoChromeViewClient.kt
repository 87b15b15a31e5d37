/*
 * Chrome client that hands file-chooser requests to a lambda from the caller and logs page console
 * output. onShowFileChooser passes the WebView's callback and params straight to that lambda and
 * returns true, so the lambda owns the callback and must eventually call onReceiveValue, with null
 * to cancel.
 */
package com.zallato.geneva.common

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.google.accompanist.web.AccompanistWebChromeClient

class ZallatoChromeViewClient(
    onChooseEvent: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Unit
    ) : AccompanistWebChromeClient() {

    val onEvent = onChooseEvent

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        Log.d("ZallatoWebView","**** onShowFileChooser - ${fileChooserParams?.acceptTypes?.contentToString()} - ${filePathCallback.toString()} - ${fileChooserParams.toString()}")
        onEvent(filePathCallback, fileChooserParams)
        // Returning true claims the request, so WebView waits on filePathCallback instead of
        // cancelling the chooser.
        return true
    }

    override fun onConsoleMessage(
        consoleMessage: ConsoleMessage?
    ): Boolean {
        Log.d("WebView", "JS Console: ${consoleMessage?.message()}")
        // Returning true marks the message handled, so WebView skips its default console logging.
        return true
    }
}
