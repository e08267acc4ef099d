package kotlinx.schema.generator.core.ir

/**
 * Base of transformers that turn a [TypeGraph] into a result of type [R], using a configuration of type [C].
 */
public abstract class AbstractTypeGraphTransformer<R, C>(public val config: C) {
    /**
     * Transform a [TypeGraph] named [rootName] into [R].
     */
    public abstract fun transform(graph: TypeGraph, rootName: String): R
}
