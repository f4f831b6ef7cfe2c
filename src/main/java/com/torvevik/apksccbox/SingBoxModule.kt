/*
 * A React Native module that runs a proxy binary bundled in the app's native library directory as
 * a child process and exposes it to JavaScript. startWithConfig writes the given JSON to a config
 * file, launches the binary with it, and polls a fixed local port until it accepts connections or
 * the process dies. The process handle is shared by isRunning, stop and invalidate; its merged
 * output is drained on a background thread into a bounded buffer that supplies failure messages.
 * prepareBinary and getLocalProxy only report the binary's location and the fixed endpoint.
 */
package com.torvevik.apksccbox

import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors

class SingBoxModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "SingBoxModule"
    private const val DEFAULT_LOCAL_HOST = "127.0.0.1"
    private const val DEFAULT_LOCAL_PORT = 20000
    private const val DEFAULT_LOCAL_SCHEME = "http"
    /**
     * Total polling budget for readiness; each pass spends at most 300 ms on a connect attempt
     * plus a 150 ms sleep.
     */
    private const val START_TIMEOUT_MS = 6_000L
    private const val BINARY_NAME = "sing-box"
  }

  /**
   * Volatile so isRunning, which reads without the lock, sees the handle written by other threads.
   */
  @Volatile
  private var singBoxProcess: Process? = null
  /**
   * Single thread, so a new process's log reader runs only after the previous reader's stream has
   * ended.
   */
  private val logExecutor = Executors.newSingleThreadExecutor()
  private val recentLogs = ConcurrentLinkedDeque<String>()

  /**
   * Returns the first non-empty candidate in nativeLibraryDir, marking it executable if needed.
   * Otherwise it deletes any copy left in filesDir and returns null.
   */
  private fun ensureBinaryReady(): File? {
    val nativeLibDir = reactContext.applicationInfo.nativeLibraryDir
    if (!nativeLibDir.isNullOrBlank()) {
      val nativeCandidates = listOf(
        File(nativeLibDir, "libsingbox.so"),
        File(nativeLibDir, "libsing-box.so"),
      )
      val nativeFile = nativeCandidates.firstOrNull { it.exists() && it.length() > 0 }
      if (nativeFile != null) {
        if (!nativeFile.canExecute()) {
          nativeFile.setExecutable(true)
        }
        return nativeFile
      }
    }

    val targetFile = File(reactContext.filesDir, BINARY_NAME)
    if (targetFile.exists()) {
      // 清理 filesDir 中残留的二进制
      targetFile.delete()
    }
    return null
  }

  /**
   * exitValue throws IllegalThreadStateException while the process still runs, which is mapped to
   * null.
   */
  private fun getProcessExitCodeIfExited(process: Process): Int? {
    return try {
      process.exitValue()
    } catch (_: IllegalThreadStateException) {
      null
    }
  }

  /**
   * True only if a TCP connect succeeds within timeoutMs. Any exception counts as closed, and use
   * closes the socket either way.
   */
  private fun isLocalPortOpen(
    host: String,
    port: Int,
    timeoutMs: Int,
  ): Boolean {
    return try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), timeoutMs)
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  private fun pushLogLine(line: String) {
    recentLogs.addLast(line)
    // Keeps at most 80 lines by dropping the oldest. For example, the 81st line added evicts the
    // first.
    while (recentLogs.size > 80) {
      recentLogs.pollFirst()
    }
  }

  private fun snapshotRecentLogs(): String {
    if (recentLogs.isEmpty()) {
      return ""
    }
    // Joined into one line so it can be appended to a rejection message.
    return recentLogs.joinToString(" | ")
  }

  /**
   * Reads until the stream ends, which happens when the process exits or is destroyed. Read errors
   * end the loop silently.
   */
  private fun tailLogs(process: Process) {
    logExecutor.submit {
      try {
        InputStreamReader(process.inputStream).useLines { lines ->
          lines.forEach { line ->
            pushLogLine(line)
          }
        }
      } catch (_: Exception) {
        // ignore
      }
    }
  }

  private fun waitForLocalProxyReady(
    process: Process,
    host: String,
    port: Int,
    timeoutMs: Long,
  ): Boolean {
    // Wall-clock deadline. With the 6000 ms budget, polling stops once 6000 ms have passed, even
    // mid-sequence.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      // A dead process cannot start listening, so give up early.
      if (!process.isAlive) {
        return false
      }
      if (isLocalPortOpen(host, port, 300)) {
        return true
      }
      Thread.sleep(150)
    }
    return false
  }

  override fun getName(): String = "SingBox"

  /**
   * Stops the process under the same lock as start and stop, then interrupts the log thread.
   * Errors are swallowed so super.invalidate still runs.
   */
  override fun invalidate() {
    try {
      synchronized(this) {
        singBoxProcess?.destroy()
        singBoxProcess = null
      }
      logExecutor.shutdownNow()
    } catch (_: Exception) {
      // ignore
    }
    super.invalidate()
  }

  @ReactMethod
  fun isRunning(promise: Promise) {
    promise.resolve(singBoxProcess?.isAlive == true)
  }

  /**
   * Fixed values; the result does not depend on whether a process is running.
   */
  @ReactMethod
  fun getLocalProxy(promise: Promise) {
    val result = Arguments.createMap().apply {
      putString("host", DEFAULT_LOCAL_HOST)
      putInt("port", DEFAULT_LOCAL_PORT)
      putString("scheme", DEFAULT_LOCAL_SCHEME)
    }
    promise.resolve(result)
  }

  /**
   * A missing binary resolves with ready=false rather than rejecting; only thrown exceptions
   * reject.
   */
  @ReactMethod
  fun prepareBinary(promise: Promise) {
    try {
      val file = ensureBinaryReady()
      if (file == null) {
        val result = Arguments.createMap().apply {
          putBoolean("ready", false)
          putString(
            "message",
            "未找到可执行内核，请确认已打包 jniLibs/<abi>/libsingbox.so",
          )
          putString("abi", Build.SUPPORTED_ABIS.joinToString())
        }
        promise.resolve(result)
        return
      }

      val result = Arguments.createMap().apply {
        putBoolean("ready", true)
        putString("path", file.absolutePath)
        putString("abi", Build.SUPPORTED_ABIS.joinToString())
      }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("PREPARE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun startWithConfig(configJson: String, promise: Promise) {
    // The alive check is made under the lock; a handle that exists but has exited does not block a
    // new start.
    synchronized(this) {
      if (singBoxProcess?.isAlive == true) {
        promise.reject("ALREADY_RUNNING", "sing-box 已在运行中")
        return
      }
    }

    try {
      val binary = ensureBinaryReady()
      if (binary == null) {
        promise.reject(
          "BINARY_NOT_FOUND",
          "未找到 sing-box 二进制，请确认已打包 jniLibs/<abi>/libsingbox.so",
        )
        return
      }

      val workDir = File(reactContext.filesDir, "singbox")
      workDir.mkdirs()

      val configFile = File(workDir, "config.json")
      // outputStream truncates, so each start replaces the previous config entirely.
      configFile.outputStream().use { output ->
        output.write(configJson.toByteArray(StandardCharsets.UTF_8))
      }

      if (!binary.canExecute()) {
        binary.setExecutable(true)
      }

      // Cleared so a failure message shows only this run's output.
      recentLogs.clear()
      // stderr is merged into stdout so the single log reader captures both.
      val process = ProcessBuilder(binary.absolutePath, "run", "-c", configFile.absolutePath)
        .directory(workDir)
        .redirectErrorStream(true)
        .start()

      // Stored before waiting so stop and isRunning can see the process during startup.
      singBoxProcess = process
      tailLogs(process)

      val ready = waitForLocalProxyReady(
        process = process,
        host = DEFAULT_LOCAL_HOST,
        port = DEFAULT_LOCAL_PORT,
        timeoutMs = START_TIMEOUT_MS,
      )

      if (!ready) {
        val errorMsg = buildString {
          append("内核未成功监听本地端口 ${DEFAULT_LOCAL_HOST}:${DEFAULT_LOCAL_PORT}。")
          val exitCode = getProcessExitCodeIfExited(process)
          if (exitCode != null) {
            append("进程已退出，exitCode=")
            append(exitCode)
            append("。")
          }
          val logs = snapshotRecentLogs()
          if (logs.isNotBlank()) {
            append("最近日志：")
            append(logs)
          }
        }
        // Kills a process that is alive but not listening, and clears the handle so the next start
        // is not rejected as ALREADY_RUNNING.
        process.destroy()
        singBoxProcess = null
        promise.reject(
          "START_FAILED",
          errorMsg,
        )
        return
      }

      val result = Arguments.createMap().apply {
        putBoolean("running", true)
        putString("localHost", DEFAULT_LOCAL_HOST)
        putInt("localPort", DEFAULT_LOCAL_PORT)
        putString("localScheme", DEFAULT_LOCAL_SCHEME)
      }
      promise.resolve(result)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to start sing-box", e)
      promise.reject("START_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      synchronized(this) {
        singBoxProcess?.destroy()
        // Blocks until the process has exited, so true is resolved only afterward; with no process
        // it resolves true immediately.
        singBoxProcess?.waitFor()
        singBoxProcess = null
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("STOP_FAILED", e.message, e)
    }
  }
}
