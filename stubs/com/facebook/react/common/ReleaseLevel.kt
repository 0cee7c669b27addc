/*
 * Stand-in for React Native's ReleaseLevel: which set of React Native features is turned on.
 */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
