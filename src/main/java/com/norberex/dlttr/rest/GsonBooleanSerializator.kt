package com.norberex.dlttr.rest

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

// Reads the integer 1 as true and anything else as false
class GsonBooleanSerializator : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?,
                             context: JsonDeserializationContext?): Boolean? {
        return json != null && json.asInt == 1
    }


}
