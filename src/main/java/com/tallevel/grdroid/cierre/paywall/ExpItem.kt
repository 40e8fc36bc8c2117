/*
 * Plain holder for one experience rule. quantity and period start at 0, which reads as always
 * closed until they are set.
 */
package com.tallevel.grdroid.cierre.paywall

/**
 * One experience element of the AppExperience: quantity/period -1/-1 always open, 0/0 always closed,
 * both positive = quantity free contents every period days.
 */
class ExpItem {
    var id: String? = null
    var name: String? = null
    var quantity: Int = 0
    var period: Int = 0
}
