package carrier.login

/**
 * The mobile auth page's own layouts and the views that initCmAuthPage binds.
 */
object LayoutRes {
    val authPage = R.layout.cm_auth_page
    val clausePage = R.layout.cm_clause_page
}

object IdRes {
    val navBack = R.id.navBack
    val authSwitch = R.id.authSwitch
}
