/*
 * Pre-login outcome codes with the same layout as LoginStatus: positive values for success per
 * carrier, -1 and -2 for environment failures, and carrier errors grouped in the -10s, -20s and
 * -30s.
 */
package carrier.login

// 登录状态
enum class PreLoginStatus(override val code: Int, override val message: String) :
        LoginResult {
    CmOk(1, "移动预登录成功"),
    CuOk(2, "联通预登录成功"),
    CtOk(3, "电信预登录成功"),
    NoSupport(-1, "当前系统环境不支持一键登录"),
    NoCarrier(-2, "运营商读取失败"),

    /************************* 移动部分 */
    CmInitErr(-10, "移动sdk未初始化"),
    CmError(-11, "移动返回错误结果码"),

    /************************* 联通部分 */
    CuInitErr(-20, "联通sdk未初始化"),
    CuParseJsonErr(-21, "联通一键登录返回数据解析失败"),
    CuError(-22, "联通返回错误结果码"),

    /************************* 电信部分 */
    CtInitErr(-30, "电信sdk未初始化"),
    CtParseJsonErr(-31, "电信一键登录返回数据解析失败"),
    CtError(-32, "电信返回错误结果码")
}
