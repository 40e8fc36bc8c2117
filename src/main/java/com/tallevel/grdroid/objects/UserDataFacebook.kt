/*
 * Plain holder whose fields are all null until set.
 */
package com.tallevel.grdroid.objects

/**
 * Facebook profile data of the signed-in user, filled from the Graph "me" request.
 */
class UserDataFacebook {
    var profileID: String? = null
    var name: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var tokenForBusiness: String? = null
    var profilePicture: String? = null

    /**
     * Prints every field as it stands, email and tokenForBusiness included.
     */
    override fun toString(): String {
        return "UserDataFacebook(profileID=$profileID, name=$name, firstName=$firstName, lastName=$lastName, " +
                "email=$email, tokenForBusiness=$tokenForBusiness, profilePicture=$profilePicture)"
    }
}
