package kotlinx.schema.generator.json

import kotlinx.schema.generator.core.ir.AbstractTypeGraphTransformer
import kotlinx.schema.generator.core.ir.EnumNode
import kotlinx.schema.generator.core.ir.ListNode
import kotlinx.schema.generator.core.ir.MapNode
import kotlinx.schema.generator.core.ir.ObjectNode
import kotlinx.schema.generator.core.ir.PolymorphicNode
import kotlinx.schema.generator.core.ir.PrimitiveKind
import kotlinx.schema.generator.core.ir.PrimitiveNode
import kotlinx.schema.generator.core.ir.TypeGraph
import kotlinx.schema.generator.core.ir.TypeId
import kotlinx.schema.generator.core.ir.TypeNode
import kotlinx.schema.generator.core.ir.TypeRef
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Transforms a [TypeGraph] into a JSON Schema represented as a [JsonObject].
 *
 * This transformer produces JSON Schema objects directly using kotlinx.serialization.json.JsonObject,
 * without any string serialization.
 *
 * ### Example output structure:
 * ```json
 * {
 *   "$id": "User",
 *   "$defs": {
 *     "User": {
 *       "type": "object",
 *       "properties": { "id": { "type": "integer" } },
 *       "required": ["id"],
 *       "additionalProperties": false
 *     }
 *   },
 *   "$ref": "#/$defs/User"
 * }
 * ```
 *
 * ### Polymorphism support:
 * - **Sealed classes/interfaces**: Become `oneOf` with `$ref` to subtypes
 * - **Polymorphic discriminators**: Added as `const` constraint on properties and as required
 */
public class TypeGraphToJsonObjectSchemaTransformer :
    AbstractTypeGraphTransformer<JsonObject, JsonSchemaConfig>(JsonSchemaConfig.default) {

    /**
     * Transform a [TypeGraph] to a JSON Schema [JsonObject].
     *
     * @param graph The type graph to transform
     * @param rootName The name for the schema's `$id` field
     * @return JsonObject containing the complete JSON Schema
     */
    override fun transform(graph: TypeGraph, rootName: String): JsonObject {
        // 1) context & definitions
        val defs = mutableMapOf<String, JsonObject>()

        // Declare mutable lambdas to allow mutual references
        lateinit var emitNode: (TypeId, TypeNode) -> JsonObject
        // The two lambdas call each other through nodeToSchema and refToSchema, so they are
        // declared first and bound later; calling either before that binding throws
        // UninitializedPropertyAccessException.
        lateinit var emitRef: (TypeRef) -> JsonObject

        /** Node -> schema with proper nesting through emitRef(...) */
        fun nodeToSchema(node: TypeNode): JsonObject =
            when (node) {
                is PrimitiveNode -> buildJsonObject {
                    val t = when (node.kind) {
                        PrimitiveKind.STRING -> "string"
                        PrimitiveKind.BOOLEAN -> "boolean"
                        // INT and LONG both map to "integer", and FLOAT and DOUBLE both map to
                        // "number"; the numeric width is not expressed.
                        PrimitiveKind.INT -> "integer"
                        PrimitiveKind.LONG -> "integer"
                        PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> "number"
                    }
                    put("type", t)
                    node.description?.let { put("description", it) }
                }

                is EnumNode -> buildJsonObject {
                    put("type", "string")
                    put("enum", JsonArray(node.entries.map { JsonPrimitive(it) }))
                    node.description?.let { put("description", it) }
                }

                is ObjectNode -> buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        node.properties.forEach { p ->
                            val base = emitRef(p.type)
                            // The property's own description overrides any description carried by
                            // the referenced schema; with a $ref it sits beside the $ref.
                            val merged = if (p.description != null) {
                                base.toMutableMap().apply { put("description", JsonPrimitive(p.description)) }.let {
                                    JsonObject(it)
                                }
                            } else base
                            put(p.name, merged)
                        }
                    })
                    // Always emitted, as an empty array when nothing is required.
                    put("required", JsonArray(node.required.map { JsonPrimitive(it) }))
                    // Keys not listed under properties are rejected.
                    put("additionalProperties", JsonPrimitive(false))
                    node.description?.let { put("description", it) }
                }

                is ListNode -> buildJsonObject {
                    put("type", "array")
                    put("items", emitRef(node.element))
                    node.description?.let { put("description", it) }
                }

                is MapNode -> buildJsonObject {
                    put("type", "object")
                    put("additionalProperties", emitRef(node.value))
                    node.description?.let { put("description", it) }
                }

                is PolymorphicNode -> buildJsonObject {
                    // sealed: oneOf subtypes
                    put("oneOf", buildJsonArray {
                        node.subtypes.forEach { st ->
                            add(buildJsonObject { put("\$ref", "#/\$defs/${st.id}") })
                        }
                    })
                    node.description?.let { put("description", it) }
                }
            }

    /** Combine TypeRef + Node according to nullability */
    fun refToSchema(ref: TypeRef): JsonObject =
        when (ref) {
            is TypeRef.Ref -> {
                // A nullable reference needs a oneOf with a null alternative, because a bare $ref
                // has no "type" to extend into a union.
                if (ref.nullable) {
                    buildJsonObject {
                        put("oneOf", buildJsonArray {
                            add(buildJsonObject { put("\$ref", "#/\$defs/${ref.id}") })
                            add(buildJsonObject { put("type", JsonPrimitive("null")) })
                        })
                    }
                } else {
                    buildJsonObject { put("\$ref", "#/\$defs/${ref.id}") }
                }
            }

            is TypeRef.Inline -> {
                fun wrapNullableType(base: JsonObject) = base.withNullableTypeUnion()
                fun primitiveWithNullability(n: PrimitiveNode): JsonObject {
                    val base = emitNode(TypeId("primitive:${n.kind}"), n)
                    return if (!ref.nullable) base else wrapNullableType(base)
                }

                fun enumWithNullability(n: EnumNode): JsonObject {
                    val base = emitNode(TypeId(n.name), n)
                    return if (!ref.nullable) base else wrapNullableType(base)
                }

                fun listWithNullability(n: ListNode): JsonObject {
                    val base = emitNode(TypeId("list"), n)
                    return if (!ref.nullable) base else wrapNullableType(base)
                }

                fun mapWithNullability(n: MapNode): JsonObject {
                    val base = emitNode(TypeId("map"), n)
                    return if (!ref.nullable) base else wrapNullableType(base)
                }

                when (val n = ref.node) {
                    is PrimitiveNode -> primitiveWithNullability(n)
                    is EnumNode -> enumWithNullability(n)
                    is ListNode -> listWithNullability(n)
                    is MapNode -> mapWithNullability(n)
                    is ObjectNode -> {
                        val base = emitNode(TypeId(n.name), n)
                        if (!ref.nullable) base else wrapNullableType(base)
                    }

                    is PolymorphicNode -> {
                        val base = emitNode(TypeId(n.baseName), n)
                        // The base already holds a oneOf of subtype refs, so it is nested as one
                        // alternative, giving {"oneOf": [{"oneOf": [...]}, {"type": "null"}]},
                        // rather than having null appended to the subtype list.
                        if (!ref.nullable) base else buildJsonObject {
                            put("oneOf", buildJsonArray {
                                add(base)
                                add(buildJsonObject { put("type", JsonPrimitive("null")) })
                            })
                        }
                    }
                }
            }
        }

        // 2) Bind local function references
        emitNode = { _, n -> nodeToSchema(n) }
        // Both lambdas are bound here, before step 3 first uses them.
        emitRef = { r -> refToSchema(r) }

        // 3) Root components -> $defs (nodes with named ids)
        graph.nodes.forEach { (id, node) ->
            // IDs are stored as-is in $defs
            defs[id.value] = emitNode(id, node)
        }

        // 4) Special case: polymorphism with required discriminator => enforce const + required
        graph.nodes.values.filterIsInstance<PolymorphicNode>().forEach { poly ->
            val disc = poly.discriminator
            // Only a discriminator marked required gets the const and required treatment; an
            // optional one leaves the subtype definitions unchanged.
            if (disc != null && disc.required) {
                poly.subtypes.forEach { st ->
                    val key = st.id.value
                    // Subtypes with no entry in defs are skipped and get no const.
                    val current = defs[key] ?: return@forEach

                    val m = current.toMutableMap()

                    // properties
                    val props = (m["properties"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                    // The const value is the subtype id itself, and it replaces any schema already
                    // given for a property with the discriminator's name.
                    props[disc.name] = buildJsonObject { put("const", JsonPrimitive(st.id.value)) }
                    m["properties"] = JsonObject(props)

                    // required
                    val req = (m["required"] as? JsonArray)?.toMutableList() ?: mutableListOf()
                    // Adds the discriminator only if it is not already required, so it never
                    // appears twice.
                    if (req.none { it is JsonPrimitive && it.content == disc.name }) {
                        req.add(JsonPrimitive(disc.name))
                    }
                    m["required"] = JsonArray(req)

                    // Only the $defs entry is replaced; schemas already emitted inline or in the
                    // root are not touched.
                    defs[key] = JsonObject(m)
                }
            }
        }

        // 5) Root schema
        val rootSchema = emitRef(graph.root)

        // 6) Final document: id -> $defs -> root schema content (+ ref if it's a node)

        return buildJsonObject {
            put("\$id", rootName)
            // $defs is left out when the graph holds no nodes.
            if (defs.isNotEmpty()) put("\$defs", JsonObject(defs))
            // Root schema: simply merge it in
            rootSchema.forEach { (k, v) -> put(k, v) }
        }
    }

    /**
     * Convert a simple type schema to include null in the type union.
     *
     * ### Example:
     * Input:  `{"type": "string"}`
     * Output: `{"type": ["string", "null"]}`
     *
     * This works for primitive types, enums, and arrays where the base schema
     * has a simple "type" field; a `oneOf` schema gets a `{"type": "null"}` alternative.
     */
    private fun JsonObject.withNullableTypeUnion(): JsonObject {
        val m = this.toMutableMap()
        val t = m["type"]
        when {
            // A scalar type becomes a two-item union, e.g. "string" becomes ["string", "null"]. If
            // "type" is already an array, the schema is returned unchanged. An enum lists null too,
            // or a null value would still fail the enum.
            t is JsonPrimitive -> {
                m["type"] = JsonArray(listOf(t, JsonPrimitive("null")))
                (m["enum"] as? JsonArray)?.let { m["enum"] = JsonArray(it + JsonNull) }
            }
            m.containsKey("oneOf") -> {
                // A "oneOf" that is not an array is replaced by a list holding only the null
                // alternative.
                val arr = (m["oneOf"] as? JsonArray)?.toMutableList() ?: mutableListOf()
                arr.add(buildJsonObject { put("type", JsonPrimitive("null")) })
                m["oneOf"] = JsonArray(arr)
            }
        }
        return JsonObject(m)
    }
}
