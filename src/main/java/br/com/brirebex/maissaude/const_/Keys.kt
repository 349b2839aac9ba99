/*
 * Holds shared string key constants; the private constructor prevents creating instances.
 */
package br.com.brirebex.maissaude.const_

class Keys private constructor() {
    companion object {
        const val SAVE_INSTANCE_NAVIGATION_ID = "SAVE_INSTANCE_NAVIGATION_ID"
    }

}
