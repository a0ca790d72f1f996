// Stand-in for the IDE host: the session of one connected client.
package com.intellij.openapi.client

class ClientSession(val clientId: String)
