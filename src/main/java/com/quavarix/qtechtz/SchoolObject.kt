/*
 * Holds one school's name, logo and URL as mutable strings copied from the constructor arguments.
 */
package com.quavarix.qtechtz

class SchoolObject(schoolName: String, schoolLogo:String, schoolUrl:String) {
    var schoolName:String = ""
    var schoolLogo:String = ""
    var schoolUrl:String = ""

    init {
        this.schoolName = schoolName
        this.schoolLogo = schoolLogo
        this.schoolUrl = schoolUrl
    }
}
