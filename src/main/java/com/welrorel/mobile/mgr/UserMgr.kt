package com.welrorel.mobile.mgr

/**
 * The signed-in user's state, set by the sign-in flow (not part of this code).
 */
class UserMgr private constructor() {
    var isLogin = false

    /** The serial number of the VCI in use, null for none. */
    var inUseVci: String? = null

    companion object {
        private val instance = UserMgr()

        fun get() = instance
    }
}
