/*
 * Adds five custom deserializers to a GsonBuilder, so it has to run before create for the layout
 * spec types to parse; every ExpressionTreeNode field then goes through
 * ExpressionTreeNodeDeserializer.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder

/**
 * Registers the deserializers the layout spec model needs.
 */
fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    gsonBuilder.registerTypeAdapter(ChildLayout::class.java, ChildLayoutDeserializer())
    gsonBuilder.registerTypeAdapter(ColorVariantsOrReference::class.java, ColorVariantsOrReferenceDeserializer())
    gsonBuilder.registerTypeAdapter(DataNode::class.java, DataNodeDeserializer())
    gsonBuilder.registerTypeAdapter(TemplateBody::class.java, TemplateBodyDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeNode::class.java, ExpressionTreeNodeDeserializer())
}
