/*
 * Stand-in for the LeanCloud cloud store: an in-process store of records by class name. save() adds
 * a record under a new objectId, or updates the one that it names; an update of an objectId that
 * does not exist fails, as the service's does.
 */
package com.ss.berris.saas

import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback

class LeanCloudObject : ISObject {

    private var name = ""
    private var id: String? = null
    private val values = HashMap<String, Any?>()

    fun setName(name: String) {
        this.name = name
    }

    fun setObjectId(objectId: String) {
        id = objectId
    }

    fun put(key: String, value: Any?) {
        values[key] = value
    }

    override fun getObjectId() = id

    override fun get(key: String) = values[key]

    fun save(callback: ISucceedCallback) {
        val records = STORE.getOrPut(name) { LinkedHashMap() }
        val objectId = id
        if (objectId == null) {
            val record = LeanCloudObject()
            record.name = name
            record.id = (++lastId).toString()
            record.values.putAll(values)
            records[record.id!!] = record
            id = record.id
        } else {
            val record = records[objectId] ?: return callback.onFail("$name has no object $objectId")
            record.values.putAll(values)
        }
        callback.onSucceed(id)
    }

    companion object {
        internal val STORE = HashMap<String, MutableMap<String, LeanCloudObject>>()
        private var lastId = 0
    }
}
