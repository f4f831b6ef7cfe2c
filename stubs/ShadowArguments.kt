// Stand-in for the React Native host on a desktop JVM: a Robolectric shadow of Arguments whose
// createMap() returns React Native's own JavaOnlyMap, since WritableNativeMap's JNI library can't
// load here. Registered in src/test/resources/robolectric.properties.
package stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
