/*
 * An event that carries a result-view style as an Int.
 */
package com.ss.arison.result.horizontal

class ResultViewEvent(val style: Int)
