// Stand-in for com.google.firebase.ktx.Firebase (Firebase common KTX): the receiver of the KTX extensions.
package com.google.firebase.ktx

object Firebase
