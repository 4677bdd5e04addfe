/*
 * Holds the account details that PersonalLoader.parseUser builds and PersonalInformationFragment
 * shows; every field is mutable.
 */
package com.symelia.ott.personalaccount

data class User(
    var personalAccount: String,
    var firstName: String,
    var middleName: String,
    var lastName: String,
    var balance: Double,
    var bonusBalance: Int,
    var phone: String,
    var address: String,
    var email: String
)
