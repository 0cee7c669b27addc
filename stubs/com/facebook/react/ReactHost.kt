/*
 * Stand-in for React Native's ReactHost. It holds the Expo AppContext, through which JavaScript's
 * calls reach the native modules.
 */
package com.facebook.react

import expo.modules.kotlin.AppContext

class ReactHost(val appContext: AppContext)
