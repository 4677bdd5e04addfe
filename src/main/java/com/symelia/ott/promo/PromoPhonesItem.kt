/*
 * Pairs a client id with its phone list; getPhonePosition returns a phone's index, or the list
 * size when it is absent.
 */
package com.symelia.ott.promo

import java.util.ArrayList

data class PromoPhonesItem(val clientId: String, val phonesList: ArrayList<String>) {
    fun getPhonePosition(phone: String): Int {
        var position = 0
        for (listedPhone in phonesList) {
            if (phone == listedPhone) {
                return position
            }
            position++
        }
        return position
    }
}
