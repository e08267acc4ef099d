package kotlinx.schema.generator.core.ir

/**
 * Identifier of a node in a [TypeGraph]; its [value] is the node's key under `$defs`.
 */
public data class TypeId(public val value: String) {
    /** Returns [value] itself, so that the id can be put into a `$ref` by string template. */
    override fun toString(): String = value
}

/**
 * A graph of types: the [root] reference and the named [nodes] it refers to, in order.
 */
public data class TypeGraph(public val root: TypeRef, public val nodes: Map<TypeId, TypeNode>)

/**
 * A reference to a type, either by id or by holding the node inline.
 */
public sealed class TypeRef {
    /** Whether the value may also be `null`. */
    public abstract val nullable: Boolean

    /** A reference to the node stored in [TypeGraph.nodes] under [id]. */
    public data class Ref(public val id: TypeId, override val nullable: Boolean = false) : TypeRef()

    /** A node given in place. */
    public data class Inline(public val node: TypeNode, override val nullable: Boolean = false) : TypeRef()
}

/**
 * A node of the type graph.
 */
public sealed interface TypeNode {
    /** Optional description of the type. */
    public val description: String?
}

/** Kinds of primitive values. */
public enum class PrimitiveKind { STRING, BOOLEAN, INT, LONG, FLOAT, DOUBLE }

/** A primitive type. */
public data class PrimitiveNode(
    public val kind: PrimitiveKind,
    override val description: String? = null,
) : TypeNode

/** An enum type with its entry names. */
public data class EnumNode(
    public val name: String,
    public val entries: List<String>,
    override val description: String? = null,
) : TypeNode

/** An object type with its properties and the names of the required ones. */
public data class ObjectNode(
    public val name: String,
    public val properties: List<Property>,
    public val required: Set<String>,
    override val description: String? = null,
) : TypeNode

/** A property of an [ObjectNode]. */
public data class Property(public val name: String, public val type: TypeRef, public val description: String? = null)

/** A list of [element]s. */
public data class ListNode(public val element: TypeRef, override val description: String? = null) : TypeNode

/** A map with string keys and [value]s. */
public data class MapNode(public val value: TypeRef, override val description: String? = null) : TypeNode

/** A sealed or polymorphic base type with its subtypes. */
public data class PolymorphicNode(
    public val baseName: String,
    public val subtypes: List<SubtypeRef>,
    public val discriminator: Discriminator? = null,
    override val description: String? = null,
) : TypeNode

/** A subtype of a [PolymorphicNode], stored in [TypeGraph.nodes] under [id]. */
public data class SubtypeRef(public val id: TypeId)

/** The property that names the subtype of a polymorphic value. */
public data class Discriminator(public val name: String, public val required: Boolean)
