package com.galdalio.clash.webview

import androidx.appcompat.app.AppCompatActivity

// Opened by the customer-service rows; declared in its plainest form.
class CustomerServiceWebView : AppCompatActivity()
