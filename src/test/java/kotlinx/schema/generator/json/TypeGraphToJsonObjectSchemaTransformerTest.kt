package kotlinx.schema.generator.json

import kotlinx.schema.generator.core.ir.Discriminator
import kotlinx.schema.generator.core.ir.EnumNode
import kotlinx.schema.generator.core.ir.ListNode
import kotlinx.schema.generator.core.ir.MapNode
import kotlinx.schema.generator.core.ir.ObjectNode
import kotlinx.schema.generator.core.ir.PolymorphicNode
import kotlinx.schema.generator.core.ir.PrimitiveKind
import kotlinx.schema.generator.core.ir.PrimitiveNode
import kotlinx.schema.generator.core.ir.Property
import kotlinx.schema.generator.core.ir.SubtypeRef
import kotlinx.schema.generator.core.ir.TypeGraph
import kotlinx.schema.generator.core.ir.TypeId
import kotlinx.schema.generator.core.ir.TypeNode
import kotlinx.schema.generator.core.ir.TypeRef
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class TypeGraphToJsonObjectSchemaTransformerTest {

    private fun inline(node: TypeNode, nullable: Boolean = false) = TypeRef.Inline(node, nullable)
    private fun primitive(kind: PrimitiveKind, nullable: Boolean = false) = inline(PrimitiveNode(kind), nullable)
    private fun ref(id: String, nullable: Boolean = false) = TypeRef.Ref(TypeId(id), nullable)
    private fun obj(name: String, vararg props: Property, required: Set<String> = emptySet()) =
        ObjectNode(name, props.toList(), required)
    private fun poly(discriminator: Discriminator?, vararg subtypes: String) =
        PolymorphicNode("P", subtypes.map { SubtypeRef(TypeId(it)) }, discriminator)

    private val string = primitive(PrimitiveKind.STRING)
    private val enum = EnumNode("E", listOf("X"))

    /** Transforms the graph as a caller does and compares the whole document, key order included. */
    private fun assertSchema(expected: String, root: TypeRef, vararg nodes: Pair<String, TypeNode>) {
        val graph = TypeGraph(root, nodes.associate { (id, node) -> TypeId(id) to node })
        val actual = TypeGraphToJsonObjectSchemaTransformer().transform(graph, "Root")
        assertEquals(Json.parseToJsonElement(expected).toString(), actual.toString())
    }

    @Test
    fun graphBecomesDocumentWithDefsAndRootRef() = assertSchema(
        $$"""{"$id":"Root","$defs":{
            "User":{"type":"object","properties":{"role":{"$ref":"#/$defs/E"}},"required":["role"],"additionalProperties":false},
            "E":{"type":"string","enum":["X"]}},
          "$ref":"#/$defs/User"}""",
        ref("User"),
        "User" to obj("User", Property("role", ref("E")), required = setOf("role")),
        "E" to enum,
    )

    @Test
    fun eachKindOfNodeGetsItsSchema() = assertSchema(
        $$"""{"$id":"Root","$defs":{"All":{"type":"object","properties":{
            "s":{"type":"string"},"b":{"type":"boolean"},"i":{"type":"integer"},"l":{"type":"integer"},
            "f":{"type":"number"},"d":{"type":"number"},"e":{"type":"string","enum":["X"]},
            "list":{"type":"array","items":{"type":"string"}},
            "map":{"type":"object","additionalProperties":{"type":"integer"}},
            "p":{"oneOf":[{"$ref":"#/$defs/A"},{"$ref":"#/$defs/B"}]}},
          "required":[],"additionalProperties":false,"description":"all kinds"}},
          "$ref":"#/$defs/All"}""",
        ref("All"),
        "All" to ObjectNode(
            "All",
            PrimitiveKind.entries.map { Property(it.name.take(1).lowercase(), primitive(it)) } + listOf(
                Property("e", inline(enum)),
                Property("list", inline(ListNode(string))),
                Property("map", inline(MapNode(primitive(PrimitiveKind.INT)))),
                Property("p", inline(poly(null, "A", "B"))),
            ),
            emptySet(),
            "all kinds",
        ),
    )

    @Test
    fun nullableReferencesAllowNull() = assertSchema(
        $$"""{"$id":"Root","$defs":{"E":{"type":"string","enum":["X"]}},
          "type":["object","null"],"properties":{
            "r":{"oneOf":[{"$ref":"#/$defs/E"},{"type":"null"}]},
            "s":{"type":["string","null"]},
            "e":{"type":["string","null"],"enum":["X",null]},
            "list":{"type":["array","null"],"items":{"type":"string"}},
            "map":{"type":["object","null"],"additionalProperties":{"type":"string"}},
            "p":{"oneOf":[{"oneOf":[{"$ref":"#/$defs/A"}]},{"type":"null"}]}},
          "required":[],"additionalProperties":false}""",
        inline(
            obj(
                "O",
                Property("r", ref("E", nullable = true)),
                Property("s", primitive(PrimitiveKind.STRING, nullable = true)),
                Property("e", inline(enum, nullable = true)),
                Property("list", inline(ListNode(string), nullable = true)),
                Property("map", inline(MapNode(string), nullable = true)),
                Property("p", inline(poly(null, "A"), nullable = true)),
            ),
            nullable = true,
        ),
        "E" to enum,
    )

    @Test
    fun requiredDiscriminatorBecomesConstOfEachSubtype() = assertSchema(
        $$"""{"$id":"Root","$defs":{
            "P":{"oneOf":[{"$ref":"#/$defs/A"},{"$ref":"#/$defs/B"}]},
            "A":{"type":"object","properties":{"x":{"type":"string"},"kind":{"const":"A"}},"required":["x","kind"],"additionalProperties":false},
            "B":{"type":"object","properties":{"kind":{"const":"B"}},"required":["kind"],"additionalProperties":false}},
          "$ref":"#/$defs/P"}""",
        ref("P"),
        "P" to poly(Discriminator("kind", required = true), "A", "B"),
        "A" to obj("A", Property("x", string), required = setOf("x")),
        "B" to obj("B"),
    )

    @Test
    fun propertyDescriptionOverridesReferencedSchema() = assertSchema(
        $$"""{"$id":"Root","$defs":{"E":{"type":"string","enum":["X"],"description":"enum"}},
          "type":"object","properties":{
            "s":{"type":"string","description":"outer"},
            "r":{"$ref":"#/$defs/E","description":"property"}},
          "required":[],"additionalProperties":false}""",
        inline(
            obj(
                "O",
                Property("s", inline(PrimitiveNode(PrimitiveKind.STRING, "inner")), "outer"),
                Property("r", ref("E"), "property"),
            ),
        ),
        "E" to EnumNode("E", listOf("X"), "enum"),
    )

    @Test
    fun discriminatorAlreadyRequiredIsListedOnceWithItsSchemaReplaced() = assertSchema(
        $$"""{"$id":"Root","$defs":{
            "P":{"oneOf":[{"$ref":"#/$defs/A"}]},
            "A":{"type":"object","properties":{"kind":{"const":"A"}},"required":["kind"],"additionalProperties":false}},
          "$ref":"#/$defs/P"}""",
        ref("P"),
        "P" to poly(Discriminator("kind", required = true), "A"),
        "A" to obj("A", Property("kind", string), required = setOf("kind")),
    )

    @Test
    fun optionalDiscriminatorLeavesSubtypesUnchanged() = assertSchema(
        $$"""{"$id":"Root","$defs":{
            "P":{"oneOf":[{"$ref":"#/$defs/A"}]},
            "A":{"type":"object","properties":{},"required":[],"additionalProperties":false}},
          "$ref":"#/$defs/P"}""",
        ref("P"),
        "P" to poly(Discriminator("kind", required = false), "A"),
        "A" to obj("A"),
    )

    @Test
    fun subtypeWithoutNodeIsSkippedWhileOthersGetTheirConst() = assertSchema(
        $$"""{"$id":"Root","$defs":{
            "P":{"oneOf":[{"$ref":"#/$defs/Missing"},{"$ref":"#/$defs/A"}]},
            "A":{"type":"object","properties":{"kind":{"const":"A"}},"required":["kind"],"additionalProperties":false}},
          "$ref":"#/$defs/P"}""",
        ref("P"),
        "P" to poly(Discriminator("kind", required = true), "Missing", "A"),
        "A" to obj("A"),
    )

    @Test
    fun emptyGraphHasNoDefsAndInlineRootIsMergedBesideId() = assertSchema(
        $$"""{"$id":"Root","type":"array","items":{"type":"string"}}""",
        inline(ListNode(string)),
    )
}
