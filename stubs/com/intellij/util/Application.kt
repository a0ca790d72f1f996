// Stand-in for the IDE host: the running application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application get() = Application
