/*
 * Builds by hand a type graph for a user with a nullable nickname, an enum role and a polymorphic
 * pet, then turns it into a JSON Schema object and prints it indented. Named nodes are keyed by
 * TypeId and reached through TypeRef.Ref, while primitives are inlined.
 */
import kotlinx.schema.generator.core.ir.Discriminator
import kotlinx.schema.generator.core.ir.EnumNode
import kotlinx.schema.generator.core.ir.ObjectNode
import kotlinx.schema.generator.core.ir.PolymorphicNode
import kotlinx.schema.generator.core.ir.PrimitiveKind
import kotlinx.schema.generator.core.ir.PrimitiveNode
import kotlinx.schema.generator.core.ir.Property
import kotlinx.schema.generator.core.ir.SubtypeRef
import kotlinx.schema.generator.core.ir.TypeGraph
import kotlinx.schema.generator.core.ir.TypeId
import kotlinx.schema.generator.core.ir.TypeRef
import kotlinx.schema.generator.json.TypeGraphToJsonObjectSchemaTransformer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Builds a small type graph by hand and prints its JSON Schema. */
fun main() {
    // Only nickname passes nullable = true, so only its type also admits null.
    fun primitive(kind: PrimitiveKind, nullable: Boolean = false) = TypeRef.Inline(PrimitiveNode(kind), nullable)
    // The nodes are put in a linkedMapOf, so $defs keeps the order User, Role, Pet, Cat, Dog.
    val graph = TypeGraph(
        root = TypeRef.Ref(TypeId("User")),
        nodes = linkedMapOf(
            TypeId("User") to ObjectNode(
                "User",
                listOf(
                    Property("id", primitive(PrimitiveKind.LONG)),
                    Property("nickname", primitive(PrimitiveKind.STRING, nullable = true), "Shown instead of the id"),
                    Property("role", TypeRef.Ref(TypeId("Role"))),
                    Property("pet", TypeRef.Ref(TypeId("Pet"))),
                ),
                required = setOf("id", "role", "pet"),
            ),
            TypeId("Role") to EnumNode("Role", listOf("ADMIN", "MEMBER")),
            TypeId("Pet") to PolymorphicNode(
                "Pet",
                listOf(SubtypeRef(TypeId("Cat")), SubtypeRef(TypeId("Dog"))),
                Discriminator("type", required = true),
            ),
            TypeId("Cat") to ObjectNode("Cat", listOf(Property("lives", primitive(PrimitiveKind.INT))), setOf("lives")),
            TypeId("Dog") to ObjectNode("Dog", listOf(Property("goodBoy", primitive(PrimitiveKind.BOOLEAN))), emptySet()),
        ),
    )
    // "User" becomes $id, and the root Ref becomes a $ref to #/$defs/User. Pet's required
    // discriminator gives Cat and Dog each a required "type" property whose const is their own id.
    val schema = TypeGraphToJsonObjectSchemaTransformer().transform(graph, "User")
    // prettyPrint only changes layout; JsonObject.serializer() is passed explicitly.
    println(Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), schema))
}
