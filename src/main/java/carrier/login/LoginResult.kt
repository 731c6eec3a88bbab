package carrier.login

// 所有的登录结果回调
interface LoginResult {
  // 状态码
  val code: Int

  // 消息
  val message: String
}
