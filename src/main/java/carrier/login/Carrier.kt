/*
 * Maps carrier code strings to constants; fromValue throws NoSuchElementException when no code
 * matches.
 */
package carrier.login

/**
 * sim 卡信息
 */
enum class Carrier(val value: String) {
  Unknow("0"),

  // 移动
  ChinaMobile("1"),
  // 联通
  ChinaUnicom("2"),
  // 电信
  ChinaTelecom("3");

  companion object {
    fun fromValue(carrier: String) = values().first { it.value == carrier }
  }
}
