/* Stand-in for the LeanCloud cloud store's queries: they read LeanCloudObject's in-process store. */
package com.ss.berris.saas

import indi.shinado.piping.saas.IFoundCallback

class LeanCloudQuery private constructor(private val name: String) {

    private val filters = HashMap<String, Any?>()

    fun equalTo(key: String, value: Any?) = apply { filters[key] = value }

    fun find(callback: IFoundCallback) {
        val records = LeanCloudObject.STORE[name].orEmpty().values
        callback.found(records.filter { record -> filters.all { (key, value) -> record.get(key) == value } })
    }

    companion object {
        fun getUsers() = LeanCloudQuery("Users")
    }
}
