// Stand-in for sqflite's database as the app's shrunk copy has it: f, the tasks waiting for no open transaction; l, the open transaction's id.
package com.tekartik.sqflite

class e_2 {
    val f = ArrayList<Any>()
    var l: Int? = null
}
