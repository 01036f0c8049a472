/*
 * Supplies the server base URL, read once from the qtechtz.baseUrl system property with a built-in
 * default.
 */
package com.quavarix.qtechtz

class Config {
    companion object{
        val baseUrl: String = System.getProperty("qtechtz.baseUrl", "https://schools.example/")
    }
}
