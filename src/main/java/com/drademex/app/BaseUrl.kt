package com.drademex.app

/**
 * The web app's address, ending in '/': the page that MainActivity opens and the host of every
 * server call, so the WebView's session cookie is the one those calls send. The JVM system
 * property `drademex.base_url` points it elsewhere (runs and tests here); a device has none.
 */
val BASE_URL: String
    get() = System.getProperty("drademex.base_url", "https://www.health-sync.example/")
