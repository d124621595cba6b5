// Stand-in for Firebase Installations: registering gives the installation a new id.
package com.google.firebase.installations

import java.util.UUID

class FirebaseInstallations {
    var fid: String? = null

    companion object {
        fun d(installations: FirebaseInstallations) {
            installations.fid = UUID.randomUUID().toString()
        }
    }
}
