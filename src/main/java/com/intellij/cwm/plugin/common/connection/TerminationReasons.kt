/*
 * Carriers of why a host session or a single guest connection ended.
 */
package com.intellij.cwm.plugin.common.connection

import com.intellij.platform.split.connection.SessionEndedReason

data class CodeWithMeSessionTerminationReasonsData(val reason: SessionEndedReason, val message: String)

data class GuestTerminationReasonsData(val message: String)
