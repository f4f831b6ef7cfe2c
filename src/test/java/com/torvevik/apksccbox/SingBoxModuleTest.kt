/*
 * Checks SingBoxModule against the stub binary under Robolectric, reading each promise through
 * call and map. Each test installs the stub into a fresh nativeLibraryDir only when it needs one,
 * and tearDown invalidates the module and waits for its child processes, so a test never inherits
 * a running proxy or a bound port 20000.
 */
package com.torvevik.apksccbox

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SingBoxModuleTest {
  /**
   * Relative paths resolve against the test run's working directory.
   */
  private val config = File("sample-config.json").readText()
  /**
   * JUnit builds a new instance for each test, so each test gets its own folder and module.
   */
  private val nativeLibraryDir = Files.createTempDirectory("nativeLibraryDir").toFile()
  private val module = hostModule(nativeLibraryDir)
  private val filesDir = RuntimeEnvironment.getApplication().filesDir

  /**
   * copyTo does not overwrite, so each name can be installed only once per test.
   */
  private fun install(name: String = "libsingbox.so") = File("stubs/sing-box").copyTo(File(nativeLibraryDir, name))

  /**
   * Throws ClassCastException if the promise was rejected, since value is then null.
   */
  private fun map(method: (Promise) -> Unit) = call(method).value as ReadableMap

  /** Waits for every process the module started to end, so port 20000 is free again. */
  private fun awaitProcessesEnded() = ProcessHandle.current().children().forEach { it.onExit().get(5, TimeUnit.SECONDS) }

  @After
  fun tearDown() {
    module.invalidate()
    awaitProcessesEnded()
  }

  @Test
  fun packageRegistersTheModuleAlone() {
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    assertEquals(listOf("SingBox"), SingBoxPackage().createNativeModules(context).map { it.name })
    assertTrue(SingBoxPackage().createViewManagers(context).isEmpty())
  }

  @Test
  fun getLocalProxyNamesTheHttpProxy() {
    // The port is written as 20000.0 because the map hands numbers back as Double, and an Int
    // 20000 would not equal it.
    val proxy = mapOf("host" to "127.0.0.1", "port" to 20000.0, "scheme" to "http")
    assertEquals(proxy, map(module::getLocalProxy).toHashMap())
  }

  @Test
  fun withoutABinaryNothingRuns() {
    assertEquals(false, call(module::isRunning).value)
    // A leftover binary in filesDir must be deleted when no library is found.
    val leftover = File(filesDir, "sing-box").apply { writeText("old") }
    val prepared = map(module::prepareBinary)
    assertFalse(prepared.getBoolean("ready"))
    assertTrue(prepared.getString("message")!!.contains("libsingbox.so"))
    assertFalse(leftover.exists())
    assertEquals("BINARY_NOT_FOUND", call { module.startWithConfig(config, it) }.code)
  }

  @Test
  fun prepareBinaryPrefersLibsingboxAndSkipsEmptyFiles() {
    val main = install()
    val prepared = map(module::prepareBinary)
    assertTrue(prepared.getBoolean("ready"))
    assertEquals(main.absolutePath, prepared.getString("path"))
    val dashed = install("libsing-box.so")
    assertEquals(main.absolutePath, map(module::prepareBinary).getString("path"))
    // An empty libsingbox.so is passed over, so the search falls back to libsing-box.so.
    main.writeText("")
    assertEquals(dashed.absolutePath, map(module::prepareBinary).getString("path"))
  }

  @Test
  fun startServesTheProxyUntilStop() {
    install()
    val started = mapOf("running" to true, "localHost" to "127.0.0.1", "localPort" to 20000.0, "localScheme" to "http")
    assertEquals(started, map { module.startWithConfig(config, it) }.toHashMap())
    // The config is stored verbatim under filesDir/singbox before launch.
    assertEquals(config, File(filesDir, "singbox/config.json").readText())
    assertEquals(true, call(module::isRunning).value)
    // The Socket constructor throws if nothing is listening, so this line proves the proxy port is
    // open.
    Socket("127.0.0.1", 20000).close()
    assertEquals("ALREADY_RUNNING", call { module.startWithConfig(config, it) }.code)
    // Taken before stop, since a process that has ended no longer shows among the children.
    val child = ProcessHandle.current().children().findFirst().get()
    assertEquals(true, call(module::stop).value)
    // stop has to end the child before it resolves true.
    assertFalse(child.isAlive)
    assertEquals(false, call(module::isRunning).value)
  }

  @Test
  fun aConfigThatFailsIsReportedAndAGoodOneStartsAfterIt() {
    install()
    // The stub rejects this config, exits with 1 and writes FATAL, and the rejection message has
    // to carry both.
    val failed = call { module.startWithConfig("not json", it) }
    assertEquals("START_FAILED", failed.code)
    assertTrue(failed.message!!.contains("exitCode=1"))
    assertTrue(failed.message!!.contains("FATAL"))
    assertEquals(false, call(module::isRunning).value)
    assertTrue(map { module.startWithConfig(config, it) }.getBoolean("running"))
  }

  @Test
  fun invalidateEndsTheProcess() {
    install()
    map { module.startWithConfig(config, it) }
    module.invalidate()
    // get times out after five seconds if invalidate leaves the child alive, which fails the test.
    awaitProcessesEnded()
  }
}
