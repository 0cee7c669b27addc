/*
 * Stand-in for the PackageList that React Native's autolinking generates. Like Expo's autolinking,
 * it reads each expo-module.config.json on the class path and lists the Android module classes
 * that they name.
 */
package com.facebook.react

import android.app.Application
import org.json.JSONObject

class PackageList(private val application: Application) {
  val packages: List<String>
    get() = application.classLoader.getResources("expo-module.config.json").toList().flatMap { url ->
      val modules = JSONObject(url.readText()).optJSONObject("android")?.optJSONArray("modules")
      List(modules?.length() ?: 0) { modules!!.getString(it) }
    }
}
