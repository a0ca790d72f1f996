/*
 * Host session states published through CwmConnectionStatusService; tests expect null when no
 * state applies.
 */
package com.jetbrains.codeWithMe.model

enum class CWMSessionStatus {
  FREE_SESSION,
  FREE_SESSION_STOPPED,
  EXPIRED,
  LICENSED_SESSION,
}
