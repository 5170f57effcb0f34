/*
 * Builds ExpressionTreeNode trees from Gson JSON by hand: node reads an atom or an operation, atom
 * reads one of four atom kinds, and reference and specifier read a name and its chain of steps,
 * calling node again for call parameters and index values. Each level goes through obj, so an
 * element that is not an object fails with a JsonParseException naming the part expected.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads the expression tree form of the layout spec (see ExpressionTreeNode, ExpressionTreeAtom,
 * ExpressionTreeReference and ExpressionTreeReferenceSpecifier for the JSON of each part).
 */
internal class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ExpressionTreeNode = node(json)

    private fun obj(json: JsonElement?, what: String): JsonObject =
        json as? JsonObject ?: throw JsonParseException("Expected a JSON object for $what, got $json")

    /**
     * A missing p1 or p2 reaches obj as null and fails there, so both operands are required.
     */
    private fun node(json: JsonElement?): ExpressionTreeNode {
        val o = obj(json, "ExpressionTreeNode")
        // An object holding both "atom" and "operation" is read as an atom, since atom is checked
        // first.
        o["atom"]?.let { return ExpressionTreeNode.Atom(atom(it)) }
        val operation = o["operation"]?.let { obj(it, "operation") }
            ?: throw JsonParseException("Unrecognized ExpressionTreeNode $json")
        val symbol = operation["op"]?.asString
        val op = symbol?.let { ExpressionOperator.fromSymbol(it) }
            ?: throw JsonParseException("Unknown operator $symbol")
        return ExpressionTreeNode.Operation(op, node(operation["p1"]), node(operation["p2"]))
    }

    private fun atom(json: JsonElement): ExpressionTreeAtom {
        val o = obj(json, "ExpressionTreeAtom")
        // Keys are tried as number, string, numberAndUnit, reference; the first present one
        // decides and other keys are ignored.
        o["number"]?.let { return ExpressionTreeAtom.Number(number(it)) }
        o["string"]?.let { return ExpressionTreeAtom.String(it.asString) }
        o["numberAndUnit"]?.let {
            val nu = obj(it, "numberAndUnit")
            val unitName = nu["unit"]?.asString
            // Unit names match ignoring case, so "PT" and "pt" both give SizeUnit.PT.
            val unit = SizeUnit.entries.firstOrNull { u -> u.name.equals(unitName, ignoreCase = true) }
                ?: throw JsonParseException("Unknown unit $unitName")
            return ExpressionTreeAtom.NumberAndUnit(nu["number"]?.asDouble ?: throw JsonParseException("Missing number in $it"), unit)
        }
        o["reference"]?.let { return ExpressionTreeAtom.Reference(reference(it)) }
        throw JsonParseException("Unrecognized ExpressionTreeAtom $json")
    }

    /**
     * Whole numbers stay Int: 12 gives the Int 12; 3000000000 has no dot but overflows Int, so
     * toIntOrNull gives null and it becomes the Double 3.0E9; 1.5 and 1e3 go straight to Double.
     */
    private fun number(json: JsonElement): Number {
        val text = json.asString
        return if (text.any { it == '.' || it == 'e' || it == 'E' }) json.asDouble else text.toIntOrNull() ?: json.asDouble
    }

    private fun reference(json: JsonElement): ExpressionTreeReference {
        val o = obj(json, "ExpressionTreeReference")
        val name = o["name"]?.asString ?: throw JsonParseException("Reference without name $json")
        // An absent or JSON null specifier leaves the reference without a chain.
        return ExpressionTreeReference(name, o["specifier"]?.takeUnless { it.isJsonNull }?.let { specifier(it) })
    }

    private fun specifier(json: JsonElement): ExpressionTreeReferenceSpecifier {
        val o = obj(json, "ExpressionTreeReferenceSpecifier")
        // optional defaults to false, and next recurses, so a chain of three steps is three nested
        // objects.
        fun parts(key: String): JsonObject? = o[key]?.let { obj(it, key) }
        fun optional(p: JsonObject) = p["optional"]?.asBoolean ?: false
        fun next(p: JsonObject) = p["specifier"]?.takeUnless { it.isJsonNull }?.let { specifier(it) }
        parts("name")?.let {
            val name = it["name"]?.asString ?: throw JsonParseException("Name specifier without name $json")
            return ExpressionTreeReferenceSpecifier.Name(name, optional(it), next(it))
        }
        parts("call")?.let {
            val parameters = it["parameters"]?.asJsonArray?.map { p -> node(p) } ?: emptyList()
            return ExpressionTreeReferenceSpecifier.Call(parameters, optional(it), next(it))
        }
        parts("index")?.let {
            return ExpressionTreeReferenceSpecifier.Index(node(it["value"]), optional(it), next(it))
        }
        throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier $json")
    }
}
