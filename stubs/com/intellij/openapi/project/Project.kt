// Stand-in for the IDE host: an open project, its services, and the plugin descriptor it loads.
package com.intellij.openapi.project

import com.jetbrains.rd.platform.util.idea.LifetimedService
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

interface DumbAware

class Project(val name: String) {
  @Volatile
  var isDisposed: Boolean = false
    private set

  private val services = HashMap<Class<*>, Any>()

  /** One instance a class; an interface is created through the implementation that plugin.xml names. */
  fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
    val service = services[serviceClass] ?: run {
      val implementation = PluginDescriptor.serviceImplementations[serviceClass.name]?.let { Class.forName(it) } ?: serviceClass
      val constructor = implementation.constructors.single()
      (if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance())
        .also { services[serviceClass] = it }
    }
    serviceClass.cast(service)
  }

  fun close() {
    isDisposed = true
    synchronized(services) { services.values.toList() }.filterIsInstance<LifetimedService>().forEach { it.dispose() }
  }
}

/** The plugin's META-INF/plugin.xml, as the host reads it. */
internal object PluginDescriptor {
  private val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(PluginDescriptor::class.java.getResourceAsStream("/META-INF/plugin.xml"))

  private fun elements(tag: String): List<Element> =
    document.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  val serviceImplementations: Map<String, String> =
    elements("projectService").associate { it.getAttribute("serviceInterface") to it.getAttribute("serviceImplementation") }

  val actionClasses: Map<String, String> = elements("action").associate { it.getAttribute("id") to it.getAttribute("class") }
}
