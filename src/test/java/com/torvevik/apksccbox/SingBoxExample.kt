/*
 * Drives SingBoxModule end to end under Robolectric the way the app would, printing each promise's
 * outcome instead of asserting. HostPromise records what a method settled with, call hands a fresh
 * one to a module method, and hostModule builds the module through SingBoxPackage after pointing
 * nativeLibraryDir at a temp folder. The run installs the stub binary there, prepares it, starts
 * it with the config file named by the config property, fetches the url property through the local
 * proxy if one is given, then stops and invalidates.
 */
package com.torvevik.apksccbox

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.nio.file.Files

/** The host's Promise on the JVM: keeps what the module resolved, or the code and message it rejected with. */
class HostPromise : Promise {
  /**
   * Stays null after a rejection, because fail never touches it.
   */
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  /**
   * Every reject overload ends here, so userInfo is always dropped, and the three-argument
   * overload keeps its message rather than the throwable's.
   */
  private fun fail(code: String?, message: String?) {
    this.code = code
    this.message = message
  }

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  override fun reject(message: String) = fail(null, message)

  /**
   * Only code picks the form, so a rejection made without a code prints as the value, which is
   * then null.
   */
  override fun toString() = if (code == null) "$value" else "rejected $code: $message"
}

/** Calls a module method as the app's JavaScript would and returns what its promise got. */
fun call(method: (Promise) -> Unit) = HostPromise().also(method)

/** React Native's host: a context on Robolectric's application, nativeLibraryDir set as by Android's installer. */
fun hostModule(nativeLibraryDir: File): SingBoxModule {
  val app = RuntimeEnvironment.getApplication()
  app.applicationInfo.nativeLibraryDir = nativeLibraryDir.path
  // single() throws unless the package yields exactly one module.
  return SingBoxPackage().createNativeModules(BridgeReactContext(app)).single() as SingBoxModule
}

@RunWith(RobolectricTestRunner::class)
class SingBoxExample {
  @Test
  fun run() {
    val nativeLibraryDir = Files.createTempDirectory("nativeLibraryDir").toFile()
    // The stub is copied under the name libsingbox.so, which prepareBinary prefers.
    File("stubs/sing-box").copyTo(File(nativeLibraryDir, "libsingbox.so"))
    val module = hostModule(nativeLibraryDir)
    // Returns the promise as well as printing it, so later steps can read its value or code.
    fun show(name: String, method: (Promise) -> Unit) = call(method).also { println("$name -> $it") }
    show("prepareBinary", module::prepareBinary)
    val proxy = show("getLocalProxy", module::getLocalProxy).value as ReadableMap
    // File(null) throws, so the config property must be set.
    val start = show("startWithConfig") { module.startWithConfig(File(System.getProperty("config")).readText(), it) }
    val url = System.getProperty("url")
    // A start that was rejected leaves code set, and then the fetch is skipped.
    if (url != null && start.code == null) {
      val address = InetSocketAddress(proxy.getString("host"), proxy.getInt("port"))
      val connection = URL(url).openConnection(Proxy(Proxy.Type.HTTP, address)) as HttpURLConnection
      val status = connection.responseCode
      // errorStream is null unless the server answered with an error status, so the body comes
      // from inputStream in that case.
      val body = (connection.errorStream ?: connection.inputStream).use { it.readBytes() }
      println("fetch $url -> status $status, ${body.size} bytes")
    }
    show("isRunning", module::isRunning)
    show("stop", module::stop)
    show("isRunning", module::isRunning)
    module.invalidate()
    println("invalidate -> done")
  }
}
