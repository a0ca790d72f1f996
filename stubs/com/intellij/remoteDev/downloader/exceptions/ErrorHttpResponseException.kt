// Stand-in for the IDE host's HTTP layer: an HTTP error answer.
package com.intellij.remoteDev.downloader.exceptions

class ErrorHttpResponseException(val responseCode: Int, message: String) : Exception(message)
