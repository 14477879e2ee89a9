package com.mellerel.application

/**
 * The privacy dialog's answer: true when the player agrees.
 */
interface DialogListener {
    fun isAgreement(isAgree: Boolean)
}
