/*
 * Network type codes; fromValue throws NoSuchElementException when no constant matches.
 */
package carrier.login

enum class NetworkType(val value: String) {
  // 无网络
  NoNet("0"),

  Traffic("1"),

  Wifi("2"),

  WifiTraffic("3");

  companion object {
    fun fromValue(networkType: String) = values().first { it.value == networkType }
  }
}
