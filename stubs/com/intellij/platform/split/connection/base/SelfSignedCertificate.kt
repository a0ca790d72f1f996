// Stand-in for the IDE host's network layer: the host's certificate.
package com.intellij.platform.split.connection.base

object SelfSignedCertificate {
  data class SelfSignedCertificateData(val fingerprint: String)
}
