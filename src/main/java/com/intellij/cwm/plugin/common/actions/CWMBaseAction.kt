/*
 * Marker interface with no members for Code With Me actions.
 */
package com.intellij.cwm.plugin.common.actions

interface CWMBaseAction
