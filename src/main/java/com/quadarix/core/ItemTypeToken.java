package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

/** TypeToken used to deserialize an MPDataSet */
class ItemTypeToken extends TypeToken<MPDataSet>
{
    /**
     * The loader argument is ignored; the subclass only pins MPDataSet as the type for Gson.
     */
    ItemTypeToken(JsonDataSetLoader loader) {}
}
